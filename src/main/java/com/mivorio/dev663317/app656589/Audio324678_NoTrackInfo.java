/*
 * Fills and opens the track info dialog for an item that has no tag details. The progress dialog
 * is removed, the activity's track info state is reset and the dialog prepared. Then title and
 * description come from the captured item, the other fields are blanked, and the showing flag is
 * set before showDialog.
 */
package com.mivorio.dev663317.app656589;

final class Audio324678_NoTrackInfo implements Runnable {
   final Audio324678 activity;
   final AudioItem item;

   Audio324678_NoTrackInfo(Audio324678 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(Audio324678.DIALOG_PROGRESS);
      Audio324678.resetTrackInfoState(this.activity);
      Audio324678.prepareTrackInfoDialog(this.activity);
      // This order differs from Audio324678_TrackInfoListener, where prepareTrackInfoDialog runs
      // after the fields are set.
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio324678.resetTrackInfoScroll(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(Audio324678.DIALOG_TRACK_INFO);
   }
}
