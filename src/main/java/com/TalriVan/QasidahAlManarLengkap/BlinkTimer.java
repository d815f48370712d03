/*
 * Schedules itself on a Handler of the main looper. start() posts the first tick half a second
 * later, and each run() posts the next one after the tick returns.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.os.Handler;
import android.os.Looper;

/** Runs its tick on the main thread every half second between start() and stop(). */
public class BlinkTimer implements Runnable {
	private static final int INTERVAL_MS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starting a running timer keeps one chain of ticks. */
	public void start() {
		handler.removeCallbacks(this);
		handler.postDelayed(this, INTERVAL_MS);
	}

	public void stop() {
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		tick.run();
		// Posted after the tick runs, so a stop() called from inside the tick does not end the
		// chain.
		handler.postDelayed(this, INTERVAL_MS);
	}
}
