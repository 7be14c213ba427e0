/*
 * Turns the result of a track info lookup for one captured item into the activity's track info
 * fields. A null result is treated like a lookup that found nothing: artist, album and year become
 * empty strings, the same values Audio324678_NoTrackInfo sets.
 */
package com.mivorio.dev663317.app656589;

/**
 * Fills the track info fields for the captured item and replaces the progress dialog with the track info dialog.
 */
final class Audio324678_TrackInfoListener implements TrackInfoListener {
   final Audio324678 activity;
   final AudioItem item;

   Audio324678_TrackInfoListener(Audio324678 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(Audio324678.DIALOG_PROGRESS);
      Audio324678.resetTrackInfoState(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // Result values are copied as they are, so a null member of TrackInfo leaves that field
      // null.
      if(trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // This field is never filled on this path, whatever the result.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio324678.resetTrackInfoScroll(this.activity);
      this.activity.showingTrackInfo = true;
      Audio324678.prepareTrackInfoDialog(this.activity);
      this.activity.showDialog(Audio324678.DIALOG_TRACK_INFO);
   }
}
