package com.mivorio.dev663317.app656589;

/**
 * Fills the track info fields for the captured item and replaces dialog 3 with dialog 2.
 */
final class Audio324678$17 implements TrackInfoListener {
   final Audio324678 owner;
   final AudioItem val$item;

   Audio324678$17(Audio324678 audio, AudioItem item) {
      this.owner = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.owner.removeDialog(3);
      Audio324678.access$5100(this.owner);
      this.owner.trackInfoTitle = this.val$item.title;
      // A null result still shows the dialog, with artist, album and year left empty.
      if(trackInfo != null) {
         this.owner.trackInfoArtist = trackInfo.artist;
         this.owner.trackInfoAlbum = trackInfo.album;
         this.owner.trackInfoYear = trackInfo.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.val$item.description;
      Audio324678.access$4900(this.owner);
      this.owner.showingTrackInfo = true;
      Audio324678.access$5300(this.owner);
      this.owner.showDialog(2);
   }
}
