/*
 * Receives the tags fetched for one item and shows them in the activity's info dialog. It clears
 * the activity's fetch state and fills its trackInfo fields from the item and the tags. It then
 * marks the dialog as showing, runs prepareTrackInfoDialog and opens DIALOG_TRACK_INFO, in that
 * order.
 */
package com.mivorio.dev663317.app656589;

final class Audio182412_TrackInfoListener
	implements TrackInfoListener
{

	Audio182412_TrackInfoListener(Audio182412 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The progress dialog is removed before the track info dialog is shown, so the two dialogs
		// never appear together.
		activity.removeDialog(Audio182412.DIALOG_GETTING_TRACK_INFO);
		Audio182412.resetTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		// Null means the track carried no tags, so artist, album and year become empty strings and
		// never stay null.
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
		Audio182412.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio182412.prepareTrackInfoDialog(activity);
		activity.showDialog(Audio182412.DIALOG_TRACK_INFO);
	}

	final Audio182412 activity;
	final AudioItem item;
}
