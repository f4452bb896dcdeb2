package com.google.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.vallenor.security.gcm.ActivityMain;
import com.vallenor.security.gcm.ActivityPasscodeLock;
import com.vallenor.security.gcm.ActivityScLiveView;
import com.vallenor.security.gcm.ActivitySplash;
import com.vallenor.security.gcm.MainApplication;
import com.zenrelin.standin.Wait;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

// A push for a known camera shows a notification whose tap opens the app for that camera; a push for
// an unknown UID, or any push while event notification is off, is ignored.
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class PushNotificationTest {
	static final String DID = "COAB-123456-EFGHI";

	static void push(String text) {
		MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
		service.onMessageReceived(new RemoteMessage.Builder("app@push").addData("msg", text).addData("event_type", "1").build());
	}

	@After
	public void stopCameras() {
		for (com.velvalia.VelvaLia c : ActivityMain.cameras) c.stopConnect(true);
		ActivityMain.cameras.clear();
	}

	@Test
	public void knownCameraIsNotifiedUnknownIgnored() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		((MainApplication) ctx).setGcmNotificationOn(true);
		Wait.addCamera("Door", DID, "123456");
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		push("Motion at\n" + DID);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Motion at", n.extras.getString(Notification.EXTRA_TEXT));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ActivitySplash.class.getName(), tap.getComponent().getClassName());
		assertEquals(DID, tap.getStringExtra("Notif"));

		push("Motion at COZZ-999999-ZZZZZ");
		((MainApplication) ctx).setGcmNotificationOn(false); // event notification off (main screen's menu)
		push("Motion at " + DID);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}

	/** The main screen's intent that the splash starts for a notification's tap. */
	static Intent throughSplash(Intent tap) {
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, tap).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void tapOpensThatCamerasLiveViewWhetherOrNotTheAppIsOpen() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		Wait.grantRequestedPermissions();
		((MainApplication) app).setGcmNotificationOn(true);
		Wait.addCamera("Door", DID, "123456");
		Wait.addCamera("Gate", "COAB-654321-EFGHI", "123456");
		push("Motion at " + DID);
		push("Motion at COAB-654321-EFGHI");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent first = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		Intent second = shadowOf(shadowOf(nm).getAllNotifications().get(1).contentIntent).getSavedIntent();
		if (DID.equals(second.getStringExtra("Notif"))) { Intent t = first; first = second; second = t; } // in any order
		// the app not running: the splash starts the main screen, which opens the first camera
		ActivityController<ActivityMain> screen = Robolectric.buildActivity(ActivityMain.class, throughSplash(first)).setup();
		Intent live = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(ActivityScLiveView.class.getName(), live.getComponent().getClassName());
		assertEquals(0, live.getIntExtra("index", -1));
		// the main screen open (singleTask): the second camera's tap reaches it as a new intent
		Intent main = throughSplash(second);
		assertEquals("COAB-654321-EFGHI", main.getStringExtra("Notif"));
		screen.newIntent(main);
		live = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(ActivityScLiveView.class.getName(), live.getComponent().getClassName());
		assertEquals(1, live.getIntExtra("index", -1));
	}

	@Test
	public void tapWhileThePinIsAskedOpensNothing() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		Wait.grantRequestedPermissions();
		((MainApplication) app).setGcmNotificationOn(true);
		Wait.addCamera("Door", DID, "123456");
		ActivityController<ActivityMain> screen = Robolectric.buildActivity(ActivityMain.class).setup(); // the list loaded
		ActivityPasscodeLock.savePinCode(app, true, "1234"); // the PIN lock switched on, as its screen saves it
		screen.recreate(); // e.g. turned: the main screen comes back behind the PIN dialog
		android.app.Dialog lock = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(lock.isShowing());
		push("Motion at " + DID);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		screen.newIntent(throughSplash(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent()));
		assertNull(shadowOf(screen.get()).getNextStartedActivity());
		assertTrue(lock.isShowing());
	}
}
