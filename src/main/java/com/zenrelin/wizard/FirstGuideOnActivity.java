/*
 * Shows the first wizard guide page and moves on when Next is pressed, choosing the next screen
 * from the camera model. The layout depends on hideActionBar: the hidden-bar variant uses its own
 * layout, and the other uses the plain layout plus a custom title bar.
 */
package com.zenrelin.wizard;

import android.app.ActionBar;
import android.app.ActionBar.LayoutParams;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorsatec.utility.ModelUtil;
import com.vallenor.security.gcm.CameraClient;
import com.vallenor.security.gcm.R;
import com.zenrelin.WebAccountHelper;

public class FirstGuideOnActivity extends Activity {

	/**
	 * Always true in the shown code, so the alc_style layout is used and setupActionBar is
	 * skipped.
	 */
	private boolean hideActionBar = true;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (hideActionBar) {
        	getActionBar().hide();
        	setContentView(R.layout.activity_sc_first_guide_on_alc_style);
        }
        else {
        	setContentView(R.layout.activity_sc_first_guide_on);

        	setupActionBar();
        }




        // Runs after setContentView, so whichever layout was chosen must contain btnNext for
        // findViewById to find it.
        bindButtons();

    }

	private void setupActionBar() {
    	// Set up actionbar
    	final ActionBar actionBar = getActionBar();
    	actionBar.setDisplayShowHomeEnabled(false);
    	actionBar.setDisplayShowTitleEnabled(false);

    	// The title bar's back arrow calls onBackPressed, whose default handling closes this
    	// activity.
    	final View actionView = LayoutInflater.from(this).inflate(R.layout.actionbar_sc_title, null);
    	final ImageButton imgBtnBack = (ImageButton) actionView.findViewById(R.id.imgBtnBack);
    	imgBtnBack.setOnClickListener(new OnClickListener() {

    		@Override
    		public void onClick(final View v) {
    			onBackPressed();
    		}
    	});

    	final TextView textTitle = (TextView) actionView.findViewById(R.id.textTitle);
    	textTitle.setText(R.string.sc_title_sensor);

    	actionBar.setCustomView(actionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    	actionBar.setDisplayShowCustomEnabled(true);
    }

    private void bindButtons() {
    	final Button btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The model check runs at click time, using the display name looked up for the uid
				// that WebAccountHelper holds at that moment.
				final Intent intent = new Intent();
				// A supported model (the phone is already on the camera's network) goes on to Wi-Fi
				// network selection. Any other model first chooses the camera's network.
				if (ModelUtil.isModelSupported(FirstGuideOnActivity.this, CameraClient.getDeviceDisplayName(WebAccountHelper.getDeviceUid()))) {
					intent.setClass(FirstGuideOnActivity.this, SelectWifiNetworkActivity.class);
				}
				else {
					intent.setClass(FirstGuideOnActivity.this, SelectCameraSsidActivity.class);
				}
				FirstGuideOnActivity.this.startActivity(intent);
			}
		});
    }
}
