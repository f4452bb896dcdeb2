/*
 * Checks the event screens' rules mostly by calling their callbacks directly instead of through a
 * live camera. Most tests add a VelvaLia at index 0 of the static ActivityMain.cameras, which
 * clear() empties afterwards, and build the screen with that index. They then feed onDataReceived,
 * onVideoData or onSnapshot and idle the main looper so posted UI work runs before the assertions.
 * The packet test builds bytes only, and the download test connects through EventsTest.
 */
package com.vallenor.security.gcm;

import static com.zenrelin.standin.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.p2p.device.DateTimeRecord;
import com.p2p.device.RecordDeleteRequest;
import com.p2p.device.SearchRecordPacket;
import com.velvalia.VelvaLia;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

// The rules the event jobs rest on: event records, time-range packets, end of playback, end of a download.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventRulesTest
{
	/**
	 * A multiple of 1000 ms, so decode's truncation to whole seconds gives t back exactly.
	 */
	long t = 1765800000000L; // a whole second

	@After
	public void clear() {
		ActivityMain.cameras.clear();
	}

	/**
	 * Reads the 8-byte date-time at offset into a DateTimeRecord and converts it to milliseconds
	 * truncated to whole seconds, so 1765800000123 would become 1765800000000.
	 */
	static long decode(byte[] packet, int offset) {
		DateTimeRecord time = new DateTimeRecord(Arrays.copyOfRange(packet, offset, offset + 8));
		time.month -= 1; // the camera counts months from 1
		return time.toMillis(true) / 1000 * 1000;
	}

	@Test
	public void timeRangePacketsCarryGmtTimes() {
		// The search packet carries the start time at byte 8 and the end time at byte 16, one hour
		// (3600000 ms) apart.
		byte[] search = SearchRecordPacket.build(1, t - 3600000, t, (byte) 0, (byte) 0);
		assertEquals(t - 3600000, decode(search, 8));
		assertEquals(t, decode(search, 16));
	}

	@Test
	public void eventRecordsBecomeRows() {
		ActivityMain.cameras.add(new VelvaLia(RuntimeEnvironment.getApplication()));
		ActivityEventList list = Robolectric.buildActivity(ActivityEventList.class,
				new Intent().putExtra("P2PDev_index", 0)).setup().get();
		// A 12-byte header is followed by 12-byte records, giving 12 + 12*2 + 5 = 41 bytes; the
		// last 5 bytes are too short for a third record, so only two rows may appear.
		ByteBuffer reply = ByteBuffer.allocate(12 + 12 * 2 + 5); // says 3 records, holds 2 and a piece
		// Byte 10 holds the 3 the header claims.
		reply.put(9, (byte) 1).put(10, (byte) 3).put(11, (byte) 1);
		for (int i = 0; i < 2; i++) {
			reply.position(12 + 12 * i);
			// Each record's first 8 bytes are the date-time from bytes 8 to 15 of a delete request
			// for that time, so record i is t minus i minutes; the next byte is its event kind.
			reply.put(RecordDeleteRequest.build(0, t - i * 60000, (byte) 0, 0), 8, 8);
			reply.put((byte) (i + 1)); // motion, I/O alarm
		}
		// Fed as data type 11; the rows are added through the main looper, hence the idle.
		list.onDataReceived(11, null, reply.array());
		shadowOf(Looper.getMainLooper()).idle();
		ListView view = (ListView) list.findViewById(R.id.lstEventList);
		assertEquals(2, view.getCount());
		TextView time = (TextView) view.getAdapter().getView(1, null, view).findViewById(R.id.time);
		// Row 1 is the second record, with time t - 60000 and kind 2, shown as I/O alarm.
		assertEquals(ActivityEventList.formatTime(t - 60000), time.getText());
		assertEquals("I/O alarm", ((TextView) view.getAdapter().getView(1, null, view).findViewById(R.id.event)).getText());
	}

	@Test
	public void playbackEndsWhenTheFramesAreShownNotAtTheEndReply() {
		ActivityMain.cameras.add(new VelvaLia(RuntimeEnvironment.getApplication()));
		ActivityPlayBack playback = Robolectric.buildActivity(ActivityPlayBack.class,
				new Intent().putExtra("index", 0)).setup().get();
		// This type-8 reply with first byte 4 is the end reply, which alone must not finish the
		// screen.
		playback.onDataReceived(8, null, new byte[] { 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(playback.isFinishing());
		playback.onVideoData(5211, null, 0, 0); // the video queue ran dry after the end
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(playback.isFinishing());
	}

	@Test
	public void playbackShowsTheFramesPerSecondOfItsTwoSecondWindow() {
		VelvaLia camera = new VelvaLia(RuntimeEnvironment.getApplication());
		ActivityMain.cameras.add(camera);
		ActivityPlayBack playback = Robolectric.buildActivity(ActivityPlayBack.class,
				new Intent().putExtra("index", 0)).setup().get();
		for (int i = 0; i < 10; i++) // ten taps on the camera info: the network info shown
			playback.findViewById(R.id.linoutCameraInfoSet).performClick();
		try {
			for (int i = 0; i < 30; i++)
				playback.onSnapshot(null, camera); // 30 frames shown
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the second tick: two seconds counted
			playback.onVideoData(5111, camera, 1, 0); // session info: one session, direct
			shadowOf(Looper.getMainLooper()).idle();
			// 30 frames over the two-second window give 30 / 2 = 15.0 fps, asserted with zero
			// tolerance.
			assertEquals(15.0f, playback.fps, 0);
			assertEquals("Direct Connection, N=1, 15.00FPS",
					((TextView) playback.findViewById(R.id.txvSessionInfo)).getText().toString());
		} finally {
			// netInfoEnabled is static and was turned on by the taps, so it is reset even when an
			// assertion fails.
			ActivityMain.netInfoEnabled = false;
		}
	}

	@Test
	public void playbackStopsTheStreamAgainAfterAResume() throws Exception {
		VelvaLia camera = new VelvaLia(RuntimeEnvironment.getApplication());
		ActivityMain.cameras.add(camera);
		ActivityController<ActivityPlayBack> playback = Robolectric.buildActivity(ActivityPlayBack.class,
				new Intent().putExtra("index", 0)).setup();
		assertTrue(camera.mediaPaused); // the screen holds the camera's media
		playback.pause();
		until(() -> !camera.mediaPaused); // stopped, handed back
		// The second pause checks that a resume takes the media again and that the next pause
		// hands it back once more.
		playback.resume();
		assertTrue(camera.mediaPaused);
		playback.pause();
		until(() -> !camera.mediaPaused); // stopped again
	}

	@Test
	public void aDownloadIsKeptOnlyWhenNothingIsLeftToCome() throws Exception {
		// EventsTest's connect gives a live session: plain.cam supplies the recorded event times,
		// and plain.camera starts the downloads.
		EventsTest plain = new EventsTest();
		plain.connect("ABCD-000789-EFGHI");
		try {
			File record = new File(Environment.getExternalStorageDirectory(), "record");
			long[] events = { plain.cam.events.get(0)[0], plain.cam.events.get(1)[0] };
			// defaultWaitMs is static, so it is set before each startAv; with 60 the .tmp file is
			// created then removed, and no .mp4 is kept.
			ActivityMain.defaultWaitMs = 60; // the list's estimate: a minute still to come
			plain.camera.startAv(3, 0, 0, events[0], false);
			until(() -> new File(record, VelvaLia.buildVideoFileName(events[0]) + ".tmp").exists());
			until(() -> !new File(record, VelvaLia.buildVideoFileName(events[0]) + ".tmp").exists());
			assertFalse(new File(record, VelvaLia.buildVideoFileName(events[0]) + ".mp4").exists());

			ActivityMain.defaultWaitMs = 0; // all the data counted
			plain.camera.startAv(3, 0, 0, events[1], false);
			// With nothing left to come, the finished download is kept under its .mp4 name.
			until(() -> new File(record, VelvaLia.buildVideoFileName(events[1]) + ".mp4").exists());
		} finally {
			// disconnect runs in finally so the session closes even when a wait or assertion
			// fails.
			plain.disconnect();
		}
	}
}
