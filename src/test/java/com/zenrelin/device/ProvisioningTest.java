package com.zenrelin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.p2p.standin.StandInCamera;
import com.sun.net.httpserver.HttpServer;
import com.zenrelin.standin.StandInWebServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The camera's provisioning POST (/setsta) and the body the camera reads the home Wi-Fi from.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProvisioningTest {
	@Test
	public void setstaBodyCarriesWifiAndPasswordErrorCounts() throws Exception {
		StandInCamera cam = StandInCamera.start("ABCD-123456-EFGHI", "123456", "GMAPP3", 0, 0);
		HttpServer setsta = StandInWebServices.startSetsta(cam, 0);
		System.setProperty("setsta.url", "http://127.0.0.1:" + setsta.getAddress().getPort() + "/setsta");
		try {
			// a short password gets "PASSWORD ERROR" back, which configureWifi counts as delivered
			assertTrue(ProvisioningCamera.configureWifi("HomeNet", "pw 1"));
			assertEquals("HomeNet", cam.wifiSsid);
			assertEquals("pw 1", cam.wifiKey);
		} finally {
			setsta.stop(0);
			cam.stop();
		}
	}
}
