/*
 * Wizard screen for choosing the home Wi-Fi network. onResume fills the field with the SSID the
 * phone is connected to. Tapping the field opens the system Wi-Fi settings, and coming back runs
 * onResume again, which refreshes the name. Next saves the field text through
 * WebAccountHelper.setAccount, which ResetPasswordActivity later reads back, and then opens
 * GuideOnActivity. Skip asks in a dialog whether to jump to GuideStorageActivity, and back returns
 * to ActivityMain.
 */
package com.zenrelin;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vallenor.security.gcm.ActivityMain;
import com.vallenor.security.gcm.R;

public class HomeWifiSelActivity extends Activity
{
	private EditText	editWifi;
	private ImageButton	btnNext;
	private ImageButton	btnSkip;
	private TextView	textWifiCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sc_hwificheck);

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
		// I. textWifiCheck
		textWifiCheck = (TextView) findViewById(R.id.textWifiCheck);

		//
		// II. editWifi
		editWifi = (EditText) findViewById(R.id.editWifi);
		editWifi.setText("XXX"); // placeholder until onResume sets the SSID

		//
		// btnNext//
		btnNext = (ImageButton) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The field is read when Next is tapped, so a name typed or edited by hand wins
				// over the SSID filled in by onResume.
				WebAccountHelper.setAccount(editWifi.getText().toString());

				Intent intent = new Intent();
				intent.setClass(HomeWifiSelActivity.this, GuideOnActivity.class);

				HomeWifiSelActivity.this.startActivity(intent);
			}
		});

		//
		// btnSkip//
		btnSkip = (ImageButton) findViewById(R.id.btnSkip);
		btnSkip.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showSkipDialog();
			}
		});

		editWifi.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent("android.settings.WIFI_SETTINGS");
				startActivity(intent);
			}
		});
	}

	private void showSkipDialog()
	{
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ForegroundColorSpan fcs = null;
		SpannableString ss = null;

		String content_str = getResources().getString(R.string.sc_skip_setup);

		ss = new SpannableString(content_str);

		// The span runs from index 0 to the string length, so the whole message is drawn black.
		// For example, a 40-character message gets a single span over 0..40.
		fcs = new ForegroundColorSpan(Color.BLACK);
		ss.setSpan(fcs, 0, content_str.length(), 0);
		ssb.append(ss);

		AlertDialog alertDialog = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.AlertDialogCustom))
				.setMessage(ss)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								// Yes skips the Wi-Fi and sensor steps and goes straight to the
								// storage question.
								Intent intent = new Intent();
								intent.setClass(HomeWifiSelActivity.this,
										GuideStorageActivity.class);

								HomeWifiSelActivity.this.startActivity(intent);
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener()
						{
							// The empty No handler still closes the dialog, because AlertDialog
							// buttons dismiss it after their listener runs.
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
							}

						}).create();

		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();

		// The buttons are recolored only after show(), since AlertDialog creates its button views
		// when the dialog is first shown. Before that, getButton can return null, which the checks
		// below also guard against.
		int color = getResources().getColor(R.color.light_blue);
		Button negBtn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

		if(negBtn != null)
		{
			negBtn.setTextColor(color);
			negBtn.invalidate();
		}

		Button posiBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if(posiBtn != null)
		{
			posiBtn.setTextColor(color);
			posiBtn.invalidate();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		//
		// Get current SSID:
		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo winfo = wm.getConnectionInfo();
		String winfo_str = null;
		// getSSID returns the name wrapped in double quotes when it is readable text, so the
		// quotes are stripped: \"HomeNet\" becomes HomeNet. If winfo is null, the field keeps its
		// earlier text, such as the "XXX" set in setupViews.
		if(null != winfo)
		{
			winfo_str = winfo.getSSID();
			Log.d("ZenreLinTst", " Current SSID =" + winfo_str);

			//
			// -- setup the editWifi:
			editWifi.setText(winfo.getSSID().replaceAll("\"", ""));
		}
	}

	@Override
	public void onBackPressed()
	{
		// pop this activity to the main activity.
		Intent intent = new Intent();
		intent.setClass(this, ActivityMain.class);

		// The extras P2PDev_index 0, EqualsDefaultPWD false and needReconnect true match
		// GuideStorageActivity.startMainActivity. Here only CLEAR_TOP is set, without NEW_TASK.
		intent.putExtra("P2PDev_index", 0);
		intent.putExtra("EqualsDefaultPWD", false);
		intent.putExtra("needReconnect", true);

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
	}
}
