/*
 * Shows a countdown dialog that updates once per tick on a Handler and dismisses itself when the
 * count reaches zero. Subclasses supply onTimeout, which runs from onStop.
 */
package com.vallenor.security.gcm;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * A custom AlertDialog which shows a countdown and dismisses itself when it reaches 0.
 * onTimeout() is called when the dialog stops.
 *
 */
public abstract class WaitDialog extends AlertDialog implements Runnable {
	private int intervalMs = 1000;
	/**
	 * Seconds still shown in the text; run lowers it by one on each tick.
	 */
	protected int remainingSeconds = 30; 
	protected int messageResId = 0;
	/**
	 * A Handler made with no arguments binds to the looper of the thread that creates it, so the
	 * dialog must be built on a looper thread such as the UI thread.
	 */
	TickHandler handler = new TickHandler();
	private Context context;
	protected TextView tipView;
	
	class TickHandler extends Handler {}
	
	public WaitDialog(Context context, int secondsRemain, int messageId) {
		super(context);
		this.context = context;
		remainingSeconds = secondsRemain;
		messageResId = messageId;
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlg_wait, null);
        setView(view);
		
        tipView = (TextView) view.findViewById(R.id.text_tip);

        startTicking(1000);
        
        // The message and the wait tip are joined on two lines, and the second format call fills
        // the remaining seconds into a placeholder in the joined text.
        String s2=String.format("%s\n%s",this.context.getText(messageResId).toString(),this.context.getText(R.string.tips_wait_time).toString()); 
        tipView.setText(String.format(s2,remainingSeconds));
	}
	
	
	@Override
	protected void onStop() {
		// Ticking stops before onTimeout runs, so no further tick updates the text or reschedules
		// itself after the dialog stops.
		stopTicking();
		onTimeout();
		super.onStop();
	}


	@Override
	public void run() {
		// Starting from 30, the ticks show 29 down to 1, and the tick that reaches 0 dismisses the
		// dialog instead of rescheduling.
		remainingSeconds--;
		if (remainingSeconds <= 0) {
			this.dismiss();
			return;
		}

		// Each tick schedules the next one before updating the text, so the countdown keeps going
		// until it reaches zero or stopTicking removes it.
		handler.postDelayed(this, intervalMs);

		String s2=String.format("%s\n%s",this.context.getText(messageResId).toString(),this.context.getText(R.string.tips_wait_time).toString());  
		tipView.setText(String.format(s2,remainingSeconds));
	}
	
	protected void startTicking(int intervalMs) {
		this.intervalMs = intervalMs;
		handler.postDelayed(this, intervalMs);
	}
	
	protected void stopTicking() {
		remainingSeconds = 100;
		handler.removeCallbacks(this);
	}
	
	/**
	 * Called when the dialog stops, including after the countdown has run out.
	 */
	public abstract void onTimeout();

}
