/*
 * Reschedules itself on the main looper: each run calls tick, then posts itself again 1000 ms
 * later.
 */
package com.mivorio.dev258918.app241386;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread about once a second, from start until pause
 */
final class ProgressTicker implements Runnable {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	ProgressTicker(Runnable tick) {
		this.tick = tick;
	}

	// Starting a running ticker restarts it
	void start() {
		// Removing any earlier posting first keeps a single chain, so repeated starts never make
		// the ticks come faster.
		handler.removeCallbacks(this);
		handler.post(this);
	}

	void pause() {
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		tick.run();
		handler.postDelayed(this, 1000L);
	}
}
