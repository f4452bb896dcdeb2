/*
 * Shows the cloud-setup-complete screen, with a Next button that opens ActivityMain for device
 * index 0 and asks it to reconnect. The back key does nothing here, so Next is the only way on.
 */
package com.zenrelin.wizard;

import android.app.ActionBar;
import android.app.ActionBar.LayoutParams;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorsatec.view.CircleView;
import com.vallenor.security.gcm.ActivityMain;
import com.vallenor.security.gcm.R;

public class CloudSetupCompleteActivity extends Activity {


	/**
	 * Always true in the shown code, so the action bar is hidden and setupActionBar is never
	 * reached.
	 */
	private boolean               hideActionBar     = true;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	if (hideActionBar) {
    		getActionBar().hide();
    		setContentView(R.layout.activity_sc_cloud_setup_complete);
    	}
    	else {
    		setContentView(R.layout.activity_sc_cloud_setup_complete);
    		setupActionBar();
    	}
		bindViews();

    }

    private void setupActionBar() {
    	// Set up actionbar
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		// The shared title layout is reused with its back button set INVISIBLE, which keeps the
		// button's space in the layout.
		final View actionView = LayoutInflater.from(this).inflate(R.layout.actionbar_sc_title, null);

		((ImageButton) actionView.findViewById(R.id.imgBtnBack)).setVisibility(View.INVISIBLE);

		final TextView textTitle = (TextView) actionView.findViewById(R.id.textTitle);
		textTitle.setText(R.string.sc_title_sensor);

		actionBar.setCustomView(actionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowCustomEnabled(true);

    }

    @Override
    public void onBackPressed() {
        // Back is disabled on this screen
    }

    private void bindViews() {
    	Button btnNext = (Button) findViewById(R.id.btnNext);

        btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				final Intent intent = new Intent();
				intent.setClass(CloudSetupCompleteActivity.this, ActivityMain.class);
				intent.putExtra("P2PDev_index", 0);
				intent.putExtra("EqualsDefaultPWD", false);
				intent.putExtra("needReconnect", true);
				// NEW_TASK with CLEAR_TOP finishes the activities above an existing ActivityMain
				// in its task instead of stacking another copy on the wizard.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				CloudSetupCompleteActivity.this.startActivity(intent);
			}
		});


        final CircleView circleView = (CircleView) findViewById(R.id.circleView);

        circleView.setBackgroundColor(Color.WHITE);
        circleView.setColor(Color.RED);
        circleView.setStrokeWidth(60);
        circleView.setAngle(360.0F);

    }


}
