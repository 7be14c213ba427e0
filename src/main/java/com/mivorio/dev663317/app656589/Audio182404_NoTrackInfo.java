package com.mivorio.dev663317.app656589;

	/**
	 * No track info available
	 */
	final class Audio182404_NoTrackInfo
		implements Runnable
		
	{

		final Audio182404 activity;
		final AudioItem item;

		Audio182404_NoTrackInfo(Audio182404 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void run()
		{
			// Does the same as Audio182404_TrackInfoListener with null track info, except
			// prepareTrackInfoDialog runs before the fields are set.
			activity.removeDialog(3);
			Audio182404.resetTrackInfoState(activity);
			Audio182404.prepareTrackInfoDialog(activity);
			
			// The title comes from the item, just as when tags were found.
			activity.trackInfoTitle = item.title;
			// The fields are set to empty strings instead of null.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			Audio182404.resetTrackInfoScroll(activity);
			
			// The flag is raised just before dialog 2 is shown, once every field holds this item's
			// value.
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
		
	}
