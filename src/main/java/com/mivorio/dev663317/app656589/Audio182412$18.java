package com.mivorio.dev663317.app656589;

final class Audio182412$18
	implements Runnable
{

	Audio182412$18(Audio182412 audio182412, AudioItem audioitem)
	{
		super();
		this$0 = audio182412;
		track = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows the info dialog with only the title and description, leaving artist, album, year
		// and stream fields blank.
		this$0.removeDialog(3);
		Audio182412.resetTrackInfoState(this$0);
		Audio182412.prepareTrackInfoDialog(this$0);
		this$0.trackInfoTitle = track.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = track.description;
		Audio182412.refreshTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio182412 this$0;
	final AudioItem track;
}
