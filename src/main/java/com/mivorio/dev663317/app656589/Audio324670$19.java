package com.mivorio.dev663317.app656589;

import android.widget.Toast;

final class Audio324670$19
	implements Runnable
{

	Audio324670$19(Audio324670 audio324670)
	{
		super();
		this$0 = audio324670;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio324670 this$0;
}
