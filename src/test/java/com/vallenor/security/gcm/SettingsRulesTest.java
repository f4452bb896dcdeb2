package com.vallenor.security.gcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.p2p.device.IntPair;
import com.velvalia.VelvaLia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The rules the settings jobs rest on: how each setting is encoded for the camera, and the hub's result codes.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsRulesTest
{
	/** A camera that keeps what it is sent. */
	static class Recorder extends VelvaLia
	{
		final List<Integer> types = new ArrayList<Integer>();
		final List<byte[]> sent = new ArrayList<byte[]>();

		Recorder() {
			super(RuntimeEnvironment.getApplication());
		}

		@Override
		public int sendRawIOCtrl(int type, byte[] data, int length) {
			types.add(type);
			sent.add(data == null ? new byte[0] : Arrays.copyOf(data, length));
			return length;
		}

		byte[] last(int type) {
			return sent.get(types.lastIndexOf(type));
		}
	}

	@After
	public void clear() {
		ActivityMain.cameras.clear();
	}

	@Test
	public void cameraCommandsEncodeTheirSettings() {
		Recorder r = new Recorder();
		r.loginAdmin("admin1".getBytes());
		assertArrayEquals(Arrays.copyOf("admin1".getBytes(), 32), r.last(47));
		r.changeAdminPassword("old".getBytes(), "new".getBytes());
		assertEquals("new", new String(r.last(49), 32, 3));
		r.setArmSetting(true, "admin1");
		assertEquals(1, r.last(186)[0]);
		assertEquals("admin1", new String(r.last(186), 12, 6));
		r.setTimeStamp(true, 5, 12, 14, 1); // enabled, position, colour, font size, format
		assertArrayEquals(new byte[] { 1, 5, 12, 14, 1, 0, 0, 0 }, r.last(116));
		r.setMotionMaskBits(0x15, 0x15);
		IntPair mask = new IntPair();
		mask.parse(r.last(160), 0);
		assertEquals(0x15, mask.getFirst());
		r.fetchMotionMaskStatus();
		r.requestTimeStamp();
		assertEquals(Arrays.asList(162, 114), r.types.subList(r.types.size() - 2, r.types.size()));
		r.setEventNotify(true); // index 1 (13), then the value (15)
		assertEquals(1, r.last(13)[0]);
		assertEquals(1, r.last(15)[0]);
	}

	static Intent clickRow(Activity picker, int position) {
		SettingsTest.clickRow(picker, position);
		return shadowOf(picker).getResultIntent();
	}

	static boolean checked(Activity picker, int position) {
		ListView list = (ListView) picker.findViewById(R.id.lvContent);
		return ((android.widget.CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.checkstatus)).isChecked();
	}

	@Test
	public void pickersShowTheCurrentValueAndReturnTheChoice() {
		Activity quality = Robolectric.buildActivity(ActivityVideoQuality.class, new Intent().putExtra("SelectedItem", 2)).setup().get();
		assertEquals(5, ((ListView) quality.findViewById(R.id.lvContent)).getCount());
		assertEquals(true, checked(quality, 2));
		assertEquals(4, clickRow(quality, 4).getIntExtra("IndexOfFunctionItems", -1));

		Activity zone = Robolectric.buildActivity(ActivityTimeZone.class, new Intent().putExtra("index_TimeZone", 13)).setup().get();
		assertEquals(true, checked(zone, 13));
		assertEquals("(GMT+00:00) Europe/London", SettingsTest.row(zone, 13));
		SettingsTest.clickRow(zone, 7);
		((android.widget.CheckBox) zone.findViewById(R.id.chkDaylightSaving)).setChecked(true);
		zone.findViewById(R.id.img_back).performClick();
		assertEquals(7, shadowOf(zone).getResultIntent().getIntExtra("index_TimeZone", -1));
		assertEquals(true, shadowOf(zone).getResultIntent().getBooleanExtra("daylight_saving", false));

		Activity detect = Robolectric.buildActivity(ActivityDetectMode.class, new Intent().putExtra("FunctionItems", new String[] { "Off", "Low", "High" })
				.putExtra("SelectedItem", 2).putExtra("para_sBarMotionDetectDay", 60).putExtra("para_sBarMotionDetectNight", 25)).setup().get();
		assertEquals(60, ((android.widget.SeekBar) detect.findViewById(R.id.sBarMotionDetectionDay)).getProgress());
		assertEquals(View.VISIBLE, detect.findViewById(R.id.linearLayoutMotionDetectLevel).getVisibility()); // the last mode has levels
		Intent off = clickRow(detect, 0);
		assertEquals(0, off.getIntExtra("IndexOfFunctionItems", -1));
		assertEquals(25, off.getIntExtra("para_sBarMotionDetectNight", -1));
	}

	static int rowOf(Activity hub, String title) {
		ListView list = (ListView) hub.findViewById(R.id.lvContent);
		for (int i = 0; i < list.getCount(); i++)
			if (SettingsTest.row(hub, i).startsWith(title))
				return i;
		throw new AssertionError(title);
	}

	static void choose(Activity hub, String title, Intent answer) {
		SettingsTest.clickRow(hub, rowOf(hub, title));
		shadowOf(hub).receiveResult(shadowOf(hub).getNextStartedActivity(), Activity.RESULT_OK, answer);
	}

	@Test
	public void hubEncodesEachChoiceAndReturnsOk() {
		Recorder r = new Recorder();
		r.deviceConfig.parseModel2("WAPP-ESR"); // a siren camera
		ActivityMain.cameras.add(r);
		ActivitySettingAdvanced hub = Robolectric.buildActivity(ActivitySettingAdvanced.class, new Intent()
				.putExtra("P2PDev_index", 0).putExtra("SirenVolume", 1).putExtra("SirenDuring", 2)).setup().get();
		assertEquals(Arrays.asList(33, 67, 83, 188), r.types); // the current values are asked for

		choose(hub, "Video quality", new Intent().putExtra("IndexOfFunctionItems", 1));
		assertEquals(r.deviceConfig.getQualityCode(1), r.last(35)[0]);
		choose(hub, "Environment", new Intent().putExtra("IndexOfFunctionItems", 2));
		assertArrayEquals(new byte[] { r.deviceConfig.getQualityCode(1), 0, 0, 2, 0, 0, 0, 0 }, r.last(35));
		choose(hub, "Detect mode", new Intent().putExtra("IndexOfFunctionItems", 2)
				.putExtra("para_sBarMotionDetectDay", 80).putExtra("para_sBarMotionDetectNight", 40));
		assertArrayEquals(new byte[] { 2, 80, 40, 0, 0, 0, 0, 0 }, r.last(69));
		choose(hub, "Time zone", new Intent().putExtra("index_TimeZone", 7).putExtra("daylight_saving", true));
		assertArrayEquals(new byte[] { 7, 1, 0, 0, 0, 0, 0, 0 }, r.last(85));
		choose(hub, "Siren volume", new Intent().putExtra("IndexOfFunctionItems", 3));
		assertArrayEquals(new byte[] { 0, 3, 2 }, Arrays.copyOf(r.last(186), 3)); // not armed, level, time
		assertEquals("Siren volume: High", SettingsTest.row(hub, rowOf(hub, "Siren volume")));

		hub.findViewById(R.id.img_back).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(hub).getResultCode());
		assertEquals(true, hub.isFinishing());
	}
}
