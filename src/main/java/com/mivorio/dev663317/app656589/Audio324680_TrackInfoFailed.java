/*
 * Ends a failed track info lookup: it removes the Audio324680 progress dialog, then shows a long
 * toast with the failure message.
 */
package com.mivorio.dev663317.app656589;

import android.widget.Toast;

final class Audio324680_TrackInfoFailed
   implements Runnable
{
   final Audio324680 activity;

   Audio324680_TrackInfoFailed(Audio324680 activity)
   {
      this.activity = activity;
   }

   @Override
   public final void run()
   {
      activity.removeDialog(Audio324680.DIALOG_PROGRESS);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
