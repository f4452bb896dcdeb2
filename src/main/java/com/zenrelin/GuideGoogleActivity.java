/*
 * Lets the user choose what to do after the Google guide. Skip moves on to the home Wi-Fi
 * selection screen, Create opens GoogleCreateActivity to make an account, and back returns to the
 * main activity. onCreate must set the layout before exitApp looks up the two buttons. The custom
 * bar's back arrow calls onBackPressed, so both back paths behave the same.
 */
package com.zenrelin;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.vallenor.security.gcm.ActivityMain;
import com.vallenor.security.gcm.R;
import com.vallenor.security.gcm.TopActivityGuard;

public class GuideGoogleActivity extends TopActivityGuard
{
	private ImageButton	btnSkip;
	private Button		btnCreate;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sc_guidegoogle);
		cancelNotifications();

		exitApp();
	}

	// Sets up the custom action bar with a back button.
	private void cancelNotifications()
	{
		android.app.ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		// -1 means MATCH_PARENT, so the custom title view fills the bar. The params are passed
		// explicitly because the view is inflated without a parent.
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

	@Override
	public void onBackPressed()
	{
		// pop this activity to the main activity.
		Intent intent = new Intent();
		intent.setClass(this, ActivityMain.class);
		// If ActivityMain is already in the task, CLEAR_TOP removes the activities above it, this
		// guide screen included, rather than leaving them stacked beneath.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	// Wires up the skip and create buttons.
	private void exitApp()
	{
		// Skip
		btnSkip = (ImageButton) findViewById(R.id.btnSkip);
		btnSkip.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(GuideGoogleActivity.this,
						HomeWifiSelActivity.class);

				GuideGoogleActivity.this.startActivity(intent);
			}
		});

		// Create
		btnCreate = (Button) findViewById(R.id.btnCreate);
		btnCreate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(GuideGoogleActivity.this,
						GoogleCreateActivity.class);

				GuideGoogleActivity.this.startActivity(intent);
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
}
