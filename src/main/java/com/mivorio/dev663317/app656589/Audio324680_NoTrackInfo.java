/*
 * Shows Audio324680's track info dialog for an item with no tag details. The progress dialog is
 * removed, the state reset and the dialog prepared. Then title and description are copied from the
 * item, and artist, album, year and shoutcast are blanked before the dialog is shown.
 */
package com.mivorio.dev663317.app656589;

final class Audio324680_NoTrackInfo
   implements Runnable
{
   final Audio324680 activity;
   final AudioItem item;

   Audio324680_NoTrackInfo(Audio324680 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run()
   {
      activity.removeDialog(Audio324680.DIALOG_PROGRESS);
      Audio324680.resetTrackInfoState(activity);
      Audio324680.prepareTrackInfoDialog(activity);
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      Audio324680.resetTrackInfoScroll(activity);
      activity.showingTrackInfo = true;
      activity.showDialog(Audio324680.DIALOG_TRACK_INFO);
   }
}
