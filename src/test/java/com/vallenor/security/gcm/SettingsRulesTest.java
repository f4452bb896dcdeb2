/*
 * Runs the ActivityVideoQuality, ActivityTimeZone and ActivityDetectMode pickers directly with the
 * extras a settings hub sends, checking the marked row and the result intent. The plain
 * Application in @Config keeps the app's own application class from being created. clickRow reuses
 * SettingsTest's row click and hands back the picker's result intent, while checked reads a row's
 * check box.
 */
package com.vallenor.security.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The rules the settings jobs rest on: each picker shows the current value and returns the choice.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsRulesTest
{
	static Intent clickRow(Activity picker, int position) {
		SettingsTest.clickRow(picker, position);
		return shadowOf(picker).getResultIntent();
	}

	static boolean checked(Activity picker, int position) {
		ListView list = (ListView) picker.findViewById(R.id.lvContent);
		// Builds a new row view from the adapter rather than reading a laid-out child, so any
		// position can be checked.
		return ((android.widget.CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.checkstatus)).isChecked();
	}

	@Test
	public void pickersShowTheCurrentValueAndReturnTheChoice() {
		// SelectedItem 1 is the current choice the picker must mark.
		Activity quality = Robolectric.buildActivity(ActivityVideoQuality.class, new Intent().putExtra("SelectedItem", 1)).setup().get();
		assertEquals(2, ((ListView) quality.findViewById(R.id.lvContent)).getCount()); // one name per quality code
		assertEquals(true, checked(quality, 1));
		// Clicking a row sets the chosen index as IndexOfFunctionItems, here 0.
		assertEquals(0, clickRow(quality, 0).getIntExtra("IndexOfFunctionItems", -1));

		Activity zone = Robolectric.buildActivity(ActivityTimeZone.class, new Intent().putExtra("index_TimeZone", 13)).setup().get();
		assertEquals(true, checked(zone, 13));
		// Index 13 of the time-zone list is the London entry.
		assertEquals("(GMT+00:00) Europe/London", SettingsTest.row(zone, 13));
		SettingsTest.clickRow(zone, 7);
		((android.widget.CheckBox) zone.findViewById(R.id.chkDaylightSaving)).setChecked(true);
		// The time-zone picker returns on back, carrying the clicked index 7 and the
		// daylight-saving box.
		zone.findViewById(R.id.img_back).performClick();
		assertEquals(7, shadowOf(zone).getResultIntent().getIntExtra("index_TimeZone", -1));
		assertEquals(true, shadowOf(zone).getResultIntent().getBooleanExtra("daylight_saving", false));

		Activity detect = Robolectric.buildActivity(ActivityDetectMode.class, new Intent().putExtra("FunctionItems", new String[] { "Off", "Low", "High" })
				.putExtra("SelectedItem", 2).putExtra("para_sBarMotionDetectDay", 60).putExtra("para_sBarMotionDetectNight", 25)).setup().get();
		assertEquals(60, ((android.widget.SeekBar) detect.findViewById(R.id.sBarMotionDetectionDay)).getProgress());
		assertEquals(View.VISIBLE, detect.findViewById(R.id.linearLayoutMotionDetectLevel).getVisibility()); // the last mode has levels
		Intent off = clickRow(detect, 0);
		assertEquals(0, off.getIntExtra("IndexOfFunctionItems", -1));
		// Choosing mode 0 still returns the night level passed in, 25, unchanged.
		assertEquals(25, off.getIntExtra("para_sBarMotionDetectNight", -1));
	}
}
