/*
 * Shown when a setup step fails. It offers retry, which restarts the wizard at
 * FirstGuideOnActivity, or quit to ActivityMain; both start their target with CLEAR_TOP so the
 * screens above it in the task are finished.
 */
package com.zenrelin.wizard;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vallenor.security.gcm.ActivityMain;
import com.vallenor.security.gcm.R;

/**
 * Displays failure message for device setup wizard.
 * @see SetupCameraActivity
 */
public class SetupCameraFailActivity extends Activity {
	private Button retryButton = null;
	private Button quitButton = null;
	/**
	 * Fixed at true, so onCreate hides the action bar and uses the alc-style layout;
	 * setupActionBar runs only on the other branch.
	 */
	private boolean useAlcStyle=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// inflate view
		if(useAlcStyle){
			getActionBar().hide();
			setContentView(R.layout.activity_sc_setup_camera_fail_alc_style);
		}else{
			setContentView(R.layout.activity_sc_setup_camera_fail);
			// setup actionbar
			setupActionBar();
		}
		
		// setup views
		bindViews();
		
		// get failure reason
		Intent intent = getIntent();
		// A missing extra reads as -1; the title below is the same text for every code.
		int reason = intent.getIntExtra("errorCode", -1);
		
		// update view
		TextView title = (TextView)findViewById(R.id.textTitle);
		title.setText(getResources().getString(R.string.sc_setup_fail_title_1));
	}
	
	private void setupActionBar() {
		ActionBar ab = getActionBar();
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowTitleEnabled(false);
		
		// custom view
		View v = LayoutInflater.from(this).inflate(R.layout.actionbar_sc_title, null);
		ImageButton backButton = (ImageButton)v.findViewById(R.id.imgBtnBack);
		// Hidden so that this screen offers only retry and quit.
		backButton.setVisibility(View.INVISIBLE);
		TextView title = (TextView)v.findViewById(R.id.textTitle);
		title.setText(R.string.sc_title_sensor);
		ab.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		ab.setDisplayShowCustomEnabled(true);
	}
	
	private void bindViews() {
		retryButton = (Button)findViewById(R.id.btnRetry);
		retryButton.setVisibility(View.VISIBLE);
		retryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Retry goes through onBackPressed, which is overridden below, so the button and
				// the system Back key both restart the wizard from FirstGuideOnActivity.
				onBackPressed();
			}
		});
		quitButton = (Button)findViewById(R.id.btnQuit);
		quitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SetupCameraFailActivity.this, ActivityMain.class);
				intent.putExtra("P2PDev_index", 0);
				intent.putExtra("EqualsDefaultPWD", false);
				intent.putExtra("needReconnect", true);
				// CLEAR_TOP finishes the activities above an existing ActivityMain in the task,
				// which drops the wizard screens.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(this, FirstGuideOnActivity.class);
		// Same flags as quit: an existing FirstGuideOnActivity is brought back with the screens
		// above it finished, so the wizard starts over instead of returning to
		// SetupCameraActivity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
}
