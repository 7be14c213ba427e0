package com.mivorio.dev663317.app656589;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio324678$19 implements Runnable {
   final Audio324678 owner;

   Audio324678$19(Audio324678 audio) {
      this.owner = audio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
