/*
 * Drives the camera settings screens under Robolectric against one StandInCamera server per test:
 * the basic form, the admin login that opens the advanced hub, the hub's rows and pickers, time
 * stamp and motion mask, arming, firmware upgrade, UID entry and the PIN lock. start() launches
 * the server with admin password admin1 and connects a CameraClient with user password 123456. It
 * places the client at index 0 of ActivityMain.cameras, which the screens open through the
 * P2PDev_index extra. Each test then reads the server's settings fields to see what the screens
 * sent. The static helpers idle the main looper after acting and are reused by SettingsRulesTest.
 */
package com.vallenor.security.gcm;

import static com.zenrelin.standin.Wait.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.standin.StandInCamera;
import com.p2p.standin.StandInFirmwareServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

// Camera settings jobs against the stand-in camera.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsTest
{
	/**
	 * UID most tests use; its six-digit middle gives the name "HD-000123" seen in the QR test.
	 */
	static final String UID = "ABCD-000123-EFGHI";
	/**
	 * Server started by start(), stopped in stop().
	 */
	StandInCamera cam;
	/**
	 * App-side client connected to cam, held at index 0 of the static list.
	 */
	CameraClient camera;

	/**
	 * Idles the main looper after the click, so the next step sees any dialog or activity it
	 * opened.
	 */
	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the latest dialog's field and presses its OK (right) button. */
	static void answerDialog(int field, String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		// A field id of 0 means only the OK button is pressed, as for confirm dialogs.
		if (field != 0)
			((EditText) d.findViewById(field)).setText(text);
		d.findViewById(R.id.rightButtonLayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sets the UID and password 123456, prepares the connect UID and parses the model before
	 * connecting, then polls until connected, so callers always get a live session.
	 */
	CameraClient connect(String uid, String model) throws Exception {
		CameraClient c = new CameraClient(RuntimeEnvironment.getApplication());
		c.setDeviceUid(uid);
		c.setAuthPassword("123456");
		c.updateConnectUid();
		c.deviceConfig.parseModel(model);
		c.startConnect(0);
		until(c::isConnected);
		return c;
	}

	/**
	 * pppp.devices is set to this server alone and initPppp is called before the client connects;
	 * the client then replaces whatever ActivityMain.cameras held.
	 */
	void start(String uid, String model) throws Exception {
		cam = StandInCamera.start(uid, "123456", model, 0, 0);
		cam.settings.adminPassword = "admin1";
		System.setProperty("pppp.devices", cam.devicesEntry());
		com.velvalia.VelvaLia.initPppp();
		camera = connect(uid, model);
		ActivityMain.cameras.clear();
		ActivityMain.cameras.add(camera);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stop() {
		// stopConnect(true) closes each listed session before the server goes away.
		for (com.velvalia.VelvaLia c : ActivityMain.cameras)
			c.stopConnect(true);
		ActivityMain.cameras.clear();
		if (cam != null)
			cam.stop();
	}

	/**
	 * Opens settings for camera 0 and waits for the email box to become enabled before the test
	 * touches the form.
	 */
	ActivitySetting openSettings() throws Exception {
		ActivitySetting s = Robolectric.buildActivity(ActivitySetting.class, new Intent().putExtra("P2PDev_index", 0)).setup().get();
		until(() -> ((CheckBox) s.findViewById(R.id.check_email)).isEnabled());
		return s;
	}

	@Test
	public void renamesChangesPasswordAndSwitchesAlerts() throws Exception {
		start(UID, "GMAPP3");
		ActivitySetting s = openSettings();
		((EditText) s.findViewById(R.id.cam_name)).setText("Porch");
		((EditText) s.findViewById(R.id.view_pwd)).setText("654321");
		((CheckBox) s.findViewById(R.id.check_email)).setChecked(true);
		((CheckBox) s.findViewById(R.id.check_event_notify)).setChecked(true);
		click(s, R.id.setting_tv_save);
		answerDialog(0, null);
		// The email and event-notify boxes arrive as onOff[0] and onOff[1] set to 1.
		until(() -> cam.settings.name.equals("Porch") && cam.onOff[0] == 1 && cam.onOff[1] == 1);
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		// The result asks the main screen to reconnect, and the client already holds the new
		// password.
		assertTrue(shadowOf(s).getResultIntent().getBooleanExtra("needReconnect", false));
		assertEquals("654321", camera.getAuthPassword());
	}

	/**
	 * Opens the admin password dialog from the advance button and submits pwd.
	 */
	static void adminLogin(ActivitySetting s, String pwd) {
		click(s, R.id.btn_advance);
		answerDialog(R.id.edtAdminPassword, pwd);
	}

	@Test
	public void adminLoginOpensTheHubOnlyWithTheRightPassword() throws Exception {
		start(UID, "GMAPP3");
		ActivitySetting s = openSettings();
		adminLogin(s, "wrong");
		until(() -> "Wrong admin password".equals(ShadowToast.getTextOfLatestToast()));
		adminLogin(s, "admin1");
		// One-element array so the polling lambda can store the started intent for the asserts
		// after it.
		Intent[] hub = new Intent[1];
		until(() -> (hub[0] = shadowOf(s).getNextStartedActivity()) != null);
		assertEquals(ActivitySettingAdvanced.class.getName(), hub[0].getComponent().getClassName());
		assertEquals(0, hub[0].getIntExtra("P2PDev_index", -1));

		// the hub's reboot result is passed on to the main screen with its countdown
		shadowOf(s).receiveResult(hub[0], 10, new Intent().putExtra("countdown", 60));
		// Result code 10 and its countdown from the hub are passed on unchanged as this screen's
		// result.
		assertEquals(10, shadowOf(s).getResultCode());
		assertEquals(60, shadowOf(s).getResultIntent().getIntExtra("countdown", 0));
	}

	@Test
	public void theDefaultAdminPasswordMustBeChangedFirst() throws Exception {
		start(UID, "GMAPP3");
		// With 123456 as admin password, login opens a change dialog with old, new and confirm
		// fields; the hub opens only after the change is sent.
		cam.settings.adminPassword = "123456"; // the default one
		ActivitySetting s = openSettings();
		adminLogin(s, "123456");
		until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.edtConfirmPassword) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edtOldPassword)).setText("123456");
		((EditText) d.findViewById(R.id.edtNewPassword)).setText("s3cret");
		answerDialog(R.id.edtConfirmPassword, "s3cret");
		Intent[] hub = new Intent[1];
		until(() -> (hub[0] = shadowOf(s).getNextStartedActivity()) != null);
		assertEquals("s3cret", cam.settings.adminPassword);
		assertEquals(ActivitySettingAdvanced.class.getName(), hub[0].getComponent().getClassName());
	}

	@Test
	public void adminLoginOfASensorCameraOpensItsHub() throws Exception {
		// A COAB UID with model SAPP-ES opens ActivityScSettingAdvanced instead of
		// ActivitySettingAdvanced.
		start("COAB-000123-EFGHI", "SAPP-ES");
		ActivitySetting s = Robolectric.buildActivity(ActivitySetting.class, new Intent().putExtra("P2PDev_index", 0)).setup().get();
		adminLogin(s, "admin1");
		Intent[] hub = new Intent[1];
		until(() -> (hub[0] = shadowOf(s).getNextStartedActivity()) != null);
		assertEquals(ActivityScSettingAdvanced.class.getName(), hub[0].getComponent().getClassName());
	}

	@Test
	public void adminLoginIsRefusedWhileAnotherSessionHoldsTheSettings() throws Exception {
		start(UID, "GMAPP3");
		// A second client for the same UID logs in as admin first and keeps its session until
		// finally.
		CameraClient other = connect(UID, "GMAPP3");
		try {
			other.loginAdmin("admin1".getBytes());
			ActivitySetting s = openSettings();
			adminLogin(s, "admin1");
			until(() -> "Advanced settings are in use by another user".equals(ShadowToast.getTextOfLatestToast()));
			org.junit.Assert.assertNull(shadowOf(s).getNextStartedActivity());
		} finally {
			other.stopConnect(true);
		}
	}

	/**
	 * Hands performItemClick a new view from the adapter, with the position also as row id, then
	 * idles so the click's work has run.
	 */
	static void clickRow(Activity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.lvContent);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Text of a row's info view, built from the adapter as in clickRow.
	 */
	static String row(Activity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.lvContent);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.info)).getText().toString();
	}

	/** Clicks a hub row, checks the picker opened with the current value and answers it. */
	Intent pick(ActivitySettingAdvanced hub, int position, Class<?> picker, int selected, Intent answer) {
		clickRow(hub, position);
		Intent opened = shadowOf(hub).getNextStartedActivity();
		assertEquals(picker.getName(), opened.getComponent().getClassName());
		// The time-zone picker gets its current value under index_TimeZone, every other picker
		// under SelectedItem.
		assertEquals(selected, opened.getIntExtra(picker == ActivityTimeZone.class ? "index_TimeZone" : "SelectedItem", -1));
		shadowOf(hub).receiveResult(opened, Activity.RESULT_OK, answer);
		return opened;
	}

	@Test
	public void hubShowsAndSendsEachSetting() throws Exception {
		start(UID, "GMAPP3");
		ActivitySettingAdvanced hub = Robolectric.buildActivity(ActivitySettingAdvanced.class, new Intent().putExtra("P2PDev_index", 0)).setup().get();
		// Rows fill in from the camera's replies, so the test waits until quality and time zone
		// show.
		until(() -> row(hub, 0).equals("Video quality: 1920x1080") && row(hub, 5).startsWith("Time zone: (GMT+08:00)"));
		// rows of GMAPP3: quality, brightness, flip, environment, detect, time zone, time stamp, motion mask, restart
		pick(hub, 0, ActivityFunctionItems.class, 0, new Intent().putExtra("IndexOfFunctionItems", 2));
		pick(hub, 2, ActivityFunctionItems.class, 0, new Intent().putExtra("IndexOfFunctionItems", 1));
		// Choice 2 for quality reaches the camera as 6 and choice 1 for flip as 3, so picker
		// indexes are mapped to camera codes.
		until(() -> cam.settings.video[0] == 6 && cam.settings.video[2] == 3);
		Intent detect = pick(hub, 4, ActivityDetectMode.class, 1, new Intent().putExtra("IndexOfFunctionItems", 3)
				.putExtra("para_sBarMotionDetectDay", 70).putExtra("para_sBarMotionDetectNight", 20));
		// The detect picker opens with the camera's current day level, 50.
		assertEquals(50, detect.getIntExtra("para_sBarMotionDetectDay", 0));
		pick(hub, 5, ActivityTimeZone.class, 29, new Intent().putExtra("index_TimeZone", 13).putExtra("daylight_saving", true));
		// Mode 3 and day level 70 arrive in detect[0] and detect[1]; time zone 13 with daylight
		// saving arrives as 13 and 1.
		until(() -> cam.settings.detect[0] == 3 && cam.settings.detect[1] == 70 && cam.settings.timeZone[0] == 13 && cam.settings.timeZone[1] == 1);
		assertEquals("Time zone: (GMT+00:00) Europe/London", row(hub, 5));

		clickRow(hub, 8); // restart: result 10 with the countdown, the camera drops the session
		answerDialog(0, null);
		// Restart ends the hub with code 10 and REBOOT_SECONDS, the pair ActivitySetting passes on
		// to the main screen.
		assertEquals(10, shadowOf(hub).getResultCode());
		assertEquals(ActivitySettingAdvanced.REBOOT_SECONDS, shadowOf(hub).getResultIntent().getIntExtra("countdown", 0));
		until(() -> cam.settings.restarts == 1);
	}

	@Test
	public void videoQualityPickerFromTheHubOfAModelWithoutDetectMode() throws Exception {
		start(UID, "WAPP");
		ActivitySetting s = openSettings();
		// The advance row is shown for a WAPP camera too.
		assertEquals(android.view.View.VISIBLE, s.findViewById(R.id.linoutAdvance).getVisibility());
		adminLogin(s, "admin1");
		Intent[] toHub = new Intent[1];
		until(() -> (toHub[0] = shadowOf(s).getNextStartedActivity()) != null);
		ActivitySettingAdvanced hub = Robolectric.buildActivity(ActivitySettingAdvanced.class, toHub[0]).setup().get();
		until(() -> row(hub, 0).equals("Video quality: High"));
		for (int pick : new int[] { 1, 0 }) { // one name per code: Medium sets 4, High 2
			clickRow(hub, 0);
			Intent opened = shadowOf(hub).getNextStartedActivity();
			// A real picker is started from the hub's intent, and its result intent is handed back
			// to the hub.
			ActivityVideoQuality picker = Robolectric.buildActivity(ActivityVideoQuality.class, opened).setup().get();
			clickRow(picker, pick);
			shadowOf(hub).receiveResult(opened, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
			// The loop variable is effectively final, so the lambda can use it to pick the
			// expected code and text.
			until(() -> cam.settings.video[0] == (pick == 1 ? 4 : 2) && row(hub, 0).equals(pick == 1 ? "Video quality: Medium" : "Video quality: High"));
		}
	}

	@Test
	public void hubReadsTheSirenSettingsBack() throws Exception {
		start(UID, "WAPP-ESR");
		cam.settings.sirenLevel = 3; // set at an earlier visit
		cam.settings.sirenTime = 2;
		ActivitySettingAdvanced hub = Robolectric.buildActivity(ActivitySettingAdvanced.class, new Intent().putExtra("P2PDev_index", 0)).setup().get();
		int n = ((ListView) hub.findViewById(R.id.lvContent)).getCount(); // ..., siren volume, siren duration, restart
		// Siren level 3 shows as High and time 2 as 90 seconds; rows are counted from the end
		// because the siren rows sit just before restart.
		until(() -> row(hub, n - 3).endsWith(": High") && row(hub, n - 2).endsWith(": 90 seconds"));
	}

	@Test
	public void timeStampAndMotionMaskScreensReadAndWriteTheCamera() throws Exception {
		start(UID, "GMAPP3");
		camera.mediaPaused = true; // no preview picture needed
		ActivityTimeStamp ts = Robolectric.buildActivity(ActivityTimeStamp.class, new Intent().putExtra("P2PDev_index", 0)).setup().get();
		until(() -> ((TextView) ts.findViewById(R.id.TimeStampTextView)).getText().length() > 0);
		click(ts, R.id.TimeStampButton2); // colour code 6
		click(ts, R.id.TimeStampBtnSubmit);
		until(() -> cam.settings.osd[2] == 6);
		assertEquals(3, cam.settings.osd[1]); // position kept: top left

		// A non-zero starting mask; bit 4 is clear in the expected value, so the button replaces
		// the mask instead of adding to it.
		cam.settings.mask = 0x10;
		ActivityMotionMask mm = Robolectric.buildActivity(ActivityMotionMask.class, new Intent().putExtra("P2PDev_index", 0)).setup().get();
		until(() -> ((android.widget.GridView) mm.findViewById(R.id.motionMaskGradView)).getCount() == 25);
		click(mm, R.id.motionMaskButton3);
		click(mm, R.id.motionMaskBtnSubmit);
		// 25 bits, one per grid cell, in five groups of 00111: three set cells in each group.
		until(() -> cam.settings.mask == Integer.parseInt("0011100111001110011100111", 2));
	}

	@Test
	public void armsWithTheAdminPassword() throws Exception {
		start(UID, "WAPP-ESR");
		ActivitySetting s = openSettings();
		// The arm row for this model shows only after the settings screen has loaded, hence the
		// wait.
		until(() -> s.findViewById(R.id.settingTableRowDisarm).getVisibility() == android.view.View.VISIBLE);
		click(s, R.id.imageViewArm);
		answerDialog(R.id.edtAdminPassword, "wrong");
		until(() -> "Wrong admin password".equals(ShadowToast.getTextOfLatestToast()));
		click(s, R.id.imageViewArm);
		answerDialog(R.id.edtAdminPassword, "admin1");
		// Only admin1 arms: the server's armed flag and the client's arm status 1 follow the
		// second attempt.
		until(() -> cam.settings.armed && camera.getArmStatus() == 1);
	}

	@Test
	public void upgradesASensorCameraFromTheFirmwareServer() throws Exception {
		StandInFirmwareServer fw = StandInFirmwareServer.start(641, 0);
		// setProperty returns the previous value, kept so finally restores it, or clears the
		// property if there was none.
		String closed = System.setProperty("firmware.url", fw.url());
		try {
			start("COAB-000123-EFGHI", "SAPP-ES");
			until(() -> camera.deviceModel.length() > 0); // DEVINFO read: firmware 0640
			ActivityScSettingAdvanced hub = Robolectric.buildActivity(ActivityScSettingAdvanced.class, new Intent().putExtra("P2PDev_index", 0)).setup().get();
			ListView list = (ListView) hub.findViewById(R.id.lvContent);
			// Row 1 of the sensor hub starts the upgrade; the click passes no view.
			list.performItemClick(null, 1, 1);
			assertEquals(hub.getString(R.string.startUpgradeFW), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_tip)).getText().toString());
			until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.rightButtonLayout) != null);
			answerDialog(0, null); // "a newer firmware is available"
			// The server's firmware reads "0641" once the upload has gone through.
			until(() -> cam.firmware.equals("0641"));
			until(() -> ShadowDialog.getLatestDialog() instanceof FirmwareUploadDialog);
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_OK).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The hub ends with result 10, the code used for a reboot elsewhere in these tests.
			assertEquals(10, shadowOf(hub).getResultCode());
		} finally {
			fw.stop();
			if (closed == null)
				System.clearProperty("firmware.url");
			else
				System.setProperty("firmware.url", closed);
		}
	}

	@Test
	public void picksTheUidFromTheLanOrAQrCodeAndShowsItsQrCode() throws Exception {
		start(UID, "GMAPP3");
		// Emptied so the settings screen below opens as a new-camera form instead of camera 0.
		ActivityMain.cameras.clear();
		// The LAN search is sent to this server's search port; with the second server running, two
		// cameras are listed.
		System.setProperty("searchdid.target", "127.0.0.1:" + cam.getSearchPort());
		StandInCamera other = StandInCamera.start("ABCD-000456-EFGHI", "123456", "GMAPP3", 0, 0);
		ActivitySetting s = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		click(s, R.id.setting_tv_search); // LAN search: pick the second of the cameras found
		// The second server is stopped right after the search; the dialog's list already holds
		// both results.
		other.stop();
		ListView found = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstSearchResult);
		assertEquals(2, found.getCount());
		found.performItemClick(null, 1, 1);
		assertEquals("ABCD-000456-EFGHI", ((EditText) s.findViewById(R.id.dev_id1)).getText().toString());
		((EditText) s.findViewById(R.id.dev_id1)).setText("");
		((EditText) s.findViewById(R.id.cam_name)).setText("");
		click(s, R.id.settingBarcode); // QR scan: the scanner app's result
		// Here the started intent carries the scanner app's SCAN action and is answered with a
		// SCAN_RESULT extra.
		Intent scan = shadowOf(s).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(s).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", UID));
		assertEquals(UID, ((EditText) s.findViewById(R.id.dev_id1)).getText().toString());
		assertEquals("HD-000123", ((EditText) s.findViewById(R.id.cam_name)).getText().toString());
		ActivityMain.cameras.add(camera); // the camera's own UID is shown as a QR code on its settings screen
		ActivitySetting edit = Robolectric.buildActivity(ActivitySetting.class, new Intent().putExtra("P2PDev_index", 0)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Editing camera 0 shows its UID as a bitmap in the barcode view.
		assertNotNull(((ImageView) edit.findViewById(R.id.settingBarcode)).getDrawable());
		assertTrue(((ImageView) edit.findViewById(R.id.settingBarcode)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
	}

	/**
	 * Appends one digit at a time, as typing would, then lets 300 ms of looper time pass so the
	 * delayed PIN check runs.
	 */
	static void typePin(ActivityPasscodeLock lock, String pin) {
		EditText hidden = (EditText) lock.findViewById(R.id.passlock_editTextHide);
		for (char ch : pin.toCharArray())
			hidden.append(String.valueOf(ch));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	@Test
	public void setsChangesAndClearsThePinLock() throws Exception {
		// Starts with no PIN stored.
		ActivityMain.pinCode = "";
		ActivityPasscodeLock lock = Robolectric.buildActivity(ActivityPasscodeLock.class).setup().get();
		typePin(lock, "1234");
		((CheckBox) lock.findViewById(R.id.passlock_chk)).setChecked(true);
		// One entry is not enough: the PIN is stored only after it is typed a second time.
		assertEquals("", ActivityMain.pinCode);
		typePin(lock, "1234");
		// Stored as "1" plus the PIN while the lock is on.
		assertEquals("11234", ActivityMain.pinCode);
		assertTrue(lock.isFinishing());

		lock = Robolectric.buildActivity(ActivityPasscodeLock.class).setup().get(); // change: the old PIN first
		// With a PIN set the lock asks for the old one first; a wrong one shows a dialog.
		typePin(lock, "9999");
		assertEquals("Wrong PIN", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
		typePin(lock, "1234");
		// After the right old PIN, the new one typed twice replaces it.
		typePin(lock, "5678");
		typePin(lock, "5678");
		assertEquals("15678", ActivityMain.pinCode);

		lock = Robolectric.buildActivity(ActivityPasscodeLock.class).setup().get(); // clear: the lock switched off
		((CheckBox) lock.findViewById(R.id.passlock_chk)).setChecked(false);
		// Switching the lock off keeps the digits behind a leading 0.
		assertEquals("05678", ActivityMain.pinCode);
	}
}
