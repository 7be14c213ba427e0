package com.mivorio.dev663317.app656589;

final class Audio324680$17
   implements TrackInfoListener
{
   final Audio324680 owner;
   final AudioItem item;

   Audio324680$17(Audio324680 audio324680Activity, AudioItem audioitem)
   {
      owner = audio324680Activity;
      item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      owner.removeDialog(3);
      Audio324680.access$5100(owner);
      owner.trackInfoTitle = item.title;
      // With no track info, artist, album and year are cleared to empty so values from a previous
      // item are not shown.
      if (trackinfo != null)
      {
         owner.trackInfoArtist = trackinfo.artist;
         owner.trackInfoAlbum = trackinfo.album;
         owner.trackInfoYear = trackinfo.year;
      } else
      {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      // A plain item has no stream info, so this field is always cleared.
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      Audio324680.access$4900(owner);
      owner.showingTrackInfo = true;
      Audio324680.access$5300(owner);
      owner.showDialog(2);
   }
}
