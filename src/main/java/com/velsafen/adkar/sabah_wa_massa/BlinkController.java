package com.velsafen.adkar.sabah_wa_massa;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread every half second from start() until stop().
 */
final class BlinkController {
	private static final long INTERVAL_MILLIS = 500L;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	BlinkController(final Runnable toggle) {
		tick = new Runnable() {
			@Override
			public void run() {
				toggle.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
