/*
 * Walks the sensor Wi-Fi guide end to end against a StandInCamera and a setsta HTTP server, which
 * the app finds through system properties. start adds the camera as the last entry of the static
 * ActivityMain.cameras and saves two networks on the phone. guide opens the advanced settings and
 * steps screen by screen with next, switching the phone's current network with joined where the
 * flow moves between networks. Both tests end on SensorSetupActivity. With HomeNet the camera
 * receives the SSID and key; with Elsewhere the failure screen is started.
 */
package com.zenrelin;

import static com.zenrelin.standin.Wait.joined;
import static com.zenrelin.standin.Wait.started;
import static com.zenrelin.standin.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.p2p.standin.StandInCamera;
import com.sun.net.httpserver.HttpServer;
import com.vallenor.security.gcm.ActivityMain;
import com.vallenor.security.gcm.ActivityScSettingAdvanced;
import com.vallenor.security.gcm.CameraClient;
import com.vallenor.security.gcm.R;
import com.zenrelin.standin.StandInWebServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// From the sensor camera's advanced settings, the sensor guide (Google account -> home Wi-Fi -> sensor on -> sensor Wi-Fi -> password) and the
// sensor's setup; a network the sensor can't see ends on the failure screen.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SensorWifiSetupTest {
	static final String DID = "COAB-654321-EFGHI";
	StandInCamera cam;
	HttpServer setsta;
	WifiManager wifi;

	@Before
	public void start() throws Exception {
		cam = StandInCamera.start(DID, "123456", "GMAPP3", 0, 0);
		setsta = StandInWebServices.startSetsta(cam, 0);
		// All the properties are set before any screen is built, so the app's code sees this
		// camera and setsta server from the start.
		System.setProperty("pppp.devices", cam.devicesEntry());
		// Uses the port the setsta server actually bound, read back from its address.
		System.setProperty("setsta.url", "http://127.0.0.1:" + setsta.getAddress().getPort() + "/setsta");
		CameraClient camera = new CameraClient(RuntimeEnvironment.getApplication());
		camera.setDeviceName("Hall");
		camera.setDeviceUid(DID);
		camera.setAuthPassword("123456");
		// Added last, so its index is cameras.size() - 1, the P2PDev_index that guide passes to
		// the advanced settings.
		ActivityMain.cameras.add(camera);
		wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// Both SSIDs are saved networks, so the two tests differ only in the home network given to
		// the sensor.
		for (String ssid : new String[] { "HomeNet", "Elsewhere" }) {
			WifiConfiguration c = new WifiConfiguration();
			c.SSID = "\"" + ssid + "\"";
			wifi.addNetwork(c);
		}
	}

	@After
	public void stop() {
		// The camera list is static and outlives a test, so it is emptied here to keep the next
		// test's index right.
		ActivityMain.cameras.clear();
		setsta.stop(0);
		cam.stop();
	}

	/**
	 * Clicks button, waits for the activity a starts, checks its class, then builds that class
	 * from the same intent so its extras reach the next screen.
	 */
	static Activity next(Activity a, int button, Class<? extends Activity> expected) throws Exception {
		a.findViewById(button).performClick();
		Intent next = started(a);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	SensorSetupActivity guide(String home) throws Exception {
		// The phone must already be on home here; HomeWifiSelActivity is expected to prefill
		// editWifi with it, as asserted below.
		joined(home);
		// the sensor camera's advanced settings: "Wi-Fi setup"
		Activity hub = Robolectric.buildActivity(ActivityScSettingAdvanced.class,
				new Intent().putExtra("P2PDev_index", ActivityMain.cameras.size() - 1)).setup().get();
		// Picks the entry by list position, so a change in the list's order breaks this step.
		shadowOf((ListView) hub.findViewById(R.id.lvContent)).performItemClick(3);
		Intent next = started(hub);
		assertEquals(GuideGoogleActivity.class.getName(), next.getComponent().getClassName());
		// Opening the guide stores this camera's id in the shared web-account controller.
		assertEquals(DID, WebAccountHelper.getInstance(hub).getDeviceId());
		Activity a = Robolectric.buildActivity(GuideGoogleActivity.class, next).setup().get();
		// Skip passes over the Google account step.
		a = next(a, R.id.btnSkip, HomeWifiSelActivity.class);
		assertEquals(home, ((EditText) a.findViewById(R.id.editWifi)).getText().toString());
		a = next(a, R.id.btnNext, GuideOnActivity.class);
		a = next(a, R.id.btnNext, SensorWifiSelActivity.class);
		joined("ZenreLin-654321"); // the phone joins the sensor's access point
		a = next(a, R.id.btnNext, WifiSendActivity.class);
		((EditText) a.findViewById(R.id.editPassword)).setText("secret123");
		joined(home); // and is back on the home network once the sensor has the settings
		return (SensorSetupActivity) next(a, R.id.btnNext, SensorSetupActivity.class);
	}

	@Test
	public void sensorJoinsHomeWifi() throws Exception {
		final SensorSetupActivity setup = guide("HomeNet");
		// until keeps the looper's clock in step with real time while the setup thread talks to
		// the camera; Next turns visible once setup has succeeded.
		until(() -> setup.findViewById(R.id.btnNext).getVisibility() == View.VISIBLE);
		assertEquals("HomeNet", cam.wifiSsid);
		assertEquals("secret123", cam.wifiKey);
		next(setup, R.id.btnNext, GuideStorageActivity.class);
	}

	@Test
	public void sensorRefusesUnknownNetwork() throws Exception {
		SensorSetupActivity setup = guide("Elsewhere");
		// No wait on Next here; the failure screen is the next activity the setup screen starts.
		assertEquals(SensorSetupFailActivity.class.getName(), started(setup).getComponent().getClassName());
	}
}
