package com.mivorio.dev663317.app656589;

/**
 * Forwards HTML info results for one audio item to the owning screen.
 */
final class Audio324678$16 implements HtmlInfoTask.LoadListener {
   final Audio324678 owner;
   final AudioItem val$item;

   Audio324678$16(Audio324678 audio, AudioItem item) {
      this.owner = audio;
      this.val$item = item;
   }

   @Override
   public final void onLoaded(LoadResult result) {
      Audio324678.access$3100(this.owner, this.val$item, result);
   }

   @Override
   public final void onStatus(String file, int status) {
      switch(status) {
      // Codes -3 and -1 record the file as bad HTML; -2 and any other code are ignored.
      case -3:
      case -1:
         this.owner.lastBadHtml = file;
      case -2:
      default:
      }
   }
}
