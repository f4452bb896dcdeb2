/*
 * First wizard step: the user picks the camera's Wi-Fi network, and Next continues only when the
 * entered name matches the one expected for the current device. Tapping the field or the search
 * button opens the system Wi-Fi settings. When the user comes back, onActivityResult fills the
 * field from the network the phone is connected to. A match is stored through
 * WebAccountHelper.setAccount and SelectWifiNetworkActivity opens; any other input shows a dialog
 * and the user stays here.
 */
package com.zenrelin.wizard;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dialog.CustomDialogBuilder;
import com.vallenor.security.gcm.CameraClient;
import com.vallenor.security.gcm.R;
import com.zenrelin.WebAccountHelper;

public class SelectCameraSsidActivity extends Activity {
	private EditText ssidInput;
	/**
	 * Fixed at true, so onCreate hides the action bar and uses the alc-style layout;
	 * setupActionBar runs only on the other branch.
	 */
	private boolean useAlcStyle=true;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		if(useAlcStyle){
			getActionBar().hide();
			setContentView(R.layout.activity_sc_select_camera_ssid_alc_style);
		}else{
			setContentView(R.layout.activity_sc_select_camera_ssid);
			setupActionBar();
		}
		bindViews();
	}
	
	private void setupActionBar() {
		ActionBar ab = getActionBar();
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowTitleEnabled(false);
		
		// custom view
		View v = LayoutInflater.from(this).inflate(R.layout.actionbar_sc_title, null);
		ImageButton backBtn = (ImageButton)v.findViewById(R.id.imgBtnBack);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onBackPressed();
			}
		});
		TextView title = (TextView)v.findViewById(R.id.textTitle);
		title.setText(R.string.sc_title_sensor);
		ab.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		ab.setDisplayShowCustomEnabled(true);
	}
	
	private void bindViews() {
		ssidInput = (EditText)findViewById(R.id.editCameraSsid);
		ssidInput.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Request code 0 is the one onActivityResult handles, so the field is refilled
				// after the user returns from the Wi-Fi settings screen.
				startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 0);
			}
		});
		Button nextBtn = (Button)findViewById(R.id.btnNext);
		nextBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) {
				// Empty input gets its own message, ahead of the match check, so the user is not
				// told the name is wrong when nothing was entered.
				if (ssidInput.getText().toString().length() == 0) {
					showError(R.string.sc_null_sensor);
				} else {
					// The typed name must equal, case and spaces included, the display name
					// CameraClient gives for the stored device uid; String.equals does no
					// trimming.
					if(!ssidInput.getText().toString().equals(CameraClient.getDeviceDisplayName(WebAccountHelper.getDeviceUid()))){
						showError(R.string.sc_camera_ssid_not_match);
					}else{
						// The matched name is stored as the account before the next screen opens;
						// SelectWifiNetworkActivity later replaces the account with the chosen
						// network name.
						WebAccountHelper.setAccount(ssidInput.getText().toString());
						Intent intent = new Intent();
						intent.setClass(SelectCameraSsidActivity.this, SelectWifiNetworkActivity.class);
						startActivity(intent);
					}
				}
			}
		});
		
		ImageButton searchBtn = (ImageButton)findViewById(R.id.btnSearchSsid);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 0);
			}
		});
	}
	
	private void showError(int msgId) {
		new CustomDialogBuilder(SelectCameraSsidActivity.this)
		.setCanceledOnTouchOutside(false)
		.setContent(getResources().getString(msgId))
		.setLeftButton(getText(R.string.btn_ok), null)
		.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// resultCode is not checked, so the field is refreshed from the live connection whatever
		// the settings screen returns. With Wi-Fi off or no connection info, the field keeps its
		// text.
		if (requestCode == 0) {
			WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			if (wm.isWifiEnabled()) {
				WifiInfo wi = wm.getConnectionInfo();
				if (wi != null) {
					String ssid = wi.getSSID();
					// getSSID wraps a readable name in double quotes, so removing them turns
					// "\"Cam-01\"" into Cam-01 before the comparison made on Next.
					ssidInput.setText(ssid.replaceAll("\"", ""));
				}
			}
		}
	}
}
