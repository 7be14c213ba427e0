package com.mivorio.dev663317.app656589;

import android.widget.Toast;

final class Audio324680$19
   implements Runnable
{
   final Audio324680 owner;

   Audio324680$19(Audio324680 audio324680Activity)
   {
      owner = audio324680Activity;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
   }
}
