package com.mivorio.dev663317.app656589;

/**
 * Receives the HTML status lookup for one item. Success opens the info dialog, and an error only
 * records the URL.
 */
final class Audio182412_ShoutcastInfoListener
	implements HtmlInfoTask.PlaylistLoadListener
{

	Audio182412_ShoutcastInfoListener(Audio182412 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info)
	{
		Audio182412.showTrackInfo(activity, item, info);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only a page error or a page that is no status page keeps the URL; every other error code
		// is ignored and leaves the previously stored value untouched.
		if(code != TrackInfoTask.PAGE_ERROR && code != TrackInfoTask.NOT_A_STATUS_PAGE)
			return;
		activity.lastBadHtml = url;
	}

	final Audio182412 activity;
	final AudioItem item;
}
