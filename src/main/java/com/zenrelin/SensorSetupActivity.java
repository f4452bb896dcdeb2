/*
 * Drives a device Wi-Fi provisioning run and shows its progress as a ring of sixteen images. Each
 * onResume starts a fresh background thread running runSetupSequence. That sequence sends the home
 * network credentials through ProvisioningCamera, switches the phone to that saved network, waits
 * for its SSID, then asks setupSender to connect until a DeviceCallback sets connected. The worker
 * reaches the screen only through runOnUiThread: showProgress swaps the image, exitApp reveals the
 * next button on success and cancelNotifications opens SensorSetupFailActivity on failure. onPause
 * clears running and disconnects the sender, and every wait loop checks isRunning so it can stop.
 */
package com.zenrelin;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenor.security.gcm.BaseActivity;
import com.vallenor.security.gcm.R;
import com.zenrelin.device.DeviceCallback;
import com.zenrelin.device.Device;
import com.zenrelin.device.ErrorCode;
import com.zenrelin.device.ProvisioningCamera;

import java.util.List;

/***************************************************************************
*
* Activity: Wi-Fi setup, wait progress
*
***************************************************************************/
public class SensorSetupActivity extends BaseActivity 
										implements DeviceCallback, WebControllerListener {
	/**
	 * Set by onResume and cleared by onPause; every wait loop polls it through isRunning so it can
	 * stop early.
	 */
	private boolean running = false;
	/**
	 * Volatile because the worker thread compares itself against it; each onResume replaces it, so
	 * only the newest sequence counts as running.
	 */
	private volatile Thread setupThread = null;
	private ImageButton nextButton = null;
	/**
	 * Built once in onCreate from the session's device id and code, then reused for every connect
	 * attempt and for the final date-time command.
	 */
	private ProvisioningCamera setupSender = null;
	/**
	 * Written by the device callbacks and read on the worker thread by waitForDeviceReady; reset
	 * on each resume so an earlier run's connection does not count.
	 */
	private boolean connected = false;
	private ImageView progressImage;
	private TextView destText;
	private OmguardWebController session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sc_sensorsetup);
        
        session = WebAccountHelper.getInstance(this);
        // Registers for the web controller callbacks, all of which do nothing on this screen.
        session.setListener(this);

        setupSender = new ProvisioningCamera(session.getDeviceId(), "ZenreLin", session.getDeviceCode());
		Log.d("JswZenreLinTst", "Create Zenrelin " + session.getDeviceId() + "  " + session.getDeviceCode());
        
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
  		// Does not call super, so this activity stays on the stack while the Wi-Fi selection
  		// screen opens on top.
  		Intent intent = new Intent();
		intent.setClass(SensorSetupActivity.this, HomeWifiSelActivity.class);
		startActivity(intent);
    }
    
    private void setupViews() {
    	nextButton = (ImageButton)findViewById(R.id.btnNext);
    	// Hidden until the sequence succeeds; exitApp makes it visible.
    	nextButton.setVisibility(View.GONE);
    	
    	nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	    		Intent intent = new Intent();
				intent.setClass(SensorSetupActivity.this, GuideStorageActivity.class);
				startActivity(intent);
			}
    	});
    	
		progressImage = (ImageView)findViewById(R.id.imgSetupProg);
		destText = (TextView)findViewById(R.id.textDest);
    }
    
    private void showProgress(int id) {
        // Default for any id outside 1 to 15, which includes the final step 16.
        int resId = R.drawable.img_circle16_p7_setup;
        switch (id) {
        case 1: resId = R.drawable.img_circle01_p7_setup; break;
        case 2: resId = R.drawable.img_circle02_p7_setup; break;
        case 3: resId = R.drawable.img_circle03_p7_setup; break;
        case 4: resId = R.drawable.img_circle04_p7_setup; break;
        case 5: resId = R.drawable.img_circle05_p7_setup; break;
        case 6: resId = R.drawable.img_circle06_p7_setup; break;
        case 7: resId = R.drawable.img_circle07_p7_setup; break;
        case 8: resId = R.drawable.img_circle08_p7_setup; break;
        case 9: resId = R.drawable.img_circle09_p7_setup; break;
        case 10: resId = R.drawable.img_circle10_p7_setup; break;
        case 11: resId = R.drawable.img_circle11_p7_setup; break;
        case 12: resId = R.drawable.img_circle12_p7_setup; break;
        case 13: resId = R.drawable.img_circle13_p7_setup; break;
        case 14: resId = R.drawable.img_circle14_p7_setup; break;
        case 15: resId = R.drawable.img_circle15_p7_setup; break;
        }
        	
    	// Resolved here on the worker thread; only the view update needs the UI thread.
    	final int idx = resId;
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        progressImage.setImageResource(idx);
			}
		});
    }
    
    public void cancelNotifications() {
		if (Thread.currentThread() != setupThread) return; // a newer sequence has taken over
		Log.d("JswZenreLinTst", "Setup Fail");
		// Opens the failure screen from the UI thread, since this method is called by the worker.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(SensorSetupActivity.this, SensorSetupFailActivity.class);
				startActivity(intent);
			}
		});
    }

    public void exitApp() {
		// Called as the worker's last step; shows the next button and the success text.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				nextButton.setVisibility(View.VISIBLE);
				destText.setText(R.string.sc_setup_success);
			}
		});
    }

    @Override
	public void onResume() {
		super.onResume();
		
		// Puts the screen back into its waiting state, so resuming after a success visibly starts
		// over.
		if (nextButton != null) nextButton.setVisibility(View.GONE);
		if (destText != null) destText.setText(R.string.sc_setup_wait);
		
		connected = false;
		running = true;
		// A new thread for each resume; an older one that is still waiting sees it is no longer
		// setupThread and exits at its next isRunning check.
		setupThread = new Thread() {
			@Override
			public void run () {
				runSetupSequence();
			}
		};
		setupThread.start();
		
		
	}

	@Override
	public void onPause() {
		running = false;
		// Stops the device link; the worker sees running false and ends at its next check.
		if (setupSender != null) setupSender.disconnect();

		super.onPause();
	}

	private boolean isRunning() {
		// Both halves are needed: running stops all work on pause, and the thread check retires a
		// sequence that a later resume has replaced.
		return running && Thread.currentThread() == setupThread;
	}
    
	private void runSetupSequence() {
		showProgress(1);
		
		// Each blocking step is followed by an isRunning check, so a pause during that step ends
		// the run before the next step starts.
		if (!sendWifiCredentials() || !isRunning()) {
			// Failure
			cancelNotifications();
			return;
		}
		
		showProgress(2);
		Log.d("JswZenreLinTst", "Connect to home wifi");
		
		if (!connectConfiguredWifi() || !isRunning()) {
			cancelNotifications();
			return;
		}
		
		showProgress(3);
		Log.d("JswZenreLinTst", "Check wifi");
		
		// Waits for the SSID in up to six rounds of waitForSsid, each about five seconds. After
		// each round with an odd i (1, 3 and 5), the ring advances, so cc goes 4, 5, 6 if the SSID
		// never appears.
		int cc = 3;
		boolean isUpdateWifi = false;
		for(int i = 0; i < 6; i++) {
			isUpdateWifi = waitForSsid();
			if (!isRunning()) {
				cancelNotifications();
				return;
			}
			
			if (isUpdateWifi) break;
			
			if ((i % 2) == 1) {
				cc++;
				showProgress(cc);
			}
		}
		
		// Forced to 6 whether the SSID wait succeeded early or timed out; a timeout there is not
		// treated as a failure.
		cc = 6;
		Log.d("JswZenreLinTst", "Try to connect device");
		showProgress(cc);
		
		boolean flagConnected = false;

		// Makes up to nine connect attempts. Each attempt polls for about one second, then pauses
		// for 100 × 13 ms, about 1.3 seconds; the pause ends early once running is cleared. Each
		// failed attempt advances the ring, so nine failures take cc from 7 to 15.
		for(int i = 0; i < 9; i++) {
			flagConnected = waitForDeviceReady();
			if (flagConnected || !isRunning()) break;
			
			for(int k = 0; k < 100 && isRunning(); k++) {
				try {
					Thread.sleep(13);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			cc++;
			showProgress(cc);
		}
		
		// Fails if no attempt connected or if the run was stopped.
		if (flagConnected == false || !isRunning()) {
			// Failure
			cancelNotifications();
			return;
		}
		
		// Success
		showProgress(15);
		// Sent only after a connection was confirmed; showProgress(16) then maps to the default
		// full-ring image.
		setupSender.sendDateTimeCmd();
		showProgress(16);
		exitApp();
	}
	
	private boolean sendWifiCredentials() {		
		// The account value serves as the SSID throughout: it is sent here and later compared with
		// the connected network's SSID.
		String account = WebAccountHelper.getAccount();
		String password = WebAccountHelper.getPassword();

		Log.d("JswZenreLinTst", "Send http setsta = ssid=" + account);

		return ProvisioningCamera.configureWifi(account, password);
	}

	private boolean waitForSsid() {
		WifiManager wfm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		
		// Polls 50 times at 100 ms intervals, about five seconds, and returns false on timeout or
		// once the run stops.
		for(int i = 0; i < 50; i++) {
			if (!isRunning()) break;
			
			WifiInfo info = wfm.getConnectionInfo();
			if (info != null) {
				// getSSID wraps the name in double quotes, so they are stripped before the
				// comparison.
				String ssid = info.getSSID().replaceAll("\"", "");
				Log.d("JswZenreLinTst", "New SSID=" + ssid);
				
				if (ssid.equals(WebAccountHelper.getAccount())) {
					Log.d("JswZenreLinTst", "Right SSID");
					return true;
				}
			}
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	private boolean connectConfiguredWifi() {
		Log.d("JswZenreLinTst", "Check wifi :" + WebAccountHelper.getAccount());
		WifiManager wfm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		// May be null, in which case the method returns false without touching the connection.
		List<WifiConfiguration> lisWifi = wfm.getConfiguredNetworks();
		
		if (lisWifi != null) {
			for(int kk = 0; kk < lisWifi.size(); kk++) {
				WifiConfiguration wifi = lisWifi.get(kk);
				
				String ssid = wifi.SSID.replaceAll("\"", "");
				Log.d("JswZenreLinTst", "ConfiguredWifi index=" + kk + " ssid=" + ssid);
				// The first saved network whose unquoted SSID matches wins; enableNetwork with
				// true disables the others, so the reconnect goes to this one.
				if (ssid.equals(WebAccountHelper.getAccount())) {
					wfm.disconnect();
					wfm.enableNetwork(wifi.networkId, true);
					wfm.reconnect();

					try {
						// A one-second pause gives the network switch time to start before the
						// SSID polling.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					return true;
				}
			}
		}
		
		return false;
	}
	
	private boolean waitForDeviceReady() {   		
		// Starts a new connect attempt on each call, with this activity as the callback that sets
		// connected.
		setupSender.connect(this);
		
		for (int i = 0; i < 10; i ++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Checked after each 100 ms sleep, so one attempt waits about one second at most.
			if (!isRunning()) return false;
			
			if (connected) return true;
		}


		return false;
	}

	@Override
	public void onConnected(Device device) {
		// Either a connection or a received model counts as ready.
		connected = true;
	}

	/**
	 * A failed connect leaves connected false, so the current attempt simply times out and the
	 * next one retries.
	 */
	@Override
	public void onConnectFailed(Device arg0, ErrorCode arg1) {
		
	}

	@Override
	public void onModelReceived(Device arg0) {
		connected = true;
	}

	/**
	 * The web controller login and enroll callbacks are not used on this screen.
	 */
	@Override
	public void onLoginError(ApiResult arg0) {
	}

	@Override
	public void onEnrollError(ApiResult arg0) {
	}

	@Override
	public void onLoginSuccess() {

	}

	@Override
	public void onEnrollSuccess() {

	}
	
}
