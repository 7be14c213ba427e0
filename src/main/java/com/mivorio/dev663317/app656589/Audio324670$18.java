package com.mivorio.dev663317.app656589;

final class Audio324670$18
	implements Runnable
{

	Audio324670$18(Audio324670 audio324670, AudioItem audioitem)
	{
		super();
		this$0 = audio324670;
		track = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio324670.resetTrackInfoState(this$0);
		Audio324670.prepareTrackInfoDialog(this$0);
		this$0.trackInfoTitle = track.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = track.description;
		Audio324670.refreshTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio324670 this$0;
	final AudioItem track;
}
