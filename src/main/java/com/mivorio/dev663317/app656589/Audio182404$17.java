package com.mivorio.dev663317.app656589;

	 /**
	 * Shows the track info dialog once the track info has been fetched.
	 */
	final class Audio182404$17
		implements TrackInfoListener
	{
		final Audio182404 audio;
		final AudioItem item;

		Audio182404$17(final Audio182404 audio182404, final AudioItem audioitem)
		{
			super();
			audio = audio182404;
			item = audioitem;
		}
		
		@Override
		public final void onTrackInfoLoaded(final TrackInfo trackinfo)
		{
			// Dialog 3 is dismissed before dialog 2, the track info dialog, is shown.
			audio.removeDialog(3);
			Audio182404.access$5100(audio);
			audio.trackInfoTitle = item.title;
			if (trackinfo != null) {
				audio.trackInfoArtist = trackinfo.artist;
				audio.trackInfoAlbum = trackinfo.album;
				audio.trackInfoYear = trackinfo.year;
			} else {
				// With no track info, the fields are cleared to empty strings so nothing from an
				// earlier track remains.
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			// The title and description always come from the item, whether or not track info was
			// found.
			audio.trackInfoDescription = item.description;
			Audio182404.access$4900(audio);
			
			// The flag is set before showDialog, so it is already true while the dialog is being
			// created.
			audio.showingTrackInfo = true;
			Audio182404.access$5300(audio);
			audio.showDialog(2);
		}
		
	}
