/*
 * Shows the track info dialog once tags for one item have arrived. It closes progress dialog 3,
 * clears the activity's fetch state, copies the item's title and description plus the tags into
 * the activity's trackInfo fields, then marks the dialog as showing and opens dialog 2.
 */
package com.mivorio.dev663317.app656589;

	 /**
	 * Shows the track info dialog once the track info has been fetched.
	 */
	final class Audio182404_TrackInfoListener
		implements TrackInfoListener
	{
		final Audio182404 activity;
		final AudioItem item;

		Audio182404_TrackInfoListener(final Audio182404 activity, final AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfoLoaded(final TrackInfo trackInfo)
		{
			activity.removeDialog(3);
			Audio182404.resetTrackInfoState(activity);
			activity.trackInfoTitle = item.title;
			// A null trackInfo means no tags were found, so artist, album and year become empty
			// strings rather than null.
			if (trackInfo != null) {
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			Audio182404.resetTrackInfoScroll(activity);
			
			activity.showingTrackInfo = true;
			Audio182404.prepareTrackInfoDialog(activity);
			activity.showDialog(2);
		}
		
	}
