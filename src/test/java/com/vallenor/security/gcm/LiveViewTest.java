/*
 * Robolectric tests that open each live view screen as a user would and check what it shows and
 * what it sends to the camera. openFromList starts a camera, lists it in pppp.devices and the
 * app's camera list, opens ActivityMain, clicks or long-clicks the first row's screenshot and
 * builds whichever activity the started intent names, keeping its controller so tests can pause,
 * resume or turn it. Tests then poll with until the decoded picture, texts on screen and the state
 * the camera records (PTZ, audio, talk bytes, door, presets, arm, light). Native graphics mode
 * gives decoded frames real bitmaps, whose size the tests check. stopCameras disconnects every
 * client and stops both cameras after each test.
 */
package com.vallenor.security.gcm;

import static com.zenrelin.standin.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.p2p.standin.StandInCamera;
import com.velvalia.liveview.TouchedView;
import com.zenrelin.standin.Wait;

import java.io.File;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

// Live view: each job from the camera list against the stand-in camera.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {
	/**
	 * cam2 is set only by fourCamerasFromLongClick; openList adds its entry when it is not null.
	 */
	private StandInCamera cam, cam2;
	private ActivityMain main;
	private ActivityController<? extends Activity> controller; // the live view openFromList opened
	/**
	 * Read by openList, so a test sets it before calling openFromList; it starts false in each
	 * test.
	 */
	private boolean hwDecode; // the app's "hardware decode" setting for the test (the app's default is on)

	@After
	public void stopCameras() throws InterruptedException {
		for (com.velvalia.VelvaLia c : ActivityMain.cameras) c.stopConnect(true); // one by one
		ActivityMain.cameras.clear();
		// A static flag, reset so the next test starts without session info shown.
		ActivityMain.netInfoEnabled = false;
		// The null checks cover a test that failed before starting a camera.
		if (cam != null) cam.stop();
		if (cam2 != null) cam2.stop();
	}

	@Test
	public void playShowsPictureFrameRateAndNameAndBackReturns() throws Exception {
		ActivityLiveView live = (ActivityLiveView) openFromList("LIVE-000001-ABCDE", "GMAPP3", false);
		TouchedView picture = live.findViewById(R.id.tochvLiveView);
		until(() -> picture.getLastFrame() != null);
		assertEquals(320, picture.getLastFrame().getWidth()); // the decoded H.264 frame
		ActivityMain.netInfoEnabled = true;
		// (?s) lets the trailing .* cross line breaks; the frame rate must start with a digit from
		// 1 to 9, so a 0 rate fails.
		until(() -> text(live, R.id.txvSessionInfo).matches("(?s)Direct Connection, N=1, [1-9][0-9.]*FPS.*"));
		// "Cam 1" is the name openList gave the camera.
		assertTrue(text(live, R.id.txvCameraName).startsWith("Cam 1("));
		assertEquals("320X240", text(live, R.id.txvReso));
		live.findViewById(R.id.btnBack_Liveview).performClick();
		assertTrue(live.isFinishing());
	}

	@Test
	public void hardwareDecodeByDefaultReceivesFrames() throws Exception {
		hwDecode = true;
		AtomicInteger decoded = new AtomicInteger(); // the host's MediaCodec for H.264: passes frames through, draws nothing
		// A decoder for "video/avc" with 262144-byte (1 << 18) input and output buffers whose
		// callback copies each input to its output and counts it.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 18, 1 << 18, (in, out) -> { out.put(in); decoded.incrementAndGet(); }));
		ActivityLiveView live = (ActivityLiveView) openFromList("LIVE-000012-ABCDE", "GMAPP3", false);
		TextureView video = live.findViewById(R.id.tochvHwDecodeLiveView);
		assertEquals(View.VISIBLE, video.getVisibility());
		video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 240); // as the first draw does
		// More than 25 frames through the codec shows the stream keeps flowing, not just one
		// frame.
		until(() -> decoded.get() > 25);
		ActivityMain.netInfoEnabled = true; // frame rate from MediaCodec's frames (5115)
		until(() -> text(live, R.id.txvSessionInfo).matches("(?s)Direct Connection, N=1, [1-9][0-9.]*FPS.*"));
	}

	@Test
	public void hardwareDecodeSwipeJustBeforeAPauseStillPansAfterResume() throws Exception {
		hwDecode = true;
		ActivityLiveView live = (ActivityLiveView) openFromList("LIVE-000016-ABCDE", "WAPP-JSR", false);
		TextureView video = live.findViewById(R.id.tochvHwDecodeLiveView);
		// A swipe from x 250 to x 50 at the same height: the finger moves 200 px left.
		video.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 250, 100));
		video.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 100));
		until(() -> cam.ptz[0] == 4); // finger moved left: pan command 4
		controller.pause(); // within the 200 ms that the swipe locks further commands
		// 300 ms is past the 200 ms lock, so the swipe after resume must send its own command.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		controller.resume();
		video.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 100));
		video.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 250, 100));
		until(() -> cam.ptz[0] == 3); // moved right: pan command 3
	}

	@Test
	public void muteUnmuteAndPushToTalk() throws Exception {
		ActivityLiveView live = (ActivityLiveView) openFromList("LIVE-000002-ABCDE", "GMAPP3D", false);
		until(() -> ((TouchedView) live.findViewById(R.id.tochvLiveView)).getLastFrame() != null);
		// The first click switches sound on: the label then offers unmute and the camera sees
		// audio on; a second click reverses both.
		live.findViewById(R.id.btnSound).performClick();
		assertEquals(live.getText(R.string.unmute), text(live, R.id.txvSound));
		until(() -> cam.audioOn);
		live.findViewById(R.id.btnSound).performClick();
		assertEquals(live.getText(R.string.mute), text(live, R.id.txvSound));
		until(() -> !cam.audioOn);

		View talk = live.findViewById(R.id.btnIntercomm);
		assertEquals(View.VISIBLE, live.findViewById(R.id.linoutIntercomm).getVisibility());
		// Holding the button down streams microphone audio to the camera until the release below.
		talk.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		until(() -> cam.talkBytes > 2048);
		assertEquals(0x04FF, cam.talkCodec); // 16-bit PCM from the microphone on channel 2
		talk.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
	}

	@Test
	public void panTiltBySwipeAndPresets() throws Exception {
		ActivityLiveView live = (ActivityLiveView) openFromList("LIVE-000003-ABCDE", "WAPP-JSR", false);
		TouchedView picture = live.findViewById(R.id.tochvLiveView);
		until(() -> picture.getLastFrame() != null);
		picture.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 250, 100));
		picture.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 100));
		// Idling lets the posted update show the direction arrow before it is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, live.findViewById(R.id.pt_arrow_right).getVisibility()); // the direction shown
		until(() -> cam.ptz[0] == 4); // finger moved left: pan command 4

		live.findViewById(R.id.btnPtzZero).performClick(); // preset dialog once the list (181) is in
		Dialog presets = ShadowDialog.getLatestDialog();
		presets.findViewById(R.id.btnRecordPoint2).performClick();
		// Saving preset 2 sets slot 1 in the camera's array.
		until(() -> cam.presets[1]);
		live.findViewById(R.id.btnPtzZero).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ptzLlGoToPoint2).performClick();
		// The camera records command 12 with 1 as its next value.
		until(() -> cam.ptz[0] == 12 && cam.ptz[1] == 1);
	}

	@Test
	public void snapshotAndRecord() throws Exception {
		// Mounted before the screen opens, so snapshots can be written to external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityLiveView live = (ActivityLiveView) openFromList("LIVE-000004-ABCDE", "GMAPP3", false);
		until(() -> ((TouchedView) live.findViewById(R.id.tochvLiveView)).getLastFrame() != null);
		File dir = new File(Environment.getExternalStorageDirectory(), "snapshot");
		assertEquals(View.VISIBLE, live.findViewById(R.id.liveviewSnapshot).getVisibility());
		live.findViewById(R.id.btnSnapshot).performClick();
		// Listed right after the click with no wait, so the snapshot must be written by the time
		// performClick returns.
		File[] shots = dir.listFiles();
		assertTrue(shots != null && shots.length == 1 && shots[0].getName().endsWith(".jpg") && shots[0].length() > 0);

		live.findViewById(R.id.btnRec).performClick();
		until(() -> cam.recording() && live.findViewById(R.id.linoutRecordingNow).getVisibility() == View.VISIBLE);
	}

	@Test
	public void channelSwitchOnMultiChannelCamera() throws Exception {
		ActivityLiveView live = (ActivityLiveView) openFromList("LIVE-000010-ABCDE", "HDNVR4", false);
		until(() -> ((TouchedView) live.findViewById(R.id.tochvLiveView)).getLastFrame() != null);
		Spinner channel = live.findViewById(R.id.spnCameraIndex);
		// This model offers four channels.
		assertEquals(4, channel.getCount());
		channel.setSelection(2);
		until(() -> ActivityMain.cameras.get(0).camIndex == 2);
	}

	@Test
	public void fourCamerasFromLongClick() throws Exception {
		// The second camera is started and added as "Cam 2" before openFromList, so openList puts
		// both entries into pppp.devices.
		cam2 = StandInCamera.start("LIVE-000006-ABCDE", "654321", "GMAPP3", 0, 0);
		Wait.addCamera("Cam 2", cam2.uid, "654321");
		ActivityLiveViewFour four = (ActivityLiveViewFour) openFromList("LIVE-000005-ABCDE", "GMAPP3", true);
		TouchedView first = four.findViewById(R.id.liveViewCell1).findViewById(R.id.liveCellTochvLiveView);
		TouchedView second = four.findViewById(R.id.liveViewCell2).findViewById(R.id.liveCellTochvLiveView);
		until(() -> first.getLastFrame() != null && second.getLastFrame() != null); // each cell plays its camera
		// Cell 3 has no camera, so it never gets a frame.
		assertNull(((TouchedView) four.findViewById(R.id.liveViewCell3).findViewById(R.id.liveCellTochvLiveView)).getLastFrame());
	}

	@Test
	public void sensorCameraTalksOpensDoorAndRecords() throws Exception {
		ActivityScLiveView live = (ActivityScLiveView) openFromList("DOXX-000007-ABCDE", "RVDP-GSO", false);
		until(() -> ((TouchedView) live.findViewById(R.id.tochvLiveView)).getLastFrame() != null);
		assertEquals(View.VISIBLE, live.findViewById(R.id.btnDoorOpen).getVisibility());
		live.findViewById(R.id.btnDoorOpen).performClick();
		until(() -> cam.doorOpened == 208);

		live.findViewById(R.id.btnRec).performClick();
		until(() -> cam.recording() && live.findViewById(R.id.linoutRecordingNow).getVisibility() == View.VISIBLE);

		View talk = live.findViewById(R.id.btnIntercomm);
		talk.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		until(() -> cam.talkBytes > 768);
		assertEquals(0x0500, cam.talkCodec); // IMA ADPCM on channel 1, after the speaker-start answer (196)
		talk.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
	}

	@Test
	public void sensorCameraTalkPressedAgainWhileReleasingStopsTheOldStopRequests() throws Exception {
		ActivityScLiveView live = (ActivityScLiveView) openFromList("DOXX-000009-ABCDE", "RVDP-GSO", false);
		AtomicInteger stops = new AtomicInteger();
		// A handler for IO control 20 counts each stop request and answers with 197 only from the
		// second on.
		cam.on(20, (c, d) -> { if (stops.incrementAndGet() > 1) c.sendIOCtrl(197, new byte[8]); }); // the first release is not answered yet
		View talk = live.findViewById(R.id.btnIntercomm);
		talk.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		until(() -> cam.talkBytes > 0);
		talk.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
		until(() -> stops.get() == 1); // the release polls the stop request
		long talked = cam.talkBytes;
		talk.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10)); // pressed again
		until(() -> cam.talkBytes > talked);
		talk.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
		until(() -> stops.get() >= 2); // answered: the release's polling ends
		// The count is read once things settle and again 2.5 s later; equal values mean the
		// polling has stopped.
		Thread.sleep(1500);
		int settled = stops.get();
		Thread.sleep(2500);
		assertEquals(settled, stops.get()); // no stop requests after both releases are answered
	}

	@Test
	public void sensorCameraHomeTurnAndBackPlaysAgain() throws Exception {
		ActivityScLiveView live = (ActivityScLiveView) openFromList("DOXX-000010-ABCDE", "RVDP-GSO", false);
		until(() -> ((TouchedView) live.findViewById(R.id.tochvLiveView)).getLastFrame() != null);
		controller.pause().stop(); // home: the stream is torn down
		until(() -> !ActivityMain.cameras.get(0).mediaPaused);
		// The last frame before the turn; the check below needs a different bitmap, so a new frame
		// must be drawn.
		Bitmap before = ((TouchedView) live.findViewById(R.id.tochvLiveView)).getLastFrame();
		RuntimeEnvironment.setQualifiers("+land"); // the phone turned meanwhile
		// The controller may recreate the activity for the landscape change, which is why the
		// activity is fetched from it again.
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		controller.restart().start().resume(); // back
		ShadowLooper.idleMainLooper();
		ActivityScLiveView again = (ActivityScLiveView) controller.get();
		until(() -> { Bitmap now = ((TouchedView) again.findViewById(R.id.tochvLiveView)).getLastFrame(); return now != null && now != before; });
	}

	@Test
	public void doorLockDialogCancelsOrOpens() throws Exception {
		ActivityLiveView live = (ActivityLiveView) openFromList("LIVE-000013-ABCDE", "GMAPP3D", false);
		assertEquals(View.VISIBLE, live.findViewById(R.id.linoutDoorLock1).getVisibility());
		// The door lock, like arming below, asks for the admin password the camera holds in its
		// settings.
		Dialog d = cancelThenConfirm(live.findViewById(R.id.btnDoorLock1), cam.settings.adminPassword);
		Wait.until(() -> live.getText(R.string.toast_rvdp_door_lock_action_granted).equals(ShadowToast.getTextOfLatestToast()) && !d.isShowing());
	}

	@Test
	public void armDialogCancelsOrArms() throws Exception {
		ActivityLiveView live = (ActivityLiveView) openFromList("LIVE-000014-ABCDE", "WAPP-ESR", false);
		Wait.until(() -> live.findViewById(R.id.liveViewLlArmDisarm).getVisibility() == View.VISIBLE); // the arm state (189) is in
		Dialog d = cancelThenConfirm(live.findViewById(R.id.imageViewArmLiveView), cam.settings.adminPassword);
		Wait.until(() -> cam.settings.armed && !d.isShowing());
	}

	@Test
	public void lightButtonSwitchesTheLight() throws Exception {
		ActivityLiveView live = (ActivityLiveView) openFromList("LIVE-000015-ABCDE", "GMAPP3D", false);
		assertEquals(live.getText(R.string.light_off), text(live, R.id.txvPTZ));
		live.findViewById(R.id.btnPtzZero).performClick();
		assertEquals(live.getText(R.string.light_on), text(live, R.id.txvPTZ));
		until(() -> !cam.lightAuto);
		live.findViewById(R.id.btnPtzZero).performClick();
		assertEquals(live.getText(R.string.light_off), text(live, R.id.txvPTZ));
		until(() -> cam.lightAuto);
	}

	@Test
	public void connectionFullAndOffline() throws Exception {
		cam = StandInCamera.start("LIVE-000008-ABCDE", "654321", "GMAPP3", 0, 0);
		// Two extra TCP connections to the camera's port stay open while the app connects, and the
		// test expects the connection-full notice; they close before the offline part.
		Socket other1 = new Socket("127.0.0.1", cam.getPort()), other2 = new Socket("127.0.0.1", cam.getPort());
		ActivityLiveView live = (ActivityLiveView) openFromList(cam, false);
		until(() -> ShadowDialog.getLatestDialog() != null && dialogShows(live.getText(R.string.tips_connection_full)));
		other1.close();
		other2.close();

		cam.stop(); // session closed (5006), then reconnects fail (5005)
		// Either status is accepted, since which one shows depends on when the screen is polled.
		until(() -> live.findViewById(R.id.linoutOffline).getVisibility() == View.VISIBLE
				&& (text(live, R.id.txvConnectStatus).equals(ActivityMain.getStatusText(live, 5006).toString())
				|| text(live, R.id.txvConnectStatus).equals(ActivityMain.getStatusText(live, 5005).toString())));
	}

	@Test
	public void largeSlowStreamOffersLowerQualityAndOkLowersIt() throws Exception {
		ActivityLiveView live = (ActivityLiveView) openFromList("LIVE-000013-ABCDE", "WAPP-JS", false);
		until(() -> text(live, R.id.txvReso).equals("1280X720"));
		View adjust = live.findViewById(R.id.liveAdjustVideo);
		// Each pass moves the main looper's clock on by one second, up to 30 seconds, and stops as
		// soon as the offer shows.
		for (int i = 0; i < 30 && adjust.getVisibility() != View.VISIBLE; i++) // under 5 FPS for more than ten seconds
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, adjust.getVisibility());
		live.findViewById(R.id.btnLiveAdjustVideo).performClick();
		// Confirming the offer must bring the stream down to 320X240.
		ShadowDialog.getLatestDialog().findViewById(R.id.rightButtonLayout).performClick();
		until(() -> text(live, R.id.txvReso).equals("320X240"));
	}

	// ---- helpers ----

	private Activity openFromList(String uid, String model, boolean longClick) throws Exception {
		// The password matches the one openList gives Wait.addCamera.
		cam = StandInCamera.start(uid, "654321", model, 0, 0);
		return openFromList(cam, longClick);
	}

	private Activity openFromList(StandInCamera camera, boolean longClick) throws Exception {
		openList(camera);
		ListView list = main.findViewById(R.id.lst_cams);
		// Row 0 is built from the adapter; a click on its screenshot opens one live view, a long
		// click the four-camera view.
		View row = list.getAdapter().getView(0, null, list);
		View play = row.findViewById(R.id.ivScreenShot);
		if (longClick) play.performLongClick(); else play.performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		// The class to build comes from the started intent, so the same helper serves every live
		// view screen; setup runs the activity up to resumed.
		controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
		// Runs tasks the new screen posted during setup before a test looks at it.
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	private void openList(StandInCamera camera) throws Exception {
		// Device entries are joined with ';'.
		String devices = camera.devicesEntry() + (cam2 != null ? ";" + cam2.devicesEntry() : "");
		System.setProperty("pppp.devices", devices);
		Wait.addCamera("Cam 1", camera.uid, "654321"); // first session: the model comes from the camera
		main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// the user's "hardware decode" switch off unless the test turns it on: MediaCodec draws no pixels under Robolectric
		((MainApplication) main.getApplication()).setLiveviewHwDecodeOn(hwDecode);
		until(() -> ActivityMain.cameras.size() > 0 && ActivityMain.cameras.get(0).isRecordOn()); // DEVINFO answered (SD card)
	}

	/**
	 * True when any TextView in the latest dialog's view tree shows exactly s.
	 */
	private boolean dialogShows(CharSequence s) {
		return findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), s.toString());
	}

	/** The admin-password dialog that button opens: Cancel closes it; opened again, OK sends the password. The second dialog. */
	private static Dialog cancelThenConfirm(View button, String password) {
		button.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.leftButtonLayout).performClick(); // Cancel
		// Cancel must close the first dialog before the button is clicked again.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		button.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Fills the password field of the latest dialog and presses OK.
		SettingsTest.answerDialog(R.id.edtAdminPassword, password); // OK
		return d;
	}

	/**
	 * Depth-first search; it returns true at the first match and false when no TextView matches.
	 */
	private static boolean findText(View v, String s) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return true;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				if (findText(((android.view.ViewGroup) v).getChildAt(i), s)) return true;
		return false;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static MotionEvent touch(int action, float x, float y) {
		// Down time and event time are both the current uptime, and meta state is 0.
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, x, y, 0);
	}
}
