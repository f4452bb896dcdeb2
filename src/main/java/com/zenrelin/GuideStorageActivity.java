/*
 * Final wizard screen, asking whether to set up cloud storage. Both answers first register the
 * camera through WebAccountHelper.addWebCamera. Yes then opens CloudStorageWeb with a login URL.
 * No asks for confirmation in a dialog and then returns to ActivityMain. Because back is
 * suppressed, these two buttons are the way onward.
 */
package com.zenrelin;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dialog.CustomDialogBuilder;
import com.lorsatec.utility.AesCipher;
import com.vallenor.security.gcm.ActivityMain;
import com.vallenor.security.gcm.R;
import com.vallenor.security.gcm.TopActivityGuard;
import com.zenrelin.wizard.CloudStorageWeb;

public class GuideStorageActivity extends TopActivityGuard
{
	private Button	btnYes;
	private Button	btnNo;

	// when true, the action bar is hidden
	private boolean	b_NO_ACTION	= true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Both branches load the same layout, so exitApp, which runs after either one, finds the
		// same buttons.
		if(b_NO_ACTION == true)
		{
			getActionBar().hide();
			setContentView(R.layout.activity_sc_guidestorage);
		}

		else
		{
			setContentView(R.layout.activity_sc_guidestorage);
			cancelNotifications();
		}

		exitApp();
	}

	// Sets up the custom action bar with the storage title and no back button.
	private void cancelNotifications()
	{
		android.app.ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(-1, -1);

		LayoutInflater l = LayoutInflater.from(this);
		View j = l.inflate(R.layout.actionbar_sc_title, null);

		ImageButton btnBack = (ImageButton) j.findViewById(R.id.imgBtnBack);
		btnBack.setVisibility(View.GONE);

		TextView textTitle = (TextView) j.findViewById(R.id.textTitle);
		textTitle.setText(R.string.sc_title_storage);
		actionBar.setCustomView(j, lp);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	@Override
	public void onBackPressed()
	{
		// back is disabled on this screen
	}

	// Wires up the yes and no buttons.
	private void exitApp()
	{
		// Go to next layer now:

		btnYes = (Button) findViewById(R.id.btnYes);
		btnYes.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// -1- Add the camera item first!
				WebAccountHelper.addWebCamera(GuideStorageActivity.this);

				// -2- start the cloud storage activity.
				Intent intent = new Intent();
				intent.setClass(GuideStorageActivity.this, CloudStorageWeb.class);

				Bundle bundle = new Bundle();

				AesCipher cipher = new AesCipher(
						"ENCRYPT_KEY_PLACEHOLDER",
						256,
						"ENCRYPT_IV_PLACEHOLDER");
				// The URL is the cloud.url property (or its default) plus /portal/LoginNew.aspx,
				// with these query parameters: did is the device UID, code is the device password
				// encrypted by the cipher, name is the device name, and dpmode is 2.
				String urlStr = System.getProperty("cloud.url", "https://cloud.example") + "/portal/LoginNew.aspx?did="
						+ WebAccountHelper.getDeviceUid()
						+ "&code="
						+ cipher.encrypt(WebAccountHelper.getDevicePassword())
						+ "&name="
						+ WebAccountHelper.getDeviceName()
						+ "&dpmode=2";

				// CloudStorageWeb receives the page under the key loadUrl and the exit_cloud_setup
				// text under the key exitString.
				bundle.putString("loadUrl", urlStr);
				bundle.putString("exitString",
						getString(R.string.exit_cloud_setup));

				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		btnNo = (Button) findViewById(R.id.btnNo);
		btnNo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showLeaveDialog();
			}
		});
	}

	private void showLeaveDialog()
	{
		CustomDialogBuilder dialog = new CustomDialogBuilder(this);
		// Neither an outside tap nor back closes the dialog, so the user has to pick OK or Cancel.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setContent(getResources().getString(
				R.string.sc_leave_guide_storage));

		dialog.setRightButton(getResources().getString(
				R.string.btn_ok), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// add the camera first!
				WebAccountHelper.addWebCamera(GuideStorageActivity.this);

				startMainActivity();
			}
		});

		dialog.setLeftButton(getResources().getString(R.string.btn_cancel),
				null
		);

		dialog.show();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	private void startMainActivity()
	{
		Intent intent = new Intent();
		intent.setClass(this, ActivityMain.class);

		// These are the same extras HomeWifiSelActivity sends when it returns to ActivityMain.
		// CLEAR_TOP removes the wizard screens above an existing ActivityMain.
		intent.putExtra("P2PDev_index", 0);
		intent.putExtra("EqualsDefaultPWD", false);
		intent.putExtra("needReconnect", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(intent);
	}
}
