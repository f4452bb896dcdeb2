/*
 * Checks how CameraModel turns a model string into a numeric code and a profile of features and
 * code tables. Each check parses one string into a fresh model through the helper below.
 */
package com.velvalia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Job: a camera's model string picks its capability profile, which the screens ask for what to show.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CameraModelTest
{
	private static CameraModel model(String name) {
		CameraModel m = new CameraModel(RuntimeEnvironment.getApplication());
		m.parseModel(name);
		return m;
	}

	@Test
	public void modelNamePicksCodeLongerPrefixFirst() {
		// "WAPP-JSR1" must get 531 and not the 521 of its prefix "WAPP-JS", so a longer matching
		// prefix wins, just as "GMAPP3D" gets 33 rather than 31.
		assertEquals(531, model("WAPP-JSR1").getModelCode());
		assertEquals(521, model("WAPP-JS").getModelCode());
		assertEquals(33, model("GMAPP3D").getModelCode());
		assertEquals(31, model("GMAPP3").getModelCode());
		// An unknown name and a null name both give code 0.
		assertEquals(0, model("GMAPPX").getModelCode());
		assertEquals(0, model(null).getModelCode());
	}

	@Test
	public void profileDecidesTheFeatures() {
		CameraModel siren = model("WAPP-ESR"), plain = model("GMAPP"), pt = model("GMPT2"), nvr = model("HDNVR9"), bell = model("RVDP-DSI");
		// pan/tilt and its sensor presets, arming, talk
		assertTrue(siren.isPtzSupported() && siren.isPresetSupported() && siren.isAlarmEnabled());
		// Pan and tilt alone do not bring presets or arming with them.
		assertTrue(pt.isPtzSupported() && !pt.isPresetSupported() && !pt.isAlarmEnabled());
		assertFalse(plain.isPtzSupported() || plain.isAlarmEnabled() || plain.isTalkSupported());
		assertTrue(bell.isTalkSupported() && !bell.isPtzSupported());
		assertEquals(".mp4", siren.getFileExtension());
		assertEquals(".avi", plain.getFileExtension());
		assertEquals(9, nvr.getCameraCount());
		assertEquals(1, plain.getCameraCount());
		// the profile's code tables, with the first code for an index out of range
		assertEquals(3, siren.getQualityLevelCount());
		assertEquals(6, siren.getQualityCode(2));
		assertEquals(2, siren.getQualityCode(7));
		// indexOfQuality reverses getQualityCode: code 6 maps back to index 2.
		assertEquals(2, siren.indexOfQuality((byte) 6));
	}
}
