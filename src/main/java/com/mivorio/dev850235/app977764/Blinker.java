/*
 * Drives a repeating task from a self-reposting Runnable on the main looper. start and stop both
 * remove any queued tick first, so at most one chain is ever pending.
 */
package com.mivorio.dev850235.app977764;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms between start() and stop().
 */
final class Blinker {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	Blinker(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				// Reposting after the task runs measures 500 ms from the end of each run, so a
				// slow task stretches the period rather than queueing extra ticks.
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	/** Starts blinking, or restarts the interval when already started. */
	void start() {
		handler.removeCallbacks(tick);
		// The first tick comes 500 ms after start, not at once.
		handler.postDelayed(tick, INTERVAL_MS);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
