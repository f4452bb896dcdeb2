/*
 * Runs the new-camera Wi-Fi guide and the cloud-storage guide against a StandInCamera, its setsta
 * server and StandInWebServices, all found through system properties set in start. homeWifi walks
 * the first guide screen and network selection while the phone is on the camera's access point,
 * switches the phone to the chosen SSID, and returns the setup screen's controller so a test can
 * pause and resume it. Tests then wait for one outcome: Next shown, the failure screen with
 * errorCode, or storage pages whose form posts decide the binding and its drive flag.
 */
package com.zenrelin.wizard;

import static com.zenrelin.standin.Wait.joined;
import static com.zenrelin.standin.Wait.started;
import static com.zenrelin.standin.Wait.until;
import static com.zenrelin.standin.Wait.http;
import static com.zenrelin.standin.Wait.link;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.p2p.standin.StandInCamera;
import com.sun.net.httpserver.HttpServer;
import com.vallenor.security.gcm.ActivityMain;
import com.vallenor.security.gcm.R;
import com.zenrelin.GuideStorageActivity;
import com.zenrelin.OmguardWebController;
import com.zenrelin.WebAccountHelper;
import com.zenrelin.standin.StandInWebServices;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

// A new camera's Wi-Fi (camera AP -> home Wi-Fi -> POST /setsta -> rejoin -> P2P connect), then cloud
// storage; a camera that can't see the network refuses and the failure screen shows.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CameraSetupTest {
	static final String DID = "COAB-123456-EFGHI";
	StandInCamera cam;
	HttpServer setsta;
	StandInWebServices web;
	WifiManager wifi;

	@Before
	public void start() throws Exception {
		cam = StandInCamera.start(DID, "123456", "GMAPP3", 0, 0);
		setsta = StandInWebServices.startSetsta(cam, 0);
		web = StandInWebServices.start(0);
		web.addAccount("ann@example.com", "pw1", false);
		// Set before any activity is built so the app's P2P, provisioning and cloud code reach the
		// local servers.
		System.setProperty("pppp.devices", cam.devicesEntry());
		System.setProperty("setsta.url", "http://127.0.0.1:" + setsta.getAddress().getPort() + "/setsta");
		System.setProperty("cloud.url", web.base);
		System.setProperty("cloudservice.url", web.base);
		System.setProperty("portal.url", web.base);
		// The controller's name, id and code describe the camera being added; the storage pages
		// use this DID.
		OmguardWebController ctrl = WebAccountHelper.getInstance(RuntimeEnvironment.getApplication());
		ctrl.setDeviceName("Door");
		ctrl.setDeviceId(DID);
		ctrl.setDeviceCode("123456");
		wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"HomeNet\"";
		// HomeNet is the only saved network; cameraRefusesUnknownNetwork uses Elsewhere, which the
		// camera refuses.
		wifi.addNetwork(home);
		joined("ZenreLin-123456"); // the phone is on the camera's access point
	}

	@After
	public void stop() {
		setsta.stop(0);
		web.stop();
		cam.stop();
	}

	ActivityController<SetupCameraActivity> homeWifi(String ssid, String password) throws Exception {
		Activity first = Robolectric.buildActivity(FirstGuideOnActivity.class).setup().get();
		// Next on the first guide screen leads to network selection.
		first.findViewById(R.id.btnNext).performClick();
		Intent next = started(first);
		assertEquals(SelectWifiNetworkActivity.class.getName(), next.getComponent().getClassName());
		Activity select = Robolectric.buildActivity(SelectWifiNetworkActivity.class, next).setup().get();
		shadowOf(wifi).setStartScanSucceeds(false); // the first search is refused: its wait dialog closes, search again
		select.findViewById(R.id.btnSearchWifi).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(wifi).setStartScanSucceeds(true);
		select.findViewById(R.id.btnSearchWifi).performClick();
		((EditText) select.findViewById(R.id.editNetwork)).setText(ssid);
		((EditText) select.findViewById(R.id.editPassword)).setText(password);
		select.findViewById(R.id.btnNext).performClick();
		next = started(select);
		assertEquals(SetupCameraActivity.class.getName(), next.getComponent().getClassName());
		joined(ssid); // the phone rejoins the home network
		// Returns the controller rather than the activity so a test can pause and resume it.
		return Robolectric.buildActivity(SetupCameraActivity.class, next).setup();
	}

	@Test
	public void setsUpWifiThenCloudStorage() throws Exception {
		final SetupCameraActivity setup = homeWifi("HomeNet", "secret123").get();
		// Next turns visible once the setup steps have finished; until keeps the looper clock up
		// with real time meanwhile.
		until(() -> setup.findViewById(R.id.btnNext).getVisibility() == View.VISIBLE);
		assertEquals("HomeNet", cam.wifiSsid);
		assertEquals("secret123", cam.wifiKey);
		setup.findViewById(R.id.btnNext).performClick();
		Intent next = started(setup);
		assertEquals(GuideStorageActivity.class.getName(), next.getComponent().getClassName());

		int cameras = ActivityMain.cameras.size();
		Activity storage = Robolectric.buildActivity(GuideStorageActivity.class, next).setup().get();
		// Yes adds the camera to ActivityMain.cameras, one more than before, and opens the cloud
		// storage page.
		storage.findViewById(R.id.btnYes).performClick();
		assertEquals(cameras + 1, ActivityMain.cameras.size());
		next = started(storage);
		Bundle extras = next.getExtras();
		// The login page is built from the configured web base, with did=DID first in the query.
		assertTrue(extras.getString("loadUrl").startsWith(web.base + "/portal/LoginNew.aspx?did=" + DID));
		CloudStorageWeb page = Robolectric.buildActivity(CloudStorageWeb.class, next).setup().get();
		// Posting the sign-in form binds DID with drive set; the reply's link takes the app to the
		// completion screen and saves the account.
		String done = http(extras.getString("loadUrl"), "mail=ann@example.com&password=pw1");
		assertTrue(web.bindings.get(DID).drive);
		WebView view = (WebView) page.findViewById(R.id.webview);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link(done));
		assertEquals(CloudSetupCompleteActivity.class.getName(), started(page).getComponent().getClassName());
		assertEquals("ann@example.com", WebAccountHelper.getSavedAccount(page));
	}

	@Test
	public void leavingDuringSetupOpensNoFailureScreenAndComingBackFinishesIt() throws Exception {
		ActivityController<SetupCameraActivity> setup = homeWifi("HomeNet", "secret123");
		setup.pause(); // the user leaves while the setup thread runs
		// Polls until no thread's stack still shows runSetupSteps, that is, until the setup thread
		// has ended while paused.
		until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> Arrays.toString(t.getStackTrace()).contains("runSetupSteps")));
		shadowOf(Looper.getMainLooper()).idle();
		// While paused, the steps ending starts neither the failure nor the next screen.
		assertNull(shadowOf(setup.get()).getNextStartedActivity()); // it just stopped
		// Resuming leads to Next being shown, as in an uninterrupted setup.
		setup.resume();
		until(() -> setup.get().findViewById(R.id.btnNext).getVisibility() == View.VISIBLE);
	}

	@Test
	public void setsUpCloudStorageLater() throws Exception {
		// Built without an intent; the DID set on the controller in start is still there.
		Activity storage = Robolectric.buildActivity(GuideStorageActivity.class).setup().get();
		storage.findViewById(R.id.btnYes).performClick();
		Intent next = started(storage);
		CloudStorageWeb page = Robolectric.buildActivity(CloudStorageWeb.class, next).setup().get();
		// later=1 posts the page's later form; its link leads to the main screen with the account
		// saved and drive left false.
		String later = http(next.getExtras().getString("loadUrl") + "&later=1", "mail=ann@example.com&password=pw1"); // the page's "Set up later" form
		WebView view = (WebView) page.findViewById(R.id.webview);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link(later));
		assertEquals(ActivityMain.class.getName(), started(page).getComponent().getClassName());
		assertEquals("ann@example.com", WebAccountHelper.getSavedAccount(page));
		assertFalse(web.bindings.get(DID).drive);
	}

	@Test
	public void cameraRefusesUnknownNetwork() throws Exception {
		SetupCameraActivity setup = homeWifi("Elsewhere", "secret123").get();
		Intent next = started(setup);
		assertEquals(SetupCameraFailActivity.class.getName(), next.getComponent().getClassName());
		// The failure screen gets errorCode 1; the 0 default would only show if the extra were
		// missing.
		assertEquals(1, next.getIntExtra("errorCode", 0));
	}
}
