package com.mivorio.dev663317.app656589;

import android.widget.Toast;

	/**
	 * Track info load failure.
	 */
	final class Audio182404$19
		implements Runnable
	{

		final Audio182404 audio;
		
		Audio182404$19(Audio182404 audio182404)
		{
			super();
			audio = audio182404;
		}
		
		@Override
		public final void run()
		{
			// Dismisses dialog 3 without showing the info dialog and reports the failure with a
			// long toast instead.
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		
	}
