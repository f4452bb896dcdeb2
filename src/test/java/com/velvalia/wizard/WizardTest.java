/*
 * Drives the add-camera wizard under Robolectric. Each test puts scan results into the shadow
 * WifiManager, builds FragmentActivityWizard and clicks the add-camera tile, then follows one
 * branch. A scan holding only a neighbour network ends on the no-device page. A scan holding
 * HD-000777 gets that network saved and enabled. The LAN button opens the settings screen and
 * relays its result. click idles the main looper after every click so posted work has run before
 * the asserts.
 */
package com.velvalia.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.vallenor.security.gcm.ActivitySetting;
import com.vallenor.security.gcm.R;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowScanResult;

// Jobs of the add-camera wizard (the access-point path from the camera list: MainScreenTest); the phone's Wi-Fi is Robolectric's WifiManager.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WizardTest
{
	/**
	 * Device id put in the settings screen's result under dev_id1, only to give the wizard a
	 * result to pass on.
	 */
	private static final String UID = "HDXX-000777-WXYZA";
	private WifiManager wifi;
	private FragmentActivityWizard wizard;

	@Before
	public void setUp() {
		// The application's WifiManager; its Robolectric shadow holds the scan results and records
		// the networks the wizard adds and enables.
		wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
	}

	private void startWizard(String... ssids) {
		ArrayList<ScanResult> scan = new ArrayList<ScanResult>();
		// The BSSID ends in the list's current size, so the first result gets ...:00 and the
		// second ...:01; all results share WPA2-PSK, -50 dBm and 2412 MHz.
		for (String ssid : ssids)
			scan.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:0" + scan.size(), "[WPA2-PSK]", -50, 2412));
		// Set before the activity is built so the results are already there whenever the wizard
		// reads them.
		shadowOf(wifi).setScanResults(scan);
		wizard = Robolectric.buildActivity(FragmentActivityWizard.class).setup().get();
		// Every test starts from the add-camera tile, which is the access-point path.
		click(R.id.llAddIpCamera);
	}

	private void click(int id) {
		wizard.findViewById(id).performClick();
		// Runs the tasks the click posted, so their effects are in place for the next lookup or
		// assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void noCameraAccessPointShowsTheNonePage() {
		startWizard("Neighbour");
		click(R.id.tvSettingWizardPageAddDeviceTipsSearchWifiDirect);
		// Moves the main looper's clock 12 seconds ahead so timed work posted by the search runs,
		// after which the none page's title is expected in the view tree.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		assertNotNull(wizard.findViewById(R.id.tvSettingWizardPageFoundNoDeviceTitle));
	}

	@Test
	public void cameraAccessPointIsJoinedOnAPhoneWithNoSavedNetworks() {
		startWizard("HD-000777");
		click(R.id.tvSettingWizardPageAddDeviceTipsSearchWifiDirect);
		assertEquals("\"HD-000777\"", wifi.getConfiguredNetworks().get(0).SSID); // added as the phone's first network: id 0
		assertEquals(0, (int) shadowOf(wifi).getLastEnabledNetwork().first); // and enabled
	}

	@Test
	public void lanSearchOpensTheSettingsScreenAndPassesItsResultOn() {
		startWizard("HD-000777");
		click(R.id.btnSettingWizardPageAddDeviceTipsSearchLan);
		Intent opened = shadowOf(wizard).getNextStartedActivityForResult().intent;
		assertEquals(ActivitySetting.class.getName(), opened.getComponent().getClassName());
		// Returns RESULT_OK with dev_id1 to the wizard as though the settings screen had finished;
		// the wizard must then finish itself with RESULT_FIRST_USER.
		shadowOf(wizard).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra("dev_id1", UID));
		assertTrue(wizard.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(wizard).getResultCode());
	}
}
