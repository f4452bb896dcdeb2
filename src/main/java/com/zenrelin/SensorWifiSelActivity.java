/*
 * Lets the user confirm which Wi-Fi network the phone is on before it is sent to the device. The
 * SSID field is filled from the phone's current connection on every resume. Tapping the field
 * opens the system Wi-Fi settings, and returning from there triggers onResume, which refreshes the
 * field. The next button moves on to WifiSendActivity, and both back paths open the home Wi-Fi
 * selection screen.
 */
package com.zenrelin;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vallenor.security.gcm.R;

/***************************************************************************
*
* Activity: Wi-Fi selection
*
***************************************************************************/
public class SensorWifiSelActivity extends Activity {
	private EditText ssidInput;
	private TextView checkText;
	private ImageButton nextButton;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sc_swificheck);

		setupActionBar();
    	setupViews();
    }
    
    private void setupActionBar() {
    	ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View tv = inflater.inflate(R.layout.actionbar_sc_title, null);
		ImageButton backBtn = (ImageButton)tv.findViewById(R.id.imgBtnBack);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		
		TextView title = (TextView)tv.findViewById(R.id.textTitle);
		title.setText(R.string.sc_title_sensor);

		actionBar.setCustomView(tv, new ActionBar.LayoutParams(
									LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowCustomEnabled(true);

    }
    
    @Override
    public void onBackPressed() {
  		Intent intent = new Intent();
		intent.setClass(SensorWifiSelActivity.this, HomeWifiSelActivity.class);
		startActivity(intent);
    }
    
    private void setupViews() {
    	checkText = (TextView)findViewById(R.id.textWifiCheck);
    	ssidInput = (EditText)findViewById(R.id.editWifi);
    	// Placeholder text that stays only if onResume finds no connection info.
    	ssidInput.setText("XXX");
    	nextButton = (ImageButton)findViewById(R.id.btnNext);
    	
    	// The field's value is not put into this intent.
    	nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	    		Intent intent = new Intent();
				intent.setClass(SensorWifiSelActivity.this, WifiSendActivity.class);
				startActivity(intent);
			}
    	});
    	
    	// Tapping the field opens the system settings instead of editing text, so the network is
    	// changed there rather than typed in.
    	ssidInput.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
 				// This action string is the value of Settings.ACTION_WIFI_SETTINGS.
 				Intent intent= new Intent("android.settings.WIFI_SETTINGS");
 				startActivity(intent);   		
			}
    	});
    }
  
    @Override
	public void onResume() {
		super.onResume();
        
		WifiManager wfm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		// May be null, in which case the field keeps its previous text.
		WifiInfo info = wfm.getConnectionInfo();
		
		if (info != null) {
			Log.d("JswZenreLinTst", " Current SSID =" + info.getSSID());
			// The double quotes that getSSID adds are removed so the field shows the plain name.
			ssidInput.setText(info.getSSID().replaceAll("\"", ""));
		}
	}
	

}
