package com.mivorio.dev663317.app656589;

final class Audio324670$16
	implements HtmlInfoTask.PlaylistLoadListener
{

	Audio324670$16(Audio324670 audio324670, AudioItem audioitem)
	{
		super();
		this$0 = audio324670;
		track = audioitem;
	}

	@Override
	public final void onLoaded(ShoutcastInfo shoutcastinfo)
	{
		Audio324670.showTrackInfo(this$0, track, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		if(i != -3 && i != -1)
			return;
		this$0.lastHtml = s;
	}

	final Audio324670 this$0;
	final AudioItem track;
}
