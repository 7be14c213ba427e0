/*
 * Runnable that, when run, removes dialog 3 from the given Audio182404 activity and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev663317.app656589;

import android.widget.Toast;

	/**
	 * Track info load failure.
	 */
	final class Audio182404_TrackInfoFailed
		implements Runnable
	{

		final Audio182404 activity;
		
		Audio182404_TrackInfoFailed(Audio182404 activity)
		{
			this.activity = activity;
		}
		
		@Override
		public final void run()
		{
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		
	}
