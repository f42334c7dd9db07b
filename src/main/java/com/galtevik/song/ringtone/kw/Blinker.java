/*
 * Repeats a caller's Runnable on the main looper at a fixed half-second pace until stopped; the
 * first tick comes one interval after start(), not at once.
 */
package com.galtevik.song.ringtone.kw;

import android.os.Handler;
import android.os.Looper;

/** Runs its tick on the main thread every half second from start() until stop(). */
public class Blinker {
	private static final long INTERVAL_MS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public final void run() {
			tick.run();
			// Reposting only after the tick keeps one pending post at a time, so stop() removing
			// it ends the loop.
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public Blinker(Runnable tick) {
		this.tick = tick;
	}

	/** Starting again restarts the period; ticks never stack. */
	public void start() {
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL_MS);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}
