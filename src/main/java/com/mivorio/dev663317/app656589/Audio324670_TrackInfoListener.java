/*
 * Receives parsed track metadata for one item and shows it in the activity's track info dialog.
 * The title and description come from the item; artist, album and year come from the result.
 */
package com.mivorio.dev663317.app656589;

final class Audio324670_TrackInfoListener
	implements TrackInfoListener
{

	Audio324670_TrackInfoListener(Audio324670 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(Audio324670.DIALOG_GETTING_TRACK_INFO);
		Audio324670.resetTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left as empty strings.
		if(trackInfo == null)
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		} else
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio324670.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio324670.prepareTrackInfoDialog(activity);
		activity.showDialog(Audio324670.DIALOG_TRACK_INFO);
	}

	final Audio324670 activity;
	final AudioItem item;
}
