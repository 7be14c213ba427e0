package com.mivorio.dev663317.app656589;

/**
 * Forwards loaded stream info for one item to Audio324680 and records the URL of a page that
 * failed.
 */
final class Audio324680_ShoutcastInfoListener
   implements PlaylistLoader.PlaylistLoadListener
{
   final Audio324680 activity;
   final AudioItem item;

   Audio324680_ShoutcastInfoListener(Audio324680 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onInfoLoaded(ShoutcastInfo info)
   {
      Audio324680.showTrackInfo(activity, item, info);
   }

   @Override
   public final void onError(String url, int code)
   {
      // Only a page error or a page that is no status page keeps the URL. Every other code is
      // ignored.
      switch (code)
      {
         default:
            return;

         case TrackInfoTask.PAGE_ERROR: 
         case TrackInfoTask.NOT_A_STATUS_PAGE: 
            break;
      }
      // The URL is kept on the activity for later use.
      activity.lastBadHtml = url;
   }
}
