/*
 * Shows a spinner dialog that closes itself after a given number of seconds. Each constructor
 * inflates the loading layout, optionally sets a message, tints the progress bar and starts a
 * one-second timer on the dialog's own Handler. run decrements countdown and either dismisses at
 * zero or reposts itself, while onStop cancels the pending run.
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

public class LoadingDialog extends AlertDialog implements Runnable {

	private Context context = null;
	

    public LoadingDialog(Context context, int delaySeconds, Integer messageResId) {
        super(context, AlertDialog.THEME_HOLO_LIGHT);
        this.context = context;
        this.countdown = delaySeconds;
        // A null messageResId is stored as 0 and leaves the layout's own tip text untouched;
        // tipView then stays null.
        this.messageRes = messageResId != null ? messageResId : 0;

        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.loading_dlgwait, null);
        setView(view);
        
        if (messageResId != null) {
	        tipView = (TextView) view.findViewById(R.id.text_tip);
	        tipView.setText(messageResId);
        }
        ProgressBar pb = (ProgressBar) view.findViewById(R.id.progress_bar);
        Drawable draw = pb.getIndeterminateDrawable();
        // MULTIPLY tints the indeterminate drawable's pixels red.
        draw.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        
        startTimer(1000);
    }
    public LoadingDialog(Context context, int delaySeconds, Integer messageResId, boolean nRed) {
        super(context, AlertDialog.THEME_HOLO_LIGHT);
        this.context = context;
        this.countdown = delaySeconds;
        this.messageRes = messageResId != null ? messageResId : 0;
        
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.loading_dlgwait, null);
        
        if (messageResId != null) {
	        tipView = (TextView) view.findViewById(R.id.text_tip);
	        tipView.setText(messageResId);
        }
        ProgressBar pb = (ProgressBar) view.findViewById(R.id.progress_bar);
        // With nRed false the drawable is tinted with a fully transparent color instead of red;
        // nRed true matches the first constructor.
        if (nRed == false)
        {
            pb.getIndeterminateDrawable().setColorFilter(0x00000000, PorterDuff.Mode.MULTIPLY);
        }else {      
        Drawable draw = pb.getIndeterminateDrawable();
        draw.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        }
        
        // Here setView runs after the view is configured, whereas the first constructor sets it
        // first; both hand the same inflated view to the dialog.
        setView(view);
        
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
		// Example: delaySeconds 3 gives ticks at about 1 s, 2 s and 3 s, dismissing on the third;
		// a value of 0 or less dismisses on the first tick.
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
    	// Also resets countdown to 100, so a later startTimer counts from 100.
    	countdown = 100;
    	handler.removeCallbacks(this);
    }

	private int delayMs = 1000;
	protected int countdown = 30;
	protected int messageRes = 0;
    protected TextView tipView;

	class DelayHandler extends Handler {
	}
	DelayHandler handler = new DelayHandler();
}
