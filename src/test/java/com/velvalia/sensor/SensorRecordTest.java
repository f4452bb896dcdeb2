package com.velvalia.sensor;

import static org.junit.Assert.assertEquals;

import com.p2p.device.SensorData;
import com.p2p.device.SensorParser;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Rule of the sensor pages: the 181 list holds 28-byte records in slots (0..2 pan presets, 3..8 sensors), a
// record is the 32-byte add/edit block (178) without its index, and the list shows the active sensor slots only.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SensorRecordTest
{
	@Test
	public void listKeepsActiveSensorSlots() {
		byte[] list = new byte[9 * 28];
		list[8] = 1; // an active preset in slot 0 is not a sensor
		SensorData pir = new SensorData(5, new byte[] { 1, 2, 3, 4 }, (byte) 1, (byte) 17, (byte) 1, (byte) 0, (byte) 0, (byte) 5, "Hall PIR");
		System.arraycopy(pir.toBytes(true), 4, list, 5 * 28, 28);
		SensorData gone = new SensorData(4, new byte[] { 9, 9, 9, 9 }, (byte) 0, (byte) 16, (byte) 0, (byte) 0, (byte) 0, (byte) 4, "Door");
		System.arraycopy(gone.toBytes(false), 4, list, 4 * 28, 28);

		List<SensorData> sensors = new SensorParser().parseActive(list);
		assertEquals(1, sensors.size());
		SensorData s = sensors.get(0);
		assertEquals(5, s.index);
		assertEquals(5, s.pos);
		assertEquals(17, s.type);
		assertEquals("Hall PIR", s.name);
		assertEquals(Arrays.toString(new byte[] { 1, 2, 3, 4 }), Arrays.toString(s.id));
	}
}
