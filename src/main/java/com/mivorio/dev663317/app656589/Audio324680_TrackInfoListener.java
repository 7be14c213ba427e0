/*
 * Turns a track info result for the captured item into Audio324680's track info fields and swaps
 * the progress dialog for the track info dialog. Tag fields come from the result, or become empty
 * strings when it is null. Title and description always come from the item.
 */
package com.mivorio.dev663317.app656589;

final class Audio324680_TrackInfoListener
   implements TrackInfoListener
{
   final Audio324680 activity;
   final AudioItem item;

   Audio324680_TrackInfoListener(Audio324680 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      activity.removeDialog(Audio324680.DIALOG_PROGRESS);
      Audio324680.resetTrackInfoState(activity);
      activity.trackInfoTitle = item.title;
      if (trackInfo != null)
      {
         activity.trackInfoArtist = trackInfo.artist;
         activity.trackInfoAlbum = trackInfo.album;
         activity.trackInfoYear = trackInfo.year;
      } else
      {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      Audio324680.resetTrackInfoScroll(activity);
      activity.showingTrackInfo = true;
      // The dialog is prepared only after the fields are set, unlike in Audio324680_NoTrackInfo.
      Audio324680.prepareTrackInfoDialog(activity);
      activity.showDialog(Audio324680.DIALOG_TRACK_INFO);
   }
}
