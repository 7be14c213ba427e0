/*
 * Runnable that closes the progress dialog and opens the track info dialog for an item with no
 * fetched metadata. Title and description come from the item; artist, album, year and stream
 * fields are set to empty strings, which hides their rows.
 */
package com.mivorio.dev663317.app656589;

final class Audio324670_NoTrackInfo
	implements Runnable
{

	Audio324670_NoTrackInfo(Audio324670 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio324670.DIALOG_GETTING_TRACK_INFO);
		Audio324670.resetTrackInfoState(activity);
		Audio324670.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio324670.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio324670.DIALOG_TRACK_INFO);
	}

	final Audio324670 activity;
	final AudioItem item;
}
