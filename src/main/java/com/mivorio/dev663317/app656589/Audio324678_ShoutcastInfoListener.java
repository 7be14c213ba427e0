package com.mivorio.dev663317.app656589;

/**
 * Forwards HTML info results for one audio item to the owning screen.
 */
final class Audio324678_ShoutcastInfoListener implements HtmlInfoTask.LoadListener {
   final Audio324678 activity;
   final AudioItem item;

   Audio324678_ShoutcastInfoListener(Audio324678 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(LoadResult result) {
      // Passes on the result together with the item this listener was made for.
      Audio324678.showTrackInfo(this.activity, this.item, result);
   }

   @Override
   public final void onStatus(String url, int code) {
      switch(code) {
      // A page error or a page that is no status page records the URL as bad; an unreadable
      // track and any other code are ignored.
      case TrackInfoTask.PAGE_ERROR:
      case TrackInfoTask.NOT_A_STATUS_PAGE:
         // There is no break here: it falls through to the empty cases, which end the switch.
         this.activity.lastBadHtml = url;
      case TrackInfoTask.UNREADABLE:
      default:
      }
   }
}
