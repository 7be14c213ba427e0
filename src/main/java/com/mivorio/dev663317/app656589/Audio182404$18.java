package com.mivorio.dev663317.app656589;

	/**
	 * No track info available
	 */
	final class Audio182404$18
		implements Runnable
		
	{

		final Audio182404 audio;
		final AudioItem item;

		Audio182404$18(Audio182404 audio182404, AudioItem audioitem)
		{
			super();
			audio = audio182404;
			item = audioitem;
		}
		
		@Override
		public final void run()
		{
			// Does the same as Audio182404$17 with null track info, except access$5300 runs before
			// the fields are set.
			audio.removeDialog(3);
			Audio182404.access$5100(audio);
			Audio182404.access$5300(audio);
			
			audio.trackInfoTitle = item.title;
			// The fields are set to empty strings instead of null.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			Audio182404.access$4900(audio);
			
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
		
	}
