/*
 * Runs CameraClient against a local StandInCamera, with the test registered as both media and data
 * listener so reply types, video event indexes and snapshots land in fields the assertions poll.
 * Each test connects through connect(), then waits with until() on statusCode or the collected
 * replies. tearDown stops the client first and then the camera.
 */
package com.vallenor.security.gcm;

import static com.zenrelin.standin.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.p2p.standin.StandInCamera;
import com.velvalia.DataCallback;
import com.velvalia.MediaCallback;
import com.velvalia.VelvaLia;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rules the camera jobs rest on, against the stand-in camera: auth, packet framing and encryption, PPPP codes. */
@RunWith(RobolectricTestRunner.class)
public class CameraClientTest implements MediaCallback, DataCallback {
	static final String UID = "ABCD-123456-EFGHI";
	/**
	 * events collects onVideoData indexes such as 5006, and replies collects the onDataReceived
	 * types; CopyOnWriteArrayList lets client threads add while the test thread polls.
	 */
	final List<Integer> events = new CopyOnWriteArrayList<Integer>();
	final List<Integer> replies = new CopyOnWriteArrayList<Integer>();
	/**
	 * Volatile so a bitmap set on a client thread is seen by the polling test thread.
	 */
	volatile Bitmap picture;
	StandInCamera camera;
	CameraClient client;

	CameraClient connect(String password) throws Exception {
		// A running camera is reused and one is started only when none exists; its devices entry
		// is published through the pppp.devices property before initPppp so the UID can be found.
		if (camera == null) camera = StandInCamera.start(UID, "secret", "GMAPP3", 0, 0);
		System.setProperty("pppp.devices", camera.devicesEntry());
		VelvaLia.initPppp();
		client = new CameraClient(RuntimeEnvironment.getApplication());
		client.setDeviceUid(UID);
		client.setAuthPassword(password);
		client.updateConnectUid();
		client.addAvListener(this);
		client.addIoListener(this);
		// startConnect must return true, but the status codes arrive later on other threads, which
		// is why the tests poll.
		assertTrue(client.startConnect(0));
		return client;
	}

	@After
	public void tearDown() {
		// The null checks cover tests that never connected and tests that stopped and nulled the
		// camera themselves.
		if (client != null) client.stopConnect(true);
		if (camera != null) camera.stop();
	}

	@Test
	public void rightPasswordAuthorizesAndEncryptedCommandsAreAnswered() throws Exception {
		connect("secret");
		// With the right password the status reaches 5009 and getAuthStatus is 0;
		// wrongPasswordIsRefused expects 5004 and 1 instead.
		until(() -> client.statusCode == 5009);
		assertEquals(0, client.getAuthStatus());
		// after auth the client asks for the flags (17 -> 18) and the device info (5 -> 6), both encrypted
		until(() -> replies.contains(18) && replies.contains(6));
		assertEquals("GMAPP3", client.deviceModel);
		assertEquals(8, client.getDeviceType());
		// a setting round trip: 13/15 set e-mail alert on, 17 reads it back
		client.setEmailAlert(true);
		Thread.sleep(1200); // idle reads time out (-3) without dropping the session
		// Cleared first so the 18 awaited next must come from this fresh read, not from the one
		// that followed auth.
		replies.clear();
		client.fetchFunctionStatus();
		until(() -> replies.contains(18));
		assertTrue(client.isEmailAlertOn());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		connect("wrong");
		until(() -> client.statusCode == 5004);
		assertEquals(1, client.getAuthStatus());
		// Without auth the device-info reply 6 must not arrive.
		assertTrue(!replies.contains(6));
	}

	@Test
	public void snapshotIsDecodedFromAKeyFrame() throws Exception {
		connect("secret");
		until(() -> replies.contains(6));
		// 0 means the capture started; the bitmap comes later through onSnapshot.
		assertEquals(0, client.getOnePicFromRealStream());
		until(() -> picture != null);
		assertEquals(320, picture.getWidth());
		client.stopOnePicCapture();
		// After stopOnePicCapture the client still keeps the decoded picture in snapshot.
		assertNotNull(client.snapshot);
	}

	@Test
	public void connectAndReadCodes() throws Exception {
		// With no devices entry, the UID below cannot be found.
		System.setProperty("pppp.devices", "");
		VelvaLia.initPppp();
		client = new CameraClient(RuntimeEnvironment.getApplication());
		client.setDeviceUid("WXYZ-000001-ABCDE");
		client.updateConnectUid();
		client.startConnect(0);
		until(() -> client.statusCode == 5003); // unknown UID (-4): no retry
		client.stopConnect(true);

		connect("secret");
		until(() -> client.statusCode == 5009);
		camera.stop(); // closed by the camera: the reader gets -12
		// Nulled so tearDown does not stop it a second time.
		camera = null;
		until(() -> events.contains(5006));
		until(() -> client.statusCode == 5005); // reconnect finds the device offline (-6)
	}

	@Test
	public void sensorDownloadThreadStopsAfterTheStreamTurnsToPlayback() throws Exception {
		connect("secret");
		until(() -> replies.contains(6));
		long event = camera.events.get(0)[0];
		client.startZenreLinDownload(0, event, 0, 1000, 0);
		client.sendRawIOCtrl(1, new byte[8], 8); // video on channel 1: the download thread takes it in
		until(() -> replies.contains(8)); // its progress
		client.startAudioVideo(2, 0, event); // now playback
		// stopAvThreads runs on a daemon thread joined for at most 5 s, so a hang fails the
		// assertion instead of blocking the run.
		Thread stop = new Thread(() -> client.stopAvThreads(false));
		stop.setDaemon(true);
		stop.start();
		stop.join(5000);
		assertFalse("stopping the threads hangs", stop.isAlive());
	}

	@Override
	public void onDataReceived(int type, Object object, byte[] data) {
		replies.add(type);
	}

	@Override
	public void onVideoData(int index, Object object, int length, int timestamp) {
		events.add(index);
	}

	@Override
	public void onAudioData(int index, Object object, int length, int timestamp) {
	}

	@Override
	public void onSnapshot(Bitmap bitmap, Object object) {
		picture = bitmap;
	}
}
