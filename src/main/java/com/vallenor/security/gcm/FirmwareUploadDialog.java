/*
 * Shows a firmware-upload notice with a countdown that ticks every delayMs through the dialog's
 * own Handler. The constructor inflates the layout, starts the timer and writes the first text;
 * run decrements countdown, rewrites the tip text and reposts itself. cancelCountdown, called from
 * onStop, removes the pending run, and the OK button zeroes countdown and dismisses.
 */
package com.vallenor.security.gcm;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class FirmwareUploadDialog extends AlertDialog implements Runnable {

	private Context context = null;
	

    public FirmwareUploadDialog(Context context, int delaySeconds, int messageResId) {
        super(context);
        this.context = context;
        this.countdown = delaySeconds;
        this.messageRes = messageResId;
        
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.dlg_wait_firmware2, null);
        setView(view);
        
        okButton = (Button) view.findViewById(R.id.btn_OK);
        okButton.setOnClickListener(okClickListener);
        
        tipView = (TextView) view.findViewById(R.id.text_tip);
        
	    startTimer(1000); 
	    String fwUploadOK = this.context.getString(R.string.FWUploadOK);
	    String startUpgrade = this.context.getString(R.string.startUpgradeFW);
	    String s1 = this.context.getString(R.string.PressSkipOrFinishToContinue);
	    // The strings are joined with newlines and the whole text goes through String.format with
	    // countdown, so a format specifier such as %d in these resources is replaced by the
	    // seconds left.
	    String tipBtn = (fwUploadOK+"\n"+startUpgrade+"\n"+s1);
	    String UploadFW = this.context.getString(R.string.UploadFW);
	    String str = UploadFW + "\n" +tipBtn;
	    str = String.format(str, countdown); 
	    tipView.setText(str);
    }
    
    @Override 
    protected void onStop() {
    	cancelCountdown();
    	super.onStop();
    }    
    
	@Override
	public void run() {
		countdown --;
		// Clamping keeps countdown at 0 on later ticks, so the formatted texts never show a
		// negative value.
		if (countdown <= 0) {
			countdown = 0;
		    String fwUploadOK = context.getString(R.string.FWUploadOK);
		    String startUpgrade = context.getString(R.string.startUpgradeFW);
		    String s1 = context.getString(R.string.PressSkipOrFinishToContinue);
		    String tipBtn = (fwUploadOK+"\n"+startUpgrade+"\n"+s1);
			String title = context.getString(R.string.finish);
			String str = title + "\n" +tipBtn;
			str = String.format(str, countdown); 
			tipView.setText(str);
			okButton.setText(context.getString(R.string.finish));
		}
		// Reposts on every tick, even once countdown is 0, so the handler keeps running until
		// cancelCountdown removes it.
		handler.postDelayed(this, delayMs);
	    String fwUploadOK = context.getString(R.string.FWUploadOK);
	    String startUpgrade = context.getString(R.string.startUpgradeFW);
	    String s1 = context.getString(R.string.PressSkipOrFinishToContinue);
	    String tipBtn = (fwUploadOK+"\n"+startUpgrade+"\n"+s1);
		String title = context.getString(R.string.tips_wait_time);
		String str = tipBtn + "\n" +title;
		str = String.format(str, countdown); 
		tipView.setText(str);
	}
    
    protected void startTimer(int delayMs) {
    	this.delayMs = delayMs;
    	handler.postDelayed(this, delayMs);
    }
    
    protected void cancelCountdown() {
    	// Besides removing the pending run, resets countdown to 100, so a later startTimer counts
    	// from there.
    	countdown = 100;
    	handler.removeCallbacks(this);
    }
    private View.OnClickListener okClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
				countdown = 0;
				FirmwareUploadDialog.this.dismiss();
		}
    };
	private int delayMs = 1000;
	/**
	 * Field initializers run before the constructor body, so this 300 is replaced by delaySeconds.
	 */
	protected int countdown = 300;
	protected int messageRes = 0;
    protected TextView tipView;
    public Button okButton;

	class DelayHandler extends Handler {
	}
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the dialog, and it
	 * exists before the constructor body calls startTimer.
	 */
	DelayHandler handler = new DelayHandler();
}
