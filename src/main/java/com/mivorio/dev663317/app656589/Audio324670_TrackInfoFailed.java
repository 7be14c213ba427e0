/*
 * Runnable that closes the progress dialog and shows a long toast saying the track info could not
 * be got.
 */
package com.mivorio.dev663317.app656589;

import android.widget.Toast;

final class Audio324670_TrackInfoFailed
	implements Runnable
{

	Audio324670_TrackInfoFailed(Audio324670 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio324670.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio324670 activity;
}
