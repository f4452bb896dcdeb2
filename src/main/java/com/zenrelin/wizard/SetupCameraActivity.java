/*
 * Third wizard step: passes the stored network name and password to the camera, moves the phone
 * onto that network, then waits for the camera to answer, drawing a 16-image progress ring as it
 * goes. onResume starts runSetupSteps on a background thread, which touches views only through
 * runOnUiThread. Two flags link the threads: running, cleared in onPause, stops every wait, and
 * connected, set by the DeviceCallback methods, tells the camera loop it has answered. Failure
 * opens SetupCameraFailActivity with the failing step number; success reveals Next.
 */
package com.zenrelin.wizard;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenor.security.gcm.R;
import com.zenrelin.ApiResult;
import com.zenrelin.GuideStorageActivity;
import com.zenrelin.OmguardWebController;
import com.zenrelin.WebAccountHelper;
import com.zenrelin.WebControllerListener;
import com.zenrelin.device.Device;
import com.zenrelin.device.DeviceCallback;
import com.zenrelin.device.ErrorCode;
import com.zenrelin.device.ProvisioningCamera;

import java.util.List;

public class SetupCameraActivity extends Activity implements DeviceCallback, WebControllerListener {
	/**
	 * Set true by onResume and false by onPause. The worker thread checks it between steps and
	 * inside each wait loop, so leaving the screen ends the run at the next check.
	 */
	private boolean running = false;
	private ImageView setupImage;
	private TextView destText;
	private TextView waitText;
	private ImageButton nextButton = null;
	private ImageButton backButton = null;
	/**
	 * Set only by onModelReceived and onConnected. Once it is true, onResume no longer starts the
	 * setup thread, so returning to the screen after success keeps the finished state.
	 */
	private boolean connected = false;
	private OmguardWebController cameraSession;
	private ProvisioningCamera cameraClient = null;
	private Thread setupThread = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// inflate view
		setContentView(R.layout.activity_sc_setup_camera);

		// web session
		cameraSession = WebAccountHelper.getInstance(SetupCameraActivity.this);
		cameraSession.setListener(this);
		// The device id and code come from the web session obtained just above, so this client
		// targets the device that session holds.
		cameraClient = new ProvisioningCamera(cameraSession.getDeviceId(), "ZenreLin", cameraSession.getDeviceCode());
		
		// setup actionbar
		setupActionBar();
		
