package com.velvalia.sensor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.p2p.standin.StandInCamera;
import com.vallenor.security.gcm.ActivityMain;
import com.vallenor.security.gcm.ActivityScSettingAdvanced;
import com.vallenor.security.gcm.CameraClient;
import com.vallenor.security.gcm.R;
import com.velvalia.VelvaLia;
import com.zenrelin.standin.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Job: sensor setup of a sensor camera against the stand-in camera: list, pair a PIR (then its pan preset),
// rename it, delete it.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SensorSetupTest
{
	private FragmentActivitySensorSetup setup;

	private void click(int id) {
		setup.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitForList(int size) throws Exception {
		Wait.until(() -> setup.findViewById(R.id.list_sensor) != null
				&& ((ListView) setup.findViewById(R.id.list_sensor)).getCount() == size);
	}

	private void openFirstRow() {
		ListView list = (ListView) setup.findViewById(R.id.list_sensor);
		list.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listPairRenameDelete() throws Exception {
		StandInCamera cam = StandInCamera.start("COXX-000321-ABCDE", "123456", "WAPP-ES", 0, 0);
		System.setProperty("pppp.devices", cam.devicesEntry());
		VelvaLia.initPppp();
		CameraClient camera = new CameraClient(RuntimeEnvironment.getApplication());
		camera.setDeviceUid("COXX-000321-ABCDE");
		camera.setAuthPassword("123456");
		camera.updateConnectUid();
		camera.startConnect(0);
		Wait.until(camera::isConnected);
		ActivityMain.cameras.add(camera);
		try {
			// opened from the camera's advanced settings
			ActivityScSettingAdvanced advanced = Robolectric.buildActivity(ActivityScSettingAdvanced.class,
					new Intent().putExtra("P2PDev_index", ActivityMain.cameras.size() - 1)).setup().get();
			((ListView) advanced.findViewById(R.id.lvContent)).performItemClick(null, 0, 0);
			setup = Robolectric.buildActivity(FragmentActivitySensorSetup.class, shadowOf(advanced).getNextStartedActivity()).setup().get();
			waitForList(0);

			// pair a motion sensor: the camera hears it, it gets the first free slot and a name, then a pan preset
			click(R.id.ivAddSensor);
			click(R.id.setup_select_gate_pir);
			Wait.until(() -> setup.findViewById(R.id.sensorSetupNext) != null);
			((EditText) setup.findViewById(R.id.sensorSetupEditName)).setText("Hall");
			click(R.id.sensorSetupNext);
			click(R.id.panCtrlPanSave);
			waitForList(1);
			assertEquals("Hall", StandInCamera.cString(cam.rfSlots[3], 10, 18));
			assertEquals(3, cam.rfSlots[3][9]); // pan position = slot

			openFirstRow();
			((EditText) setup.findViewById(R.id.sensorEditName)).setText("Hallway");
			click(R.id.sensorEditSave);
			Wait.until(() -> StandInCamera.cString(cam.rfSlots[3], 10, 18).equals("Hallway"));
			waitForList(1);

			openFirstRow();
			click(R.id.sensorEditDelete);
			waitForList(0);
			assertEquals(0, cam.rfSlots[3][4]);
		} finally {
			camera.stopConnect(true);
			ActivityMain.cameras.remove(camera);
			cam.stop();
		}
	}
}
