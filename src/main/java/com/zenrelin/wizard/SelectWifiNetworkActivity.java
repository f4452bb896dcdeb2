/*
 * Second wizard step: collects the home network name and password, stores both through
 * WebAccountHelper, and opens SetupCameraActivity. The name can be typed or picked from a scan.
 * startScan shows a blocking wait dialog and registers ScanResultReceiver, whose callback fills
 * networkNames, closes the dialog and calls showNetworkList. That dialog lists the names and
 * writes the chosen one into the network field. networkNames and waitDialog are the state these
 * steps share.
 */
package com.zenrelin.wizard;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dialog.CustomDialogBuilder;
import com.vallenor.security.gcm.LoadingDialog;
import com.vallenor.security.gcm.R;
import com.zenrelin.WebAccountHelper;

import java.util.ArrayList;
import java.util.List;

public class SelectWifiNetworkActivity extends Activity {
	private WifiManager wifiManager;
	private ScanResultReceiver scanReceiver;
	private EditText networkInput;
	private EditText passwordInput;
	/**
	 * Filled by the scan receiver, shown by the list dialog's adapter and read by position on item
	 * click; startScan clears it before each scan.
	 */
	private ArrayList<String> networkNames = new ArrayList<String>();
	/**
	 * Non-null only while a scan is pending; it is set back to null once dismissed, and the
	 * receiver checks for null before dismissing.
	 */
	private LoadingDialog waitDialog;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// inflate view
		setContentView(R.layout.activity_sc_select_wifi_network);
		
		// setup actionbar
		setupActionBar();
		
		// bind view and event listener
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
		// bind camera network input 
		networkInput = (EditText)findViewById(R.id.editNetwork);
		networkInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// The hint is hidden while the field has focus and restored when focus leaves,
				// whether or not text was typed.
				if (hasFocus == false) {
					networkInput.setHint(R.string.sc_network_hint);
				} else {
					networkInput.setHint("");
				}
			}
		});
		
		passwordInput = (EditText)findViewById(R.id.editPassword);
		passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					passwordInput.setHint(R.string.sc_password_hint);
				} else {
					passwordInput.setHint("");
				}
			}
		});
		
		ImageButton nextBtn = (ImageButton)findViewById(R.id.btnNext);
		nextBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) {
				// check if empty
				if (networkInput.getText().toString().length() == 0 ||
					passwordInput.getText().toString().length() == 0) {
				
					showEmptyError();
					return;
				}

				// save settings and jump to next step
				WebAccountHelper.setAccount(networkInput.getText().toString());
				WebAccountHelper.setPassword(passwordInput.getText().toString());
				Intent intent = new Intent();
				intent.setClass(SelectWifiNetworkActivity.this, SetupCameraActivity.class);
				startActivity(intent);
			}
		});
		
		ImageButton searchBtn = (ImageButton)findViewById(R.id.btnSearchWifi);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startScan();
			}
		});
	}
	
	/**
	 * The wait dialog cannot be cancelled, so the search button cannot be pressed again until the
	 * results broadcast arrives or the scan request is refused. The receiver is registered before the scan starts so the results
	 * broadcast is not missed. The list is cleared so each scan replaces the previous names.
	 */
	private void startScan() {
		// show wait dialog
		waitDialog = new LoadingDialog(this, 100, R.string.tips_scanning);
		waitDialog.setCancelable(false);
		waitDialog.show();
		
		// start wifi scan
		wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		scanReceiver = new ScanResultReceiver();
		registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		networkNames.clear();
		// startScan returns false when the request is refused. The receiver is then unregistered
		// at once and the dialog closed, and no list is shown.
		if (!wifiManager.startScan()) {
			unregisterReceiver(scanReceiver);
			waitDialog.dismiss();
			waitDialog = null;
		}
	}
	
	/**
	 * Runs once per scan. It copies each result's SSID in scan order, unregisters itself so later
	 * scan broadcasts are ignored, and then opens the list.
	 */
	private class ScanResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			// Results come from wifiManager, which startScan set before registering this receiver.
			// Every result is added as-is, so a name heard from several access points, or an empty
			// hidden-network name, gets its own row.
			List<ScanResult> results = wifiManager.getScanResults();
			for (int i = 0; i < results.size(); i++) {
				String ssid = results.get(i).SSID;
				networkNames.add(ssid);
			}
			SelectWifiNetworkActivity.this.unregisterReceiver(scanReceiver);
			
			// close wait dialog and show network list
			runOnUiThread(new Runnable() {
				public void run() {
					if (waitDialog != null) {
						waitDialog.dismiss();
						waitDialog = null;
					}
					showNetworkList();
				}
			});
		}
	}
	
	/**
	 * Builds a new list dialog on each call over networkNames. The adapter holds that same list,
	 * so the rows are the names from the latest scan. Picking a row copies its name into the
	 * network field and closes the dialog; Cancel closes it with no change, and touches outside
	 * are ignored.
	 */
	private void showNetworkList() {
		LinearLayout linear = new LinearLayout(new ContextThemeWrapper(SelectWifiNetworkActivity.this, R.style.CustomListView));
		linear.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
        ListView listView = new ListView(SelectWifiNetworkActivity.this);
        listView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));                     
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.black))); 
        listView.setDividerHeight(2);
        listView.setFadingEdgeLength(1);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(SelectWifiNetworkActivity.this, android.R.layout.simple_list_item_1, networkNames) {
        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
        		View v = super.getView(position, convertView, parent);
        		TextView textView = (TextView)v.findViewById(android.R.id.text1);
                textView.setTextColor(Color.BLACK);
                return v;
        	}
        };
        listView.setAdapter(arrayAdapter);
        linear.addView(listView);
        final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(SelectWifiNetworkActivity.this, R.style.ListDialogCustom))
	        .setView(linear)
	        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.cancel();
	            }
	        })
	        .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// position indexes networkNames directly because the adapter shows that same list
        		// in the same order.
        		String ssid = networkNames.get(position);
                networkInput.setText(ssid);
                alertDialog.cancel();
        	}
        });
	}
	
	private void showEmptyError() {
		new CustomDialogBuilder(SelectWifiNetworkActivity.this)
		.setCanceledOnTouchOutside(false)
		.setContent(getResources().getString(R.string.sc_null_wifi))
		.setLeftButton(getText(R.string.btn_ok), null)
		.show();
	}
}
