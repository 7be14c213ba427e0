package com.mivorio.dev663317.app656589;

import android.os.Handler;
import android.os.Looper;

// Runs its callback every half second on the main thread from start() until stop(). The audio
// screens use it to blink the elapsed time while playback is paused.
public class BlinkTimer {
	private static final long INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable callback;
	private final Runnable tick = new Runnable() {
		@Override
		public final void run() {
			callback.run();
			// It posts itself again after each run, so it repeats until stop removes it.
			handler.postDelayed(this, INTERVAL);
		}
	};

	public BlinkTimer(final Runnable callback) {
		this.callback = callback;
	}

	public final void start() {
		// Removing first keeps a second start from running two chains at once; the first tick
		// comes 500 ms after start.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL);
	}

	public final void stop() {
		handler.removeCallbacks(tick);
	}
}
