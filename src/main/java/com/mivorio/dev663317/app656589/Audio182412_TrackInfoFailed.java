package com.mivorio.dev663317.app656589;

import android.widget.Toast;

/**
 * Failure path of a track info lookup: no info dialog opens, and the pending request fields are
 * not reset.
 */
final class Audio182412_TrackInfoFailed
	implements Runnable
{

	Audio182412_TrackInfoFailed(Audio182412 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Closes the progress dialog and shows a long toast instead of the info dialog.
		activity.removeDialog(Audio182412.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio182412 activity;
}
