package com.mivorio.dev663317.app656589;

final class Audio182412$16
	implements HtmlInfoTask.PlaylistLoadListener
{

	Audio182412$16(Audio182412 audio182412, AudioItem audioitem)
	{
		super();
		this$0 = audio182412;
		track = audioitem;
	}

	@Override
	public final void onLoaded(ShoutcastInfo shoutcastinfo)
	{
		Audio182412.showTrackInfo(this$0, track, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 keep the returned text; every other error code is ignored and
		// leaves the previously stored value untouched.
		if(i != -3 && i != -1)
			return;
		this$0.lastBadHtml = s;
	}

	final Audio182412 this$0;
	final AudioItem track;
}
