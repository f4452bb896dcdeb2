/*
 * Shows a completion screen using the Wi-Fi send layout under a custom title bar. The title bar's
 * back arrow calls onBackPressed, which this class does not override, and no other view gets a
 * listener here.
 */
package com.zenrelin;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;

import com.vallenor.security.gcm.BaseActivity;
import com.vallenor.security.gcm.R;

/***************************************************************************
*
* Activity: Web complete
*
***************************************************************************/
public class WebCompleteActivity extends BaseActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sc_wifisend);

		cancelNotifications();

    	exitApp();
    }
    
	/**
	 * Unlike the web screens, this one leaves the action bar visible, so the back arrow can be
	 * used.
	 */
	private void cancelNotifications() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View tv = inflater.inflate(R.layout.actionbar_sc_title, null);
		ImageButton backBtn = (ImageButton)tv.findViewById(R.id.imgBtnBack);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		
		actionBar.setCustomView(tv, new ActionBar.LayoutParams(
									LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowCustomEnabled(true);
	}

    /**
     * Does nothing; onCreate still calls it after the title bar is set up.
     */
    private void exitApp() {
	}
    
    @Override
	public void onResume() {
		super.onResume();
	}
	
}
