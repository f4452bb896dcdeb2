package com.vallenor.security.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;
import com.velvalia.VelvaLia;
import com.zenrelin.standin.StandInWebServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Issue 9, job 3: registering for push with the instance-id token, mapping the cameras to it (event notification on)
// and unregistering the token (no camera left to notify about).
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PushRegistrationTest {
	Map<String, String> waitRequest(StandInWebServices web, int n) throws InterruptedException {
		for (int i = 0; i < 200 && web.pushRequests.size() < n; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return web.pushRequests.get(n - 1);
	}

	@Test
	public void registersTokenAndCameras() throws Exception {
		StandInWebServices web = StandInWebServices.start(0);
		System.setProperty("push.url", web.base + "/apns.php");
		try {
			Context ctx = RuntimeEnvironment.getApplication();
			final ServerUtilities push = ServerUtilities.initWithContext(ctx);
			push.registerGcm(ctx, "phone-1", new OnCompleteListener<InstanceIdResult>() {
				public void onComplete(Task<InstanceIdResult> task) {
					push.setToken(task.getResult().getToken());
				}
			});
			Map<String, String> reg = waitRequest(web, 1);
			assertEquals("reg_client", reg.get("cmd"));
			assertEquals("phone-1", reg.get("cuid"));
			assertEquals(ctx.getPackageName(), reg.get("appid"));
			String token = reg.get("token");
			assertTrue(web.pushClients.containsKey(token));

			VelvaLia cam = new VelvaLia(ctx);
			cam.setDeviceName("Door");
			cam.setDeviceUid("ABCD-123456-EFGHI");
			List<VelvaLia> cams = new ArrayList<VelvaLia>();
			cams.add(cam);
			assertTrue(push.registerMapping(cams));
			Map<String, String> mapping = waitRequest(web, 2);
			assertEquals("reg_mapping", mapping.get("cmd"));
			assertEquals("ABCD-123456-EFGHI", mapping.get("did"));
			assertEquals("Door", mapping.get("alias"));

			assertTrue(push.registerMapping(Collections.<VelvaLia>emptyList()));
			assertEquals("unreg_token", waitRequest(web, 3).get("cmd"));
			assertTrue(!web.pushClients.containsKey(token));
		} finally {
			web.stop();
		}
	}
}
