package com.mivorio.dev663317.app656589;

import android.widget.Toast;

final class Audio182412$19
	implements Runnable
{

	Audio182412$19(Audio182412 audio182412)
	{
		super();
		this$0 = audio182412;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast instead of the info dialog.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio182412 this$0;
}
