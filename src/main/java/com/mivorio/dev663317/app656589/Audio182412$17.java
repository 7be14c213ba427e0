package com.mivorio.dev663317.app656589;

final class Audio182412$17
	implements TrackInfoListener
{

	Audio182412$17(Audio182412 audio182412, AudioItem audioitem)
	{
		super();
		this$0 = audio182412;
		track = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two dialogs never appear together.
		this$0.removeDialog(3);
		Audio182412.resetTrackInfoState(this$0);
		this$0.trackInfoTitle = track.title;
		// A null result still opens the info dialog, with the track title and description and
		// blank artist, album and year.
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
		Audio182412.refreshTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		Audio182412.prepareTrackInfoDialog(this$0);
		this$0.showDialog(2);
	}

	final Audio182412 this$0;
	final AudioItem track;
}
