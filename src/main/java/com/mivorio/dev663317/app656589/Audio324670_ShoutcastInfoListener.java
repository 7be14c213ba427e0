/*
 * Receives the result of an HTML status-page lookup for one item. Loaded info goes to the
 * activity's track info display; a page error or a page that is not a status page stores the URL
 * in lastHtml.
 */
package com.mivorio.dev663317.app656589;

final class Audio324670_ShoutcastInfoListener
	implements HtmlInfoTask.PlaylistLoadListener
{

	Audio324670_ShoutcastInfoListener(Audio324670 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info)
	{
		Audio324670.showTrackInfo(activity, item, info);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Any other error code is ignored.
		if(code != TrackInfoTask.PAGE_ERROR && code != TrackInfoTask.NOT_A_STATUS_PAGE)
			return;
		activity.lastHtml = url;
	}

	final Audio324670 activity;
	final AudioItem item;
}
