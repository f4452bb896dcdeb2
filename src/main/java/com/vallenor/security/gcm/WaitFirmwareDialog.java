/*
 * Shows a red-tinted spinner with an optional message and dismisses itself after delaySeconds
 * one-second ticks posted through its own Handler; onStop removes any pending tick so a closed
 * dialog does not run again.
 */
package com.vallenor.security.gcm;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class WaitFirmwareDialog extends AlertDialog implements Runnable {

	private Context context = null;
	

    public WaitFirmwareDialog(Context context, int delaySeconds, int messageResId) {
        super(context);
        this.context = context;
        this.countdown = delaySeconds;
        this.messageRes = messageResId;
        
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.dlg_wait_firmware, null);
        setView(view);
        
        tipView = (TextView) view.findViewById(R.id.text_tip);
        // 0 means no message, leaving the layout's default tip text.
        if (messageRes != 0) {
            tipView.setText(messageRes);
        }
        
        ProgressBar pb = (ProgressBar) view.findViewById(R.id.progress_bar);
        Drawable draw = pb.getIndeterminateDrawable();
        draw.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        startTimer(1000);
    }
    
    @Override 
    protected void onStop() {
    	cancelCountdown();
    	super.onStop();
    }    
    
	@Override
	public void run() {
		countdown --;
		// Example: delaySeconds 30 dismisses on the thirtieth tick, about 30 seconds after
		// construction.
		if (countdown <= 0) {
			this.dismiss();
		}else {
			handler.postDelayed(this, delayMs);
		}
	}
    
    protected void startTimer(int delayMs) {
    	this.delayMs = delayMs;
    	handler.postDelayed(this, delayMs);
    }
    
    protected void cancelCountdown() {
    	// Also resets countdown to 100, so a later startTimer counts down from 100.
    	countdown = 100;
    	handler.removeCallbacks(this);
    }

	private int delayMs = 1000;
	protected int countdown = 30;
	protected int messageRes = 0;
    protected TextView tipView;

	class DelayHandler extends Handler {
	}
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so the dialog must be
	 * built on a thread that has one.
	 */
	DelayHandler handler = new DelayHandler();
}
