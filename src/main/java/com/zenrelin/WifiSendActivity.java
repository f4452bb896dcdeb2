/*
 * Collects a password, stores it in WebAccountHelper's static password field, and moves on to
 * SensorSetupActivity. The Wi-Fi field is filled from WebAccountHelper.getAccount, the same static
 * field that holds a web account elsewhere. Nothing is written to disk here. Back starts
 * HomeWifiSelActivity instead of finishing this screen.
 */
package com.zenrelin;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vallenor.security.gcm.BaseActivity;
import com.vallenor.security.gcm.R;

public class WifiSendActivity extends BaseActivity {
	private EditText passwordField;
	private EditText wifiField;
	private ImageButton nextButton;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sc_wifisend);
		setupActionBar();
		setupViews();
    }

	private void setupActionBar() {
		ActionBar ab = getActionBar();
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowTitleEnabled(false);
		View v = LayoutInflater.from(this).inflate(R.layout.actionbar_sc_title, null);
		ImageButton ibtn = (ImageButton)v.findViewById(R.id.imgBtnBack);
		ibtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		TextView tv = (TextView)v.findViewById(R.id.textTitle);
		// Uses the sensor title string, where the web account screens use the storage title.
		tv.setText(R.string.sc_title_sensor);
		android.app.ActionBar.LayoutParams params = new android.app.ActionBar.LayoutParams(android.app.ActionBar.LayoutParams.MATCH_PARENT, android.app.ActionBar.LayoutParams.MATCH_PARENT);
		ab.setCustomView(v, params);
		ab.setDisplayShowCustomEnabled(true);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// HomeWifiSelActivity is started without flags, so this screen stays on the back stack
		// beneath it.
		intent.setClass(this, HomeWifiSelActivity.class);
		startActivity(intent);
	}

	private void setupViews() {
		passwordField = (EditText)findViewById(R.id.editPassword);
		wifiField = (EditText)findViewById(R.id.editWifi);
		// The field is filled once, from whatever setAccount stored earlier, or an empty string.
		// The next button never reads this field back, so edits to it are not kept.
		wifiField.setText(WebAccountHelper.getAccount());
		nextButton = (ImageButton)findViewById(R.id.btnNext);
		nextButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only the password is saved, and it is stored as typed; an empty password is
				// accepted. It stays in memory for the next screens to read through getPassword.
				WebAccountHelper.setPassword(passwordField.getText().toString());
				Intent intent = new Intent();
				intent.setClass(WifiSendActivity.this, SensorSetupActivity.class);
				startActivity(intent);
			}
		});
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	
}
