/*
 * Shows the outcome of a failed sensor setup. onCreate puts a custom title bar with a back arrow
 * in the action bar and reveals the next button. Both the arrow and the next button go through
 * onBackPressed, which opens the home Wi-Fi selection screen so the user can start again.
 */
package com.zenrelin;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vallenor.security.gcm.BaseActivity;
import com.vallenor.security.gcm.R;

/***************************************************************************
*
* Activity: Failed setup
*
***************************************************************************/
public class SensorSetupFailActivity extends BaseActivity {
	private ImageButton nextButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sc_sensorsetupfail);

		// Builds the custom title bar with its back arrow and the sensor title.
		cancelNotifications();
    	
    	exitApp();
    }
    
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
		
		TextView title = (TextView)tv.findViewById(R.id.textTitle);
		title.setText(R.string.sc_title_sensor);

		actionBar.setCustomView(tv, new ActionBar.LayoutParams(
									LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowCustomEnabled(true);
	}

    private void exitApp() {
    	nextButton = (ImageButton)findViewById(R.id.btnNext);
    	// Unlike on the setup screen, the button is shown at once, and it leads back rather than
    	// forward.
    	nextButton.setVisibility(View.VISIBLE);
    	
    	nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
    	});
    }
    
    @Override
    public void onBackPressed() {
  		// Does not call super, so this screen stays on the stack under the selection screen.
  		Intent intent = new Intent();
		intent.setClass(SensorSetupFailActivity.this, HomeWifiSelActivity.class);
		startActivity(intent);
    }

    @Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * onResume and onPause add nothing beyond the superclass.
	 */
	@Override
	public void onPause() {
		
		super.onPause();
	}
}
