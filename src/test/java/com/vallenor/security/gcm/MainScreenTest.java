/*
 * Drives ActivityMain and ActivitySetting under Robolectric against StandInCamera servers. It
 * covers the camera list and its status text, adding a camera by typed UID, QR scan or the wizard,
 * editing, reordering, deleting and reconnecting, the default-password and PIN prompts, and exit.
 * camera() starts each server and keeps the pppp.devices property listing every server started so
 * far. Wait.addCamera seeds the camera database before startMain builds the activity. Results are
 * read from the list rows on screen, from CameraDb through rows(), and from the static
 * ActivityMain.cameras list. tearDown finishes any live activity, empties that static list and
 * stops every server.
 */
package com.vallenor.security.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.DragEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.p2p.standin.StandInCamera;
import com.velvalia.VelvaLia;
import com.velvalia.wizard.FragmentActivityWizard;
import com.zenrelin.standin.Wait;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// Jobs of the main screen (camera list) from the app's start, against stand-in cameras on this machine.
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	/**
	 * Every server started by camera(), in start order; camera() rebuilds the devices property
	 * from it and tearDown stops each one.
	 */
	private final List<StandInCamera> cams = new ArrayList<StandInCamera>();
	/**
	 * Controller of the activity built by startMain, kept so tests and tearDown can drive its
	 * pause, stop and destroy.
	 */
	private ActivityController<ActivityMain> main;

	/**
	 * Starts a server for the UID and password with model "GMAPP3", then rewrites pppp.devices as
	 * every started server's devicesEntry, each followed by ';'. Rebuilding the whole list makes a
	 * second call add to it instead of replacing the first, e.g. two calls give "entryA;entryB;".
	 */
	private StandInCamera camera(String uid, String password) throws Exception {
		StandInCamera cam = StandInCamera.start(uid, password, "GMAPP3", 0, 0);
		cams.add(cam);
		StringBuilder devices = new StringBuilder();
		for (StandInCamera c : cams)
			devices.append(c.devicesEntry()).append(';');
		System.setProperty("pppp.devices", devices.toString());
		return cam;
	}

	/**
	 * Reads one column of every camera row from CameraDb in cursor order. cam_name is read from
	 * column index 1; any other column is found by name and passed through CameraDb.decodeDevId,
	 * so UIDs and passwords come back as plain text, e.g. rows("view_pwd") giving "pw1".
	 */
	private static List<String> rows(String column) {
		CameraDb db = new CameraDb(RuntimeEnvironment.getApplication());
		Cursor c = db.queryCameras();
		List<String> values = new ArrayList<String>();
		while (c.moveToNext())
			values.add(column.equals("cam_name") ? c.getString(1) : CameraDb.decodeDevId(c.getString(c.getColumnIndex(column))));
		// Cursor and helper are closed on each call because Wait.until conditions call this method
		// again and again while polling.
		c.close();
		db.close();
		return values;
	}

	/**
	 * setup() takes the activity through create, start and resume; the controller is stored in
	 * main for the later lifecycle calls.
	 */
	private ActivityMain startMain() {
		main = Robolectric.buildActivity(ActivityMain.class).setup();
		return main.get();
	}

	private static View row(Activity a, int i) {
		return ((ListView) a.findViewById(R.id.lst_cams)).getChildAt(i);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Looks the id up in the dialog shown last, so it has to be called after the click that opens
	 * that dialog.
	 */
	private static View dialogView(int id) {
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	@After
	public void tearDown() {
		// Skips the lifecycle calls when no activity was built or the test already destroyed it.
		if (main != null && !main.get().isDestroyed())
			main.pause().stop().destroy();
		// ActivityMain.cameras is static, so without this the next test would start with this
		// test's camera objects.
		ActivityMain.cameras.clear();
		for (StandInCamera c : cams)
			c.stop();
	}

	@Test
	public void listFromCameraDbOrEmptyScreen() throws Exception {
		// With no saved cameras the screen shows the add-device image and has no camera list view.
		ActivityMain empty = startMain();
		assertNotNull(empty.findViewById(R.id.img_add_device));
		assertNull(empty.findViewById(R.id.lst_cams));
		// Destroys this first instance so the second startMain builds a new activity that reads
		// the two rows added below.
		main.pause().stop().destroy();

		Wait.addCamera("Front door", "HDXX-000001-AAAAA", "pw1");
		Wait.addCamera("Garden", "HDXX-000002-BBBBB", "pw2");
		ActivityMain a = startMain();
		// List children exist only once the adapter has laid them out, so the test waits for the
		// second row; names appear in the order the cameras were added.
		Wait.until(() -> row(a, 1) != null);
		assertEquals("Front door", text(row(a, 0), R.id.cam_name1));
		assertEquals("Garden", text(row(a, 1), R.id.cam_name1));
	}

	@Test
	public void rowConnectsWithSnapshotOrShowsWrongPassword() throws Exception {
		// The servers accept "right" and "other" while the database holds "right" and "wrong", so
		// only the first row can log in.
		camera("HDXX-000001-AAAAA", "right");
		camera("HDXX-000002-BBBBB", "other");
		Wait.addCamera("Front door", "HDXX-000001-AAAAA", "right");
		Wait.addCamera("Garden", "HDXX-000002-BBBBB", "wrong");
		ActivityMain a = startMain();
		Wait.until(() -> row(a, 1) != null && "Online".equals(text(row(a, 0), R.id.cam_status1))
				&& "Wrong password".equals(text(row(a, 1), R.id.cam_status1)));
		// The snapshot lands after the status text changes, so it has its own wait.
		Wait.until(() -> ((ImageView) row(a, 0).findViewById(R.id.ivScreenShot)).getDrawable() != null);
		assertEquals("Tap to play", text(row(a, 0), R.id.tvConnectStatus));
	}

	@Test
	public void addByUidThroughSettings() throws Exception {
		// Only the server exists here; the database stays empty until the settings result reaches
		// the main screen.
		camera("HDXX-000003-CCCCC", "secret");
		ActivityMain a = startMain();
		ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		((EditText) setting.findViewById(R.id.cam_name)).setText("Hall");
		((EditText) setting.findViewById(R.id.dev_id1)).setText("HDXX-03-CC");
		((EditText) setting.findViewById(R.id.view_pwd)).setText("secret");
		setting.findViewById(R.id.setting_tv_save).performClick();
		assertFalse(setting.isFinishing()); // malformed UID refused
		((EditText) setting.findViewById(R.id.dev_id1)).setText("HDXX-000003-CCCCC");
		setting.findViewById(R.id.setting_tv_save).performClick();
		// Save opens a confirm dialog; its right button accepts, and the screen then finishes with
		// RESULT_OK and an intent carrying the new camera.
		dialogView(R.id.rightButtonLayout).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());

		// the wizard hands the result on to the main screen with result code 1
		a.findViewById(R.id.img_add_device).performClick();
		// The intent the add button started, so receiveResult answers that exact request.
		Intent toWizard = shadowOf(a).getNextStartedActivity();
		shadowOf(a).receiveResult(toWizard, 1, shadowOf(setting).getResultIntent());
		// The camera is already in CameraDb when the result has been handled; the wait below
		// covers the connection, which completes later.
		assertEquals(List.of("HDXX-000003-CCCCC"), rows("dev_id1"));
		Wait.until(() -> row(a, 0) != null && "Online".equals(text(row(a, 0), R.id.cam_status1)));
	}

	@Test
	public void addByQrScan() throws Exception {
		// Registers a camera 0 with Robolectric's camera shadow and grants CAMERA so the embedded
		// scanner can open it and start a preview.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		setting.findViewById(R.id.settingBarcode).performClick();
		// Wait.started yields the intent the settings screen started for scanning; it builds the
		// CaptureActivity here and returns its result later.
		Intent scan = Wait.started(setting);
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		BarcodeView view = ((DecoratedBarcodeView) capture.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner)).getBarcodeView();
		// surfaceRect stays null until BarcodeView has sized its preview area; only then can a
		// surface change of that size be faked to start the preview.
		Wait.until(() -> ReflectionHelpers.getField(view, "surfaceRect") != null);
		Rect surface = ReflectionHelpers.getField(view, "surfaceRect");
		shadowOf((SurfaceView) view.getChildAt(0)).getFakeSurfaceHolder().emitSurfaceChanged(0, surface.width(), surface.height());
		// Reaches the android.hardware.Camera the scanner opened through its private fields, so
		// frames can be pushed into its preview callback.
		Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(view.getCameraInstance(), "cameraManager"), "camera");
		Wait.until(() -> shadowOf(camera).isPreviewing());

		// the camera sees the camera's QR code (UID) in the middle of a white 640x480 frame
		BitMatrix qr = new QRCodeWriter().encode("HDXX-000003-CCCCC", BarcodeFormat.QR_CODE, 0, 0);
		// The QR code was encoded at size 0 by 0, QRCodeWriter's smallest output of one pixel per
		// module; the loops below scale each module to a 4 by 4 block inside a frame of the
		// preview size.
		int width = camera.getParameters().getPreviewSize().width;
		// A 4:2:0 frame holds width*height luma bytes and half as many chroma bytes, e.g.
		// 640*480*3/2 = 460800; filling with 255 makes the luma plane white.
		byte[] frame = new byte[width * camera.getParameters().getPreviewSize().height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < qr.getHeight() * 4; y++)
			for (int x = 0; x < qr.getWidth() * 4; x++)
				if (qr.get(x / 4, y / 4))
					frame[(180 + y) * width + 260 + x] = 0;
		// Each poll feeds the same frame again, as decoding may take more than one callback; the
		// capture activity finishing marks a decoded code.
		Wait.until(() -> { shadowOf(camera).invokePreviewCallback(frame); return capture.isFinishing(); });
		// Returns the scanner's result code and intent to the settings screen through the request
		// intent it started.
		shadowOf(setting).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals("HDXX-000003-CCCCC", ((EditText) setting.findViewById(R.id.dev_id1)).getText().toString());
		// The name is built from the UID as "HD-" plus its six-digit middle part, here
		// "HD-000003".
		assertEquals("HD-000003", ((EditText) setting.findViewById(R.id.cam_name)).getText().toString());
	}

	@Test
	public void editDeleteReorderReconnectAndInfo() throws Exception {
		// Kept so this server can be stopped later to take the first camera offline.
		StandInCamera first = camera("HDXX-000001-AAAAA", "pw1");
		camera("HDXX-000002-BBBBB", "pw2");
		Wait.addCamera("One", "HDXX-000001-AAAAA", "pw1");
		Wait.addCamera("Two", "HDXX-000002-BBBBB", "pw2");
		ActivityMain a = startMain();
		Wait.until(() -> row(a, 1) != null && "Online".equals(text(row(a, 0), R.id.cam_status1))
				&& "Online".equals(text(row(a, 1), R.id.cam_status1)));

		// edit: the row's edit icon opens the settings screen; a new name comes back and is shown
		a.findViewById(R.id.img_setting).performClick();
		// img_setting switches edit mode on; the row's settings controls are visible only after
		// the list redraws, hence the wait.
		Wait.until(() -> row(a, 0).findViewById(R.id.linoutSettingInMain).getVisibility() == View.VISIBLE);
		row(a, 0).findViewById(R.id.img_edit1).performClick();
		Intent toSetting = shadowOf(a).getNextStartedActivity();
		// The edit intent carries the row's position in the camera list as P2PDev_index.
		assertEquals(0, toSetting.getIntExtra("P2PDev_index", -1));
		ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class, toSetting).setup().get();
		((EditText) setting.findViewById(R.id.cam_name)).setText("Porch");
		setting.findViewById(R.id.setting_tv_save).performClick();
		dialogView(R.id.rightButtonLayout).performClick();
		// Answering with RESULT_OK and the settings' result intent makes the main screen update
		// the row and the name in the database.
		shadowOf(a).receiveResult(toSetting, Activity.RESULT_OK, shadowOf(setting).getResultIntent());
		Wait.until(() -> "Porch".equals(text(row(a, 0), R.id.cam_name1)));
		assertEquals(List.of("Porch", "Two"), rows("cam_name"));

		// reorder: drop the first row on the second
		ActivityMain.DragState drag = a.new DragState(row(a, 0), ActivityMain.cameras.get(0), ActivityMain.cameras);
		DragEvent drop = DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(drag).build();
		// Reads the drag listener the activity set on the second row from View's private listener
		// holder; calling it with this drop moves the first camera after the second, on screen and
		// in CameraDb.
		View.OnDragListener target = ReflectionHelpers.getField(ReflectionHelpers.getField(row(a, 1), "mListenerInfo"), "mOnDragListener");
		target.onDrag(row(a, 1), drop);
		assertEquals(List.of("Two", "Porch"), rows("cam_name"));

		// delete (with its confirm) the camera now first: its own row goes
		a.findViewById(R.id.img_setting).performClick();
		// Edit mode is switched on again; the delete control shows only in that mode.
		Wait.until(() -> row(a, 0).findViewById(R.id.linoutDeleteInMain).getVisibility() == View.VISIBLE);
		row(a, 0).findViewById(R.id.img_del1).performClick();
		dialogView(R.id.rightButtonLayout).performClick();
		// Confirming removes the camera from the database and from the static list, leaving one of
		// each.
		assertEquals(List.of("Porch"), rows("cam_name"));
		assertEquals(1, ActivityMain.cameras.size());

		// reconnect all: a camera that went away comes back online
		first.stop();
		// Once the stopped server's row leaves Online, a new server with the same UID and password
		// is started.
		Wait.until(() -> !"Online".equals(text(row(a, 0), R.id.cam_status1)));
		camera("HDXX-000001-AAAAA", "pw1");
		a.findViewById(R.id.img_setting).performClick(); // leave edit mode
		// Reconnect all opens new sessions for the listed cameras, so the restarted server is
		// found again.
		a.findViewById(R.id.img_reconn).performClick();
		Wait.until(() -> "Online".equals(text(row(a, 0), R.id.cam_status1)));
		Wait.until(() -> ((ImageView) row(a, 0).findViewById(R.id.ivScreenShot)).getDrawable() != null); // its picture too

		// info: the popup's About item opens the about dialog with the versions
		a.findViewById(R.id.img_info).performClick();
		// The popup's item views sit in its private trackContainer; the loop clicks the item whose
		// title reads About.
		ViewGroup items = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "popupMenu"), "trackContainer");
		for (int i = 0; i < items.getChildCount(); i++)
			if (items.getChildAt(i).findViewById(R.id.tv_title) != null && "About".equals(text(items.getChildAt(i), R.id.tv_title)))
				items.getChildAt(i).performClick();
		assertEquals("V1.0", ((TextView) dialogView(R.id.app_version)).getText().toString());
		// The API version must be four dot-separated numbers after the fixed prefix.
		assertTrue(((TextView) dialogView(R.id.api_ver)).getText().toString().matches("P2P API version: \\d+\\.\\d+\\.\\d+\\.\\d+"));
	}

	@Test
	public void secondCameraFromTheWizardsAccessPointConnects() throws Exception {
		camera("HDXX-000001-AAAAA", "pw1");
		// Camera two starts with 123456, the password the wizard makes the user replace.
		StandInCamera two = camera("HDXX-000002-BBBBB", "123456");
		System.setProperty("searchdid.target", "127.0.0.1:" + two.getSearchPort()); // the home LAN: both answer there
		Wait.addCamera("One", "HDXX-000001-AAAAA", "pw1");
		ActivityMain a = startMain();
		Wait.until(() -> row(a, 0) != null && "Online".equals(text(row(a, 0), R.id.cam_status1)));
		// An access point named "HD-000002" is what the wizard's Wi-Fi search will find.
		WifiManager wifi = a.getSystemService(WifiManager.class);
		shadowOf(wifi).setScanResults(List.of(ShadowScanResult.newInstance("HD-000002", "02:00:00:00:00:02", "[WPA2-PSK]", -50, 2412)));
		a.findViewById(R.id.img_add_device).performClick();
		Intent toWizard = shadowOf(a).getNextStartedActivity();
		// The main screen goes to the background while the wizard is in front and is resumed after
		// its result comes back.
		main.pause();
		FragmentActivityWizard wizard = Robolectric.buildActivity(FragmentActivityWizard.class, toWizard).setup().get();
		wizard.findViewById(R.id.llAddIpCamera).performClick();
		// Each wizard click posts work to the main looper, so it is idled before the next step
		// looks for new views.
		shadowOf(Looper.getMainLooper()).idle();
		wizard.findViewById(R.id.tvSettingWizardPageAddDeviceTipsSearchWifiDirect).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Wait.joinedAccessPoint(wizard, "HD-000002", two.getApSearchPort());
		// One second of looper time lets the wizard's delayed steps run before the found-device
		// page is awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Wait.until(() -> wizard.findViewById(R.id.tvSettingWizardPageFoundDeviceName) != null);
		((EditText) dialogView(R.id.edtNewPassword)).setText("secret2"); // the factory password must change
		((EditText) dialogView(R.id.edtConfirmPassword)).setText("secret2");
		dialogView(R.id.rightButtonLayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) dialogView(R.id.edtWiFiPassword)).setText("homepass1"); // sent to the home network
		dialogView(R.id.rightButtonLayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		wizard.findViewById(R.id.tvSettingWizardPageFoundDeviceTipsToLive).performClick();
		Wait.until(wizard::isFinishing);
		// The wizard has written the new password and the home network's name and key into camera
		// two itself.
		assertEquals("secret2", two.password);
		assertEquals(Arrays.asList("HomeNet", "homepass1"), Arrays.asList(two.wifiSsid, two.wifiKey));
		shadowOf(a).receiveResult(toWizard, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
		main.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(101)); // the countdown while it joins
		Wait.until(() -> row(a, 1) != null && "Online".equals(text(row(a, 1), R.id.cam_status1)));
		// Both cameras are saved in the order added, camera two under the password the wizard set.
		assertEquals(Arrays.asList("HDXX-000001-AAAAA", "HDXX-000002-BBBBB"), rows("dev_id1"));
		assertEquals(Arrays.asList("pw1", "secret2"), rows("view_pwd"));
	}

	@Test
	public void defaultPasswordMustBeChanged() throws Exception {
		StandInCamera cam = camera("HDXX-000004-DDDDD", "123456");
		Wait.addCamera("Yard", "HDXX-000004-DDDDD", "123456");
		ActivityMain a = startMain();
		Wait.until(() -> row(a, 0) != null && "Online".equals(text(row(a, 0), R.id.cam_status1)));
		// Tapping the snapshot of a camera whose password is 123456 opens a new-password dialog.
		row(a, 0).findViewById(R.id.ivScreenShot).performClick();
		((EditText) dialogView(R.id.edtNewPassword)).setText("n3wPass");
		((EditText) dialogView(R.id.edtConfirmPassword)).setText("n3wPass");
		dialogView(R.id.rightButtonLayout).performClick();
		// The new password reaches the camera, CameraDb and the camera object in the static list;
		// the database write happens after the dialog closes, so it is polled.
		Wait.until(() -> List.of("n3wPass").equals(rows("view_pwd")));
		assertEquals("n3wPass", cam.password);
		assertEquals("n3wPass", ActivityMain.cameras.get(0).getAuthPassword());
	}

	@Test
	public void pinLockAtStart() throws Exception {
		// The saved value is the encoded "11234" for PIN 1234; the PIN lock keeps a leading 1
		// while it is switched on.
		ContentValues cv = new ContentValues();
		cv.put("pin_code", CameraDb.encodeDevId("11234"));
		CameraDb.insertRow(RuntimeEnvironment.getApplication(), "TabPara", cv);
		Wait.addCamera("Front door", "HDXX-000001-AAAAA", "pw1");
		ActivityMain a = startMain();
		Dialog lock = ShadowDialog.getLatestDialog();
		assertTrue(lock.isShowing());
		// While the lock dialog is up, the camera list view is not built.
		assertNull(a.findViewById(R.id.lst_cams));
		EditText pin = lock.findViewById(R.id.passlock_editTextHide);
		pin.setText("9999");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the PIN is checked 200 ms after the last digit
		// A wrong PIN only toasts and leaves the dialog up.
		assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
		assertTrue(lock.isShowing());
		pin.setText("1234");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertFalse(lock.isShowing());
		assertNotNull(a.findViewById(R.id.lst_cams));
	}

	@Test
	public void exitClosesConnections() throws Exception {
		camera("HDXX-000001-AAAAA", "pw1");
		Wait.addCamera("Front door", "HDXX-000001-AAAAA", "pw1");
		ActivityMain a = startMain();
		Wait.until(() -> row(a, 0) != null && "Online".equals(text(row(a, 0), R.id.cam_status1)));
		VelvaLia cam = ActivityMain.cameras.get(0);
		// The menu item with id Menu.FIRST exits: the activity finishes at once, and the camera's
		// connection closes afterwards, hence the wait.
		a.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));
		assertTrue(a.isFinishing());
		Wait.until(() -> !cam.isConnected());
	}
}
