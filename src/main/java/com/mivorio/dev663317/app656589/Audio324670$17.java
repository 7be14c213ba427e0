package com.mivorio.dev663317.app656589;

final class Audio324670$17
	implements TrackInfoListener
{

	Audio324670$17(Audio324670 audio324670, AudioItem audioitem)
	{
		super();
		this$0 = audio324670;
		track = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audio324670.resetTrackInfoState(this$0);
		this$0.trackInfoTitle = track.title;
		if(trackinfo == null)
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		} else
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = track.description;
		Audio324670.refreshTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		Audio324670.prepareTrackInfoDialog(this$0);
		this$0.showDialog(2);
	}

	final Audio324670 this$0;
	final AudioItem track;
}
