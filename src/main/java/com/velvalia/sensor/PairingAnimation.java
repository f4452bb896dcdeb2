/*
 * Copies a source animation's frames and durations into a one-shot drawable that posts
 * onAnimationFinish on the main looper once the summed durations have passed; start first removes
 * any pending callback, so only the latest run reports.
 */
package com.velvalia.sensor;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * One-shot copy of an animation-list that calls onAnimationFinish once its frames have run.
 */
abstract class PairingAnimation extends AnimationDrawable
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finish = new Runnable() {
		@Override
		public void run()
		{
			onAnimationFinish();
		}
	};

	PairingAnimation(AnimationDrawable src)
	{
		for(int i = 0; i < src.getNumberOfFrames(); i++) {
			addFrame(src.getFrame(i), src.getDuration(i));
		}
		setOneShot(true);
	}

	@Override
	public void start()
	{
		release();
		stop();
		super.start();
		// Frames of 100, 100 and 300 ms post the callback 500 ms after start.
		int total = 0;
		for(int i = 0; i < getNumberOfFrames(); i++) {
			total += getDuration(i);
		}
		handler.postDelayed(finish, total);
	}

	void release()
	{
		handler.removeCallbacks(finish);
	}

	abstract void onAnimationFinish();
}
