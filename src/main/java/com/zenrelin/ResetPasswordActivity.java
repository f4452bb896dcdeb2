/*
 * Wizard screen that collects the Wi-Fi password. It shows the network name saved earlier by
 * HomeWifiSelActivity, and Next stores the typed password through WebAccountHelper.setPassword
 * before opening SensorSetupActivity. The back arrow calls the inherited onBackPressed, since the
 * class does not override it.
 */
package com.zenrelin;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.vallenor.security.gcm.R;

public class ResetPasswordActivity extends Activity
{
	private EditText	wifiInput;
	private EditText	passwordInput;
	private ImageButton	nextButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sc_wifisend);

		setupActionBar();

		setupViews();
	}

	private void setupActionBar()
	{
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(-1, -1);

		LayoutInflater l = LayoutInflater.from(this);
		View j = l.inflate(R.layout.actionbar_sc_title, null);

		ImageButton btnBack = (ImageButton) j.findViewById(R.id.imgBtnBack);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		actionBar.setCustomView(j, lp);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	private void setupViews()
	{
		//
		// I. passwordInput
		passwordInput = (EditText) findViewById(R.id.editPassword);

		//
		// II. wifiInput
		wifiInput = (EditText) findViewById(R.id.editWifi);
		// Filled from the account saved by HomeWifiSelActivity's Next button. Changes made to this
		// field are not saved, because Next writes back only the password.
		wifiInput.setText(WebAccountHelper.getAccount());

		//
		// nextButton//
		nextButton = (ImageButton) findViewById(R.id.btnNext);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The password is read when Next is tapped, so an empty field passes an empty
				// string to setPassword.
				WebAccountHelper.setPassword(passwordInput.getText().toString());

				Intent intent = new Intent();
				intent.setClass(ResetPasswordActivity.this,
						SensorSetupActivity.class);

				ResetPasswordActivity.this.startActivity(intent);
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
}
