/*
 * Runs a listener repeatedly: start posts the first tick at once, run calls onTick and schedules
 * the next, and stop removes the pending tick.
 */
package com.vallenor.security.gcm;

import android.os.Handler;

/**
 * Calls listener.onTick every periodMs on the handler's thread until stop is called.
 */
public class RepeatingTimer implements Runnable {

	TimerHandler handler = new TimerHandler();
	TickListener listener;
	int periodMs = 1000;
	boolean running = false;

	public RepeatingTimer(TickListener l) {
		listener = l;
	}

	@Override
	public void run() {
		listener.onTick();
		handler.postDelayed(this, periodMs);

	}

	public void start(int ms) {
		if (!running) {
			running = true;
			// A negative period falls back to 1000 ms, while 0 reposts right after each tick;
			// start is ignored while already running.
			if (ms >=0)
				periodMs = ms;
			else
				periodMs = 1000;
			handler.post(this);

		}
	}

	public void stop() {
		handler.removeCallbacks(this);
		running = false;
		
	}

	class TimerHandler extends Handler {
	}
	public interface TickListener {
		public void onTick();
	}
}
