package com.mivorio.dev663317.app656589;

final class Audio324680$16
   implements PlaylistLoader.PlaylistLoadListener
{
   final Audio324680 owner;
   final AudioItem item;

   Audio324680$16(Audio324680 audio324680Activity, AudioItem audioitem)
   {
      owner = audio324680Activity;
      item = audioitem;
   }

   @Override
   public final void onInfoLoaded(ShoutcastInfo shoutcastinfo)
   {
      Audio324680.access$3100(owner, item, shoutcastinfo);
   }

   @Override
   public final void onError(String s, int i)
   {
      // Only codes -3 and -1 keep the message. Every other code is ignored.
      switch (i)
      {
         default:
            return;

         case -3: 
         case -1: 
            break;
      }
      // The raw text is kept on the owner for later use.
      owner.lastBadHtml = s;
   }
}
