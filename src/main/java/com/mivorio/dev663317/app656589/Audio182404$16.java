package com.mivorio.dev663317.app656589;

	/**
	 * Listener for the result of loading the HTML info of an item.
	 */
	final class Audio182404$16
		implements HtmlInfoTask.PlaylistLoadListener
	{

		final Audio182404 audio;
		final AudioItem item;
		
		Audio182404$16(final Audio182404 audio182404, final AudioItem audioitem)
		{
			super();
			audio = audio182404;
			item = audioitem;
		}

		@Override
		public final void onLoaded(final LoadResult loadresult)
		{
			// Load success
			Audio182404.access$3100(audio, item, loadresult);
		}
		
		@Override
		public final void onLoadFailed(final String s, int i)
		{
			// Load failure: keep the HTML for error codes -3 and -1
			if ((i == -3) || (i == -1)) {
				// Only error codes -3 and -1 keep the returned HTML. Other failures leave
				// lastBadHtml unchanged.
				audio.lastBadHtml = s;
			}
		}
				
	}
