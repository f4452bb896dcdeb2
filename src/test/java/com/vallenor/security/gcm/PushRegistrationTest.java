/*
 * Checks push registration from ActivityMain against a StandInWebServices server. Starting the
 * screen with one saved camera sends a reg_client request with the app id and a token, then a
 * reg_mapping request tying the camera's UID and name to it. A later registerMapping call with an
 * empty list removes that token from the server's clients. Requests are read from pushRequests in
 * arrival order.
 */
package com.vallenor.security.gcm;

import static com.zenrelin.standin.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velvalia.VelvaLia;
import com.zenrelin.standin.StandInWebServices;
import com.zenrelin.standin.Wait;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The main screen registers the instance-id token for push and maps its cameras to it; with no camera
// left the token is unregistered.
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
	@Test
	public void mainScreenRegistersTokenAndCameras() throws Exception {
		final StandInWebServices web = StandInWebServices.start(0);
		// Points the app's push calls at the apns.php path of the local server.
		System.setProperty("push.url", web.base + "/apns.php");
		try {
			Context ctx = RuntimeEnvironment.getApplication();
			// No camera server is started; the mapping needs only the saved UID and name.
			Wait.addCamera("Door", "COAB-123456-EFGHI", "123456");
			ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
			// The two requests are read by position, so the client registration must arrive before
			// the mapping.
			until(() -> web.pushRequests.size() >= 2);
			Map<String, String> reg = web.pushRequests.get(0), mapping = web.pushRequests.get(1);
			assertEquals("reg_client", reg.get("cmd"));
			assertEquals(ctx.getPackageName(), reg.get("appid"));
			String token = reg.get("token");
			assertTrue(web.pushClients.containsKey(token));
			assertEquals("reg_mapping", mapping.get("cmd"));
			assertEquals("COAB-123456-EFGHI", mapping.get("did"));
			assertEquals("Door", mapping.get("alias"));
			main.pause().stop().destroy();

			// With no cameras registerMapping unregisters the token; it returns true, and the wait
			// covers the server dropping that client.
			assertTrue(ServerUtilities.initWithContext(ctx).registerMapping(Collections.<VelvaLia>emptyList()));
			until(() -> !web.pushClients.containsKey(token));
			assertFalse(web.pushClients.containsKey(token));
		} finally {
			ActivityMain.cameras.clear();
			web.stop();
		}
	}
}
