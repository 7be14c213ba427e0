/*
 * Runnable used when a track has no tags. It closes progress dialog 3 and clears the fetch state,
 * then fills the activity's fields with the item's title and description and empty tag strings,
 * marks the dialog as showing and opens the info dialog.
 */
package com.mivorio.dev663317.app656589;

final class Audio182412_NoTrackInfo
	implements Runnable
{

	Audio182412_NoTrackInfo(Audio182412 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio182412.DIALOG_GETTING_TRACK_INFO);
		Audio182412.resetTrackInfoState(activity);
		Audio182412.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio182412.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio182412.DIALOG_TRACK_INFO);
	}

	final Audio182412 activity;
	final AudioItem item;
}
