/*
 * Guide step for the sensor, showing a titled action bar with a back arrow and a Next button that
 * opens SensorWifiSelActivity. The class does not override onBackPressed, so the arrow and the
 * system back key both get the inherited behavior.
 */
package com.zenrelin;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vallenor.security.gcm.R;
import com.vallenor.security.gcm.TopActivityGuard;

public class GuideOnActivity extends TopActivityGuard
{
	private ImageButton	btnNext;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sc_guideon);
		cancelNotifications();

		exitApp();
	}

	// Sets up the custom action bar with a back button and the sensor title.
	private void cancelNotifications()
	{
		android.app.ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		// -1 is MATCH_PARENT for both sizes, letting the parentless inflated bar view span the
		// action bar.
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

		// The title view belongs to the inflated bar layout, so it is looked up on j, not on the
		// activity's content view.
		TextView textTitle = (TextView) j.findViewById(R.id.textTitle);
		textTitle.setText(R.string.sc_title_sensor);
		actionBar.setCustomView(j, lp);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	// Wires up the next button.
	private void exitApp()
	{
		btnNext = (ImageButton) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(GuideOnActivity.this,
						SensorWifiSelActivity.class);

				GuideOnActivity.this.startActivity(intent);
			}
		});
	}
}