		// setup views
		setupViews();
	}
	
	private void setupActionBar() {
		ActionBar ab = getActionBar();
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowTitleEnabled(false);
		
		// custom view
		View v = LayoutInflater.from(this).inflate(R.layout.actionbar_sc_title, null);
		backButton = (ImageButton)v.findViewById(R.id.imgBtnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onBackPressed();
			}
		});
		TextView title = (TextView)v.findViewById(R.id.textTitle);
		title.setText(R.string.sc_title_sensor);
		ab.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		ab.setDisplayShowCustomEnabled(true);
	}
	
	private void setupViews() {
		nextButton = (ImageButton)findViewById(R.id.btnNext);
		nextButton.setVisibility(View.GONE);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SetupCameraActivity.this, GuideStorageActivity.class);
				startActivity(intent);
			}
		});
		setupImage = (ImageView)findViewById(R.id.imgSetupProg);
		destText = (TextView)findViewById(R.id.textDest);
		waitText = (TextView)findViewById(R.id.textWait);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// start the setup steps
		if (connected == false) {
			running = true;
			if (setupThread == null || !setupThread.isAlive()) {
				setupThread = new Thread() {
					public void run() {
						runSetupSteps();
					}
				};
				setupThread.start();
			}
		}
	}
	
	/**
	 * Draws a 16-image ring through showProgressStep while it works, and iconIndex only grows.
	 * Steps 1 to 3 show icons 1 to 3, leaving index 4. After the third and sixth missed reconnect
	 * waits one icon is added, so index is 4 to 6. Step 4 tops up to icon 5, then each missed
	 * camera attempt adds one, up to index 11. Step 5 fills up to 16 at 120 ms per icon.
	 */
	private void runSetupSteps() {
		int iconIndex;

		// step 1: configure the camera wifi
		iconIndex = 1;
		showProgressStep(iconIndex++);

		// If the screen was left, showFailure returns without opening the fail screen, so the
		// thread just ends.
		if (!isCameraReachable() || !running) {
			showFailure(1);
		} else {

			// step 2: connect wifi network
			showProgressStep(iconIndex++);
			if (!connectSavedNetwork() || !running) {
				showFailure(2);
			} else {

				// step 3: waiting for reconnecting
				showProgressStep(iconIndex++);
				// Six waits of up to 100 polls at 100 ms each, about a minute in all. If none of
				// them sees the saved network, the loop still ends and setup goes on to the camera
				// step.
				for (int i = 0; i < 6; i++) {
					boolean reconnected = waitForWifiConnection();
					if (!running) {
						showFailure(3);
						return;
					}

					// break out of loop once connected
					if (reconnected) {
						break;
					}

					// draw progress every third attempt
					if (i % 3 == 2) {
						showProgressStep(iconIndex++);
					}
				}

				// step 4: connect to the camera
				for (;iconIndex <= 5;) {
					showProgressStep(iconIndex++);
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Up to five connect attempts of about 1 s each. After a miss the inner loop waits
				// 100 × 4 ms, cut short when running turns false, and then one icon is added.
				for (int i = 0; i < 5; i++) {
					// waiting for camera response
					if (waitForCameraResponse() || !running) {
						break;
					}
					// draw progress
					for (int j = 0; j < 100 && running; j++) {
						try {
							Thread.sleep(4);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					showProgressStep(iconIndex++);
				}
				// connected is checked again because the loop also ends after five misses; a miss
				// and a pause both lead to showFailure(4).
				if (!running || !connected) {
					showFailure(4);
					return;
				}

				// step 5: finish the progress
				for (;iconIndex <= 16;) {
					showProgressStep(iconIndex++);
					try {
						Thread.sleep(120);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				showSetupSuccess();
			}
		}
	}
	
	/**
	 * Maps steps 1 to 15 to their images; any other value, 16 included, keeps the circle16
	 * default. It is called from the worker thread, so the image change is posted to the UI
	 * thread.
	 */
	private void showProgressStep(final int step) {
		int iconId = R.drawable.img_circle16_p7_setup;
		switch(step) {
		case 1:
			iconId = R.drawable.img_circle01_p7_setup;
			break;
		case 2:
			iconId = R.drawable.img_circle02_p7_setup;
			break;
		case 3:
			iconId = R.drawable.img_circle03_p7_setup;
			break;
		case 4:
			iconId = R.drawable.img_circle04_p7_setup;
			break;
		case 5:
			iconId = R.drawable.img_circle05_p7_setup;
			break;
		case 6:
			iconId = R.drawable.img_circle06_p7_setup;
			break;
		case 7:
			iconId = R.drawable.img_circle07_p7_setup;
			break;
		case 8:
			iconId = R.drawable.img_circle08_p7_setup;
			break;
		case 9:
			iconId = R.drawable.img_circle09_p7_setup;
			break;
		case 10:
			iconId = R.drawable.img_circle10_p7_setup;
			break;
		case 11:
			iconId = R.drawable.img_circle11_p7_setup;
			break;
		case 12:
			iconId = R.drawable.img_circle12_p7_setup;
			break;
		case 13:
			iconId = R.drawable.img_circle13_p7_setup;
			break;
		case 14:
			iconId = R.drawable.img_circle14_p7_setup;
			break;
		case 15:
			iconId = R.drawable.img_circle15_p7_setup;
			break;
		}
		final int imageId = iconId;
		runOnUiThread(new Runnable() {
			public void run() {
				setupImage.setImageResource(imageId);
			}
		});
	}
	
	/**
	 * Passes the stored network name and password to ProvisioningCamera.configureWifi; its boolean
	 * decides whether step 1 succeeds.
	 */
	private boolean isCameraReachable() {
		return ProvisioningCamera.configureWifi(WebAccountHelper.getAccount(), WebAccountHelper.getPassword());
	}
	
	public void showFailure(final int errorCode) {
		if (!running) return; // left the screen: the thread just stops, and onResume starts it again
		runOnUiThread(new Runnable() {
			public void run() {
				Intent intent = new Intent();
				intent.setClass(SetupCameraActivity.this, SetupCameraFailActivity.class);
				intent.putExtra("errorCode", errorCode);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Looks for a saved Wi-Fi configuration whose SSID, with quotes removed, equals the stored
	 * account, so the phone must already have that network saved. enableNetwork with true disables
	 * the others so the phone joins this one, and a 1 s sleep follows. A null list or no match
	 * returns false.
	 */
	private boolean connectSavedNetwork() {
		WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> configs = wm.getConfiguredNetworks();
		if (configs == null) {
			return false;
		}
		for (int i = 0; i < configs.size(); i++) {
			WifiConfiguration wc = configs.get(i);
			String ssid = wc.SSID.replaceAll("\"", "");
			if (ssid.equals(WebAccountHelper.getAccount())) {
				wm.disconnect();
				wm.enableNetwork(wc.networkId, true);
				wm.reconnect();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Polls the current connection every 100 ms, up to 100 times, and succeeds as soon as its
	 * unquoted SSID equals the stored account; for example "\"HomeNet\"" matches HomeNet.
	 */
	private boolean waitForWifiConnection() {
		WifiManager wn = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		for (int i = 0; i < 100; i++) {
			if (!running) {
				return false;
			}
			WifiInfo info = wn.getConnectionInfo();
			if (info != null) {
				String ssid = info.getSSID();
				ssid = ssid.replaceAll("\"", "");
				if (ssid.equals(WebAccountHelper.getAccount())) {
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
	
	/**
	 * Starts a connect through cameraClient, with this activity as the DeviceCallback, then polls
	 * connected ten times at 100 ms. Each call starts a new connect.
	 */
	private boolean waitForCameraResponse() {
		cameraClient.connect(this);
		for (int i = 0; i < 10; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!running) {
				return false;
			}
			if (connected) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The back button is hidden and Next, which opens GuideStorageActivity, appears.
	 */
	public void showSetupSuccess() {
		runOnUiThread(new Runnable() {
			public void run() {
				nextButton.setVisibility(View.VISIBLE);
				backButton.setVisibility(View.INVISIBLE);
				destText.setText(R.string.sc_setup_success);
				waitText.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Signals the worker thread to stop. The thread is not interrupted, so it ends at its next
		// check of running.
		running = false;
	}
	
	/**
	 * The login and enroll callbacks are required by WebControllerListener but do nothing here;
	 * only the device callbacks change state.
	 */
	@Override
	public void onLoginSuccess() {
	}

	@Override
	public void onLoginError(ApiResult result) {
	}

	@Override
	public void onEnrollSuccess() {
	}

	@Override
	public void onEnrollError(ApiResult result) {
	}
	
	@Override
	public void onModelReceived(Device device) {
		connected = true;
	}

	@Override
	public void onConnected(Device device) {
		connected = true;
	}

	/**
	 * A failed connect is not recorded: waitForCameraResponse runs out its polls, and the next
	 * attempt calls connect again.
	 */
	@Override
	public void onConnectFailed(Device device, ErrorCode error) {
	}
}
