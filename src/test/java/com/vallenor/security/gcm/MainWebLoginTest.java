/*
 * Checks that ActivityMain, given web account credentials saved in shared preferences, logs in to
 * a StandInWebServices portal and passes each connected camera its binding state after a
 * reconnect. The portal binds one of two camera servers to the account, and each server records
 * what it was told in accountBound. The finally block empties the static camera list and stops all
 * three servers even when an assertion fails.
 */
package com.vallenor.security.gcm;

import static com.zenrelin.standin.Wait.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.p2p.standin.StandInCamera;
import com.zenrelin.WebAccountHelper;
import com.zenrelin.standin.StandInWebServices;
import com.zenrelin.standin.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The main screen logs in to the saved web account in the background and tells each connected sensor
// camera whether it is bound to that account.
@RunWith(RobolectricTestRunner.class)
public class MainWebLoginTest {
	@Test
	public void backgroundLoginAndBindingCheck() throws Exception {
		StandInWebServices web = StandInWebServices.start(0);
		final StandInCamera bound = StandInCamera.start("COAB-123456-EFGHI", "123456", "GMAPP3", 0, 0);
		final StandInCamera other = StandInCamera.start("COAB-654321-EFGHI", "123456", "GMAPP3", 0, 0);
		try {
			web.addAccount("ann@example.com", "pw1", false);
			web.bind(bound.uid, "ann@example.com", -1);
			System.setProperty("portal.url", web.base);
			// portal.url sends the app's web calls to the local server, and the devices list lets
			// the app reach both cameras.
			System.setProperty("pppp.devices", bound.devicesEntry() + ";" + other.devicesEntry());
			final Context ctx = RuntimeEnvironment.getApplication();
			// Logging out first drops any login held by the helper singleton, so the wait below
			// sees a login made by this screen.
			WebAccountHelper.getInstance(ctx).logout();
			ctx.getSharedPreferences("Preference", Context.MODE_PRIVATE).edit().putString("webaccount", "ann@example.com")
					.putString("webpassword", "pw1").commit();
			// Each camera is named by the six digits of its UID, e.g. "123456" for
			// COAB-123456-EFGHI.
			Wait.addCamera(bound.uid.substring(5, 11), bound.uid, "123456");
			Wait.addCamera(other.uid.substring(5, 11), other.uid, "123456");
			ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
			until(() -> WebAccountHelper.getInstance(ctx).isLoggedIn() && ActivityMain.cameras.size() == 2
					&& ActivityMain.cameras.get(0).isConnected() && ActivityMain.cameras.get(1).isConnected());
			// After the reconnect both servers are polled until each has received a binding
			// answer, accountBound no longer null; only the bound one gets true.
			main.get().findViewById(R.id.img_reconn).performClick();
			until(() -> bound.accountBound != null && other.accountBound != null);
			assertTrue(bound.accountBound);
			assertFalse(other.accountBound);
			main.pause().stop().destroy();
		} finally {
			ActivityMain.cameras.clear();
			bound.stop();
			other.stop();
			web.stop();
		}
	}
}
