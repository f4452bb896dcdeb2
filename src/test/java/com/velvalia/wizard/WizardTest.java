package com.velvalia.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import com.p2p.standin.StandInCamera;
import com.vallenor.security.gcm.ActivitySetting;
import com.vallenor.security.gcm.R;
import com.zenrelin.standin.Wait;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

// Jobs of the add-camera wizard against the stand-in camera; the phone's Wi-Fi is Robolectric's WifiManager.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WizardTest
{
	private static final String UID = "HDXX-000777-WXYZA";
	private StandInCamera cam;
	private WifiManager wifi;
	private FragmentActivityWizard wizard;

	@Before
	public void setUp() throws Exception {
		cam = StandInCamera.start(UID, "123456", "GMAPP3", 0, 0);
		System.setProperty("pppp.devices", cam.devicesEntry());
		System.setProperty("searchdid.target", "127.0.0.1:" + cam.getSearchPort());
		wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
	}

	@After
	public void tearDown() {
		cam.stop();
	}

	private void startWizard(String... ssids) {
		ArrayList<ScanResult> scan = new ArrayList<ScanResult>();
		for (String ssid : ssids)
			scan.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:0" + scan.size(), "[WPA2-PSK]", -50, 2412));
		shadowOf(wifi).setScanResults(scan);
		wizard = Robolectric.buildActivity(FragmentActivityWizard.class).setup().get();
		click(R.id.llAddIpCamera);
	}

	private void click(int id) {
		wizard.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void fillAndConfirm(int[] ids, String... texts) {
		Dialog d = ShadowDialog.getLatestDialog();
		for (int i = 0; i < ids.length; i++)
			((EditText) d.findViewById(ids[i])).setText(texts[i]);
		d.findViewById(R.id.rightButtonLayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addsTheCameraFoundOnItsAccessPoint() throws Exception {
		startWizard("HD-000777", "Neighbour");
		click(R.id.tvSettingWizardPageAddDeviceTipsSearchWifiDirect);
		// the phone joins the camera's access point
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("\"HD-000777\"");
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.2"));
		shadowOf(wifi).setConnectionInfo(info);
		NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		wizard.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, net));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Wait.until(() -> wizard.findViewById(R.id.tvSettingWizardPageFoundDeviceName) != null);

		fillAndConfirm(new int[] { R.id.edtNewPassword, R.id.edtConfirmPassword }, "secret77", "secret77");
		fillAndConfirm(new int[] { R.id.edtWiFiPassword }, "homepass1");
		click(R.id.tvSettingWizardPageFoundDeviceTipsToLive);
		Wait.until(wizard::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
		Intent result = shadowOf(wizard).getResultIntent();
		assertEquals(UID, result.getStringExtra("dev_id1"));
		assertEquals("secret77", result.getStringExtra("view_pwd"));
		assertEquals("secret77", cam.password);
		assertEquals(Arrays.asList("HomeNet", "homepass1"), Arrays.asList(cam.wifiSsid, cam.wifiKey));
	}

	@Test
	public void noCameraAccessPointShowsTheNonePage() {
		startWizard("Neighbour");
		click(R.id.tvSettingWizardPageAddDeviceTipsSearchWifiDirect);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		assertNotNull(wizard.findViewById(R.id.tvSettingWizardPageFoundNoDeviceTitle));
	}

	@Test
	public void lanSearchOpensTheSettingsScreenAndPassesItsResultOn() {
		startWizard("HD-000777");
		click(R.id.btnSettingWizardPageAddDeviceTipsSearchLan);
		Intent opened = shadowOf(wizard).getNextStartedActivityForResult().intent;
		assertEquals(ActivitySetting.class.getName(), opened.getComponent().getClassName());
		shadowOf(wizard).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra("dev_id1", UID));
		assertTrue(wizard.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(wizard).getResultCode());
	}
}
