/*
 * Drives ActivitySplash under Robolectric through its permission request and the handoff to the
 * main screen. Each test builds the splash, reads the permission request its shadow recorded,
 * answers it by calling onRequestPermissionsResult directly, and then checks which activity was
 * started next. One test recreates the splash to check that the main screen is started just once,
 * and another denies everything and follows the started settings-dialog activity to its dialog.
 */
package com.vallenor.security.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velvalia.liveview.ViewSplash;

import java.time.Duration;
import java.util.Arrays;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

import com.zenrelin.standin.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

// Job 1 (start): the manifest's launcher shows the splash with the version, asks for the permissions, then opens the
// main screen.
@RunWith(RobolectricTestRunner.class)
public class SplashTest
{
	@Test
	public void splashAsksPermissionsThenOpensMain() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(ActivitySplash.class.getName(), launch.getComponent().getClassName());
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, launch).setup().get();

		ViewSplash view = splash.findViewById(R.id.splash);
		// The version is read by reflection from the view's field named "version", so renaming
		// that field breaks this test.
		assertEquals("1.0", ReflectionHelpers.getField(view, "version"));

		ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
		// The result below must be sent back with this same request code, 100.
		assertEquals(100, asked.requestCode);
		assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)));

		// Granting in the shadow application makes later permission checks by the app agree with
		// the granted result that is passed in by hand.
		shadowOf(app).grantPermissions(asked.requestedPermissions);
		// The results array must be as long as the permissions array, one PERMISSION_GRANTED for
		// each entry.
		int[] granted = new int[asked.requestedPermissions.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		splash.onRequestPermissionsResult(100, asked.requestedPermissions, granted);
		// Advancing the main looper by one second runs any delayed task the splash posted, such as
		// its start of the main screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void turnedSplashOpensMainOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Wait.grantRequestedPermissions();
		// recreate() destroys the first instance and builds a second one, so a delayed start
		// posted by each instance could open the main screen twice.
		Robolectric.buildActivity(ActivitySplash.class).setup().recreate(); // turned while the splash shows
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

		// Reading the starts from the application shadow rather than from one activity catches a
		// start made by either instance.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
		// A second read that returns null proves that exactly one start happened.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void permanentlyDeniedOpensTheSettingsDialog() {
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
		int[] denied = new int[asked.requestedPermissions.length];
		Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		// No rationale to show after a denial: the user ticked "don't ask again".
		splash.onRequestPermissionsResult(100, asked.requestedPermissions, denied);

		// The settings dialog lives in its own activity, so the test builds that activity from the
		// started intent to make the dialog show.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(AppSettingsDialogHolderActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(AppSettingsDialogHolderActivity.class, next).setup();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(splash.getString(pub.devrel.easypermissions.R.string.title_settings_dialog),
				((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
	}
}
