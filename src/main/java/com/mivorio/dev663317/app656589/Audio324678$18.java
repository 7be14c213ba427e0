package com.mivorio.dev663317.app656589;

/**
 * Fallback that shows the track info dialog with only the item's title and description.
 */
final class Audio324678$18 implements Runnable {
   final Audio324678 owner;
   final AudioItem val$item;

   Audio324678$18(Audio324678 audio, AudioItem item) {
      this.owner = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Audio324678.access$5100(this.owner);
      Audio324678.access$5300(this.owner);
      // This order differs from $17, where access$5300 runs after the fields are set.
      this.owner.trackInfoTitle = this.val$item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.val$item.description;
      Audio324678.access$4900(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
