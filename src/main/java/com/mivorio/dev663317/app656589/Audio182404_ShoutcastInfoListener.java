package com.mivorio.dev663317.app656589;

	/**
	 * Listener for the result of loading the HTML info of an item.
	 */
	final class Audio182404_ShoutcastInfoListener
		implements HtmlInfoTask.PlaylistLoadListener
	{

		/**
		 * Both fields are set once in the constructor and kept for the whole load.
		 */
		final Audio182404 activity;
		final AudioItem item;
		
		Audio182404_ShoutcastInfoListener(final Audio182404 activity, final AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onLoaded(final LoadResult result)
		{
			// Load success
			Audio182404.showTrackInfo(activity, item, result);
		}
		
		/**
		 * Neither failure closes a dialog or tells the user anything. It only records the URL.
		 */
		@Override
		public final void onLoadFailed(final String url, int code)
		{
			// Load failure: keep the URL for a page error or a page that is no status page
			if ((code == TrackInfoTask.PAGE_ERROR) || (code == TrackInfoTask.NOT_A_STATUS_PAGE)) {
				// Only these two failures keep the URL. Other failures leave lastBadHtml
				// unchanged.
				activity.lastBadHtml = url;
			}
		}
				
	}
