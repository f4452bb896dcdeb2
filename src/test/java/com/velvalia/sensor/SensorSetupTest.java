package com.velvalia.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.p2p.standin.StandInCamera;
import com.vallenor.security.gcm.ActivityMain;
import com.vallenor.security.gcm.ActivityScSettingAdvanced;
import com.vallenor.security.gcm.CameraClient;
import com.vallenor.security.gcm.R;
import com.velvalia.VelvaLia;
import com.velvalia.liveview.TouchedView;
import com.zenrelin.standin.Wait;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

// Job: sensor setup of a sensor camera against the stand-in camera: list, pair a PIR (then its pan preset),
// rename it, delete it; link a remote to a siren and unlink it; the pan-control live view after pause and resume.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SensorSetupTest
{
	private FragmentActivitySensorSetup setup;
	private StandInCamera standIn;
	private CameraClient client;

	@After
	public void stopCamera() {
		if (client != null) {
			client.stopConnect(true);
			ActivityMain.cameras.remove(client);
		}
		if (standIn != null)
			standIn.stop();
	}

	/** Connects to a new stand-in sensor camera and opens its sensor setup from the camera's advanced settings. */
	private ActivityController<FragmentActivitySensorSetup> openSetup(String uid) throws Exception {
		standIn = StandInCamera.start(uid, "123456", "WAPP-ES", 0, 0);
		System.setProperty("pppp.devices", standIn.devicesEntry());
		VelvaLia.initPppp();
		client = new CameraClient(RuntimeEnvironment.getApplication());
		client.setDeviceUid(uid);
		client.setAuthPassword("123456");
		client.updateConnectUid();
		client.startConnect(0);
		Wait.until(client::isConnected);
		ActivityMain.cameras.add(client);
		ActivityScSettingAdvanced advanced = Robolectric.buildActivity(ActivityScSettingAdvanced.class,
				new Intent().putExtra("P2PDev_index", ActivityMain.cameras.size() - 1)).setup().get();
		((ListView) advanced.findViewById(R.id.lvContent)).performItemClick(null, 0, 0);
		ActivityController<FragmentActivitySensorSetup> controller =
				Robolectric.buildActivity(FragmentActivitySensorSetup.class, shadowOf(advanced).getNextStartedActivity()).setup();
		setup = controller.get();
		waitForList(0);
		return controller;
	}

	/** Pairs a sensor of the type picked by typeView, named name (null keeps the suggested name). */
	private void pair(int typeView, String name) throws Exception {
		click(R.id.ivAddSensor);
		click(typeView);
		Wait.until(() -> setup.findViewById(R.id.sensorSetupNext) != null);
		if (name != null)
			((EditText) setup.findViewById(R.id.sensorSetupEditName)).setText(name);
		click(R.id.sensorSetupNext);
	}

	private void click(int id) {
		setup.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitForList(int size) throws Exception {
		Wait.until(() -> setup.findViewById(R.id.list_sensor) != null
				&& ((ListView) setup.findViewById(R.id.list_sensor)).getCount() == size);
	}

	private void openFirstRow() {
		openRow(0);
	}

	private void openRow(int row) {
		ListView list = (ListView) setup.findViewById(R.id.list_sensor);
		list.performItemClick(null, row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MotionEvent touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, x, y, 0);
	}

	@Test
	public void listPairRenameDelete() throws Exception {
		openSetup("COXX-000321-ABCDE"); // opened from the camera's advanced settings

		// pair a motion sensor: the camera hears it, it gets the first free slot and a name, then a pan preset
		pair(R.id.setup_select_gate_pir, "Hall");
		click(R.id.panCtrlPanSave);
		waitForList(1);
		assertEquals("Hall", StandInCamera.cString(standIn.rfSlots[3], 10, 18));
		assertEquals(3, standIn.rfSlots[3][9]); // pan position = slot

		openFirstRow();
		((EditText) setup.findViewById(R.id.sensorEditName)).setText("Hallway");
		click(R.id.sensorEditSave);
		Wait.until(() -> StandInCamera.cString(standIn.rfSlots[3], 10, 18).equals("Hallway"));
		waitForList(1);

		openFirstRow();
		click(R.id.sensorEditDelete);
		waitForList(0);
		assertEquals(0, standIn.rfSlots[3][4]);
	}

	@Test
	public void remoteLinkedToSirenShowsCheckedAndUnlinks() throws Exception {
		openSetup("COXX-000322-ABCDE");
		pair(R.id.setup_select_indoor_siren, "Bell"); // slot 3
		waitForList(1);
		pair(R.id.setup_select_remoter, null); // slot 4
		waitForList(2);

		openRow(1);
		click(R.id.sensorEditChkSiren);
		click(R.id.sensorEditSave);
		waitForList(2);
		assertEquals(3, standIn.rfSlots[4][8]); // misc = the siren's code

		openRow(1); // the stored link shows, and unchecking it clears it
		assertTrue(((CheckBox) setup.findViewById(R.id.sensorEditChkSiren)).isChecked());
		click(R.id.sensorEditChkSiren);
		click(R.id.sensorEditSave);
		waitForList(2);
		assertEquals(0, standIn.rfSlots[4][8]);
	}

	@Test
	public void panControlLiveViewPlaysAgainAfterResumeAndSwipes() throws Exception {
		ActivityController<FragmentActivitySensorSetup> controller = openSetup("COXX-000323-ABCDE");
		pair(R.id.setup_select_gate_pir, "Hall");
		TouchedView live = setup.findViewById(R.id.panCtrlTochvLiveView);
		Wait.until(() -> live.getLastFrame() != null);
		Bitmap shown = ((BitmapDrawable) live.getDrawable()).getBitmap();

		controller.pause().resume();
		Wait.until(() -> ((BitmapDrawable) live.getDrawable()).getBitmap() != shown); // a new picture drawn after resume
		live.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 250, 100)); // a one-finger swipe left: taken, no exception
		assertTrue(live.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 100)));
	}
}
