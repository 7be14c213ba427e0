package com.mivorio.dev663317.app656589;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info could not be fetched.
 */
final class Audio324678_TrackInfoFailed implements Runnable {
   final Audio324678 activity;

   Audio324678_TrackInfoFailed(Audio324678 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Only the progress dialog is removed; the track info fields are left as they are.
      this.activity.removeDialog(Audio324678.DIALOG_PROGRESS);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
