package com.mivorio.dev663317.app656589;

final class Audio324680$18
   implements Runnable
{
   final Audio324680 owner;
   final AudioItem item;

   Audio324680$18(Audio324680 audio324680Activity, AudioItem audioitem)
   {
      owner = audio324680Activity;
      item = audioitem;
   }

   @Override
   public final void run()
   {
      // This fallback shows only the item's own title and description, with every other field
      // empty.
      owner.removeDialog(3);
      Audio324680.access$5100(owner);
      Audio324680.access$5300(owner);
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      Audio324680.access$4900(owner);
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
