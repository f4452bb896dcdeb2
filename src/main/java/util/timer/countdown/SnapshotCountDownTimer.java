package util.timer.countdown;

import android.os.CountDownTimer;

/**
 * Countdown with ticks every interval, as android.os.CountDownTimer, whose start() returns
 * this class so callers can keep the started timer in a field of this type.
 */
public abstract class SnapshotCountDownTimer
{
	private final CountDownTimer timer;

	public SnapshotCountDownTimer(long millisInFuture, long countDownInterval)
	{
		timer = new CountDownTimer(millisInFuture, countDownInterval) {
			@Override
			public void onTick(long millisUntilFinished) {
				SnapshotCountDownTimer.this.onTick(millisUntilFinished);
			}

			@Override
			public void onFinish() {
				SnapshotCountDownTimer.this.onFinish();
			}
		};
	}

	public abstract void onTick(long millisUntilFinished);

	public abstract void onFinish();

	public final SnapshotCountDownTimer start()
	{
		timer.start();
		return this;
	}

	public final void cancel()
	{
		timer.cancel();
	}
}
