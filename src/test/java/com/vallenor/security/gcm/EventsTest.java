/*
 * Robolectric tests that drive the app's event screens against a camera started in the same
 * process: listing, deleting, playing back and downloading recorded events. connect starts the
 * camera with three motion events, connects a CameraClient and adds it to ActivityMain.cameras at
 * index 0, which the screens find through their index extras; disconnect undoes all of this after
 * each test. openList and openSdList open a list screen, confirm its search dialog and wait until
 * the list holds the expected rows. The tests then click views and poll both the camera's recorded
 * state and the screen with until.
 */
package com.vallenor.security.gcm;

import static com.zenrelin.standin.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.p2p.standin.StandInCamera;
import com.velvalia.liveview.TouchedView;
import com.velvalia.liveview.VideoPlayback;

import java.io.File;

import com.zenrelin.client.DriveObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// Event jobs on a plain camera (the stand-in camera): event list, delete, playback, download.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventsTest
{
	static final String UID = "ABCD-000123-EFGHI";
	StandInCamera cam;
	CameraClient camera;
	String model = "WAPP-CS"; // an .mp4 camera with download
	/**
	 * Integer division drops the milliseconds (12345 becomes 12000), so now and every event time
	 * derived from it, such as now - 600000, are whole seconds.
	 */
	long now = System.currentTimeMillis() / 1000 * 1000;

	/**
	 * Clicks a view in the most recently shown dialog, then runs the main looper's queued tasks so
	 * the click's effects land before the test goes on.
	 */
	static void clickDialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Same as clickDialog, for a view of an activity.
	 */
	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each test calls this once, directly or through openList or openSdList, before touching any
	 * screen.
	 */
	void connect(String uid) throws Exception {
		cam = StandInCamera.start(uid, "123456", model, 0, 0);
		// The camera is cleared so it holds exactly these three events: 10 minutes, 20 minutes and
		// 3 hours before now; a last-hour search finds the first two, which is why the tests
		// expect 2 rows.
		cam.events.clear();
		cam.motion(now - 600000);
		cam.motion(now - 1200000);
		cam.motion(now - 3 * 3600000);
		// The device entry goes into pppp.devices before initPppp runs, so the client connects to
		// this camera.
		System.setProperty("pppp.devices", cam.devicesEntry());
		com.velvalia.VelvaLia.initPppp();
		camera = new CameraClient(RuntimeEnvironment.getApplication());
		camera.setDeviceUid(uid);
		camera.setAuthPassword("123456");
		camera.updateConnectUid();
		camera.deviceConfig.parseModel(model);
		camera.startConnect(0);
		// Blocks until the client reports a connection; the screens below assume one.
		until(camera::isConnected);
		// Index 0 in this static list is what the "P2PDev_index", "index" and "CamIndex" extras
		// refer to.
		ActivityMain.cameras.add(camera);
		// Downloads write under record/ on external storage, which has to be mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void disconnect() {
		// Statics outlive a test in the same JVM, so the create listener, the camera list and
		// liveViewMode are all reset here; the camera stops last, after the client has
		// disconnected.
		ShadowMediaPlayer.setCreateListener(null);
		camera.stopConnect(true);
		ActivityMain.cameras.clear();
		ActivityMain.liveViewMode = 1;
		cam.stop();
	}

	/** Opens the event list and searches the last hour (the search dialog's default). */
	ActivityEventList openList(int rows) throws Exception {
		connect(UID);
		ActivityEventList list = Robolectric.buildActivity(ActivityEventList.class,
				new Intent().putExtra("P2PDev_index", 0)).setup().get();
		// The right button confirms the search with its default range.
		clickDialog(R.id.rightButtonLayout);
		ListView view = (ListView) list.findViewById(R.id.lstEventList);
		// Both conditions are needed: the footer goes away when the search ends, and the count
		// proves the rows arrived.
		until(() -> view.getFooterViewsCount() == 0 && view.getCount() == rows);
		return list;
	}

	/**
	 * Builds a fresh row view from the adapter, so the check works whether or not the ListView has
	 * laid out its children.
	 */
	static View row(ActivityEventList list, int position) {
		ListView view = (ListView) list.findViewById(R.id.lstEventList);
		return view.getAdapter().getView(position, null, view);
	}

	@Test
	public void listsTheEventsOfARange() throws Exception {
		ActivityEventList list = openList(2);
		// Row 0 is the newest event, 10 minutes ago; row 1 is the one 20 minutes ago.
		assertEquals(ActivityEventList.formatTime(now - 600000), ((TextView) row(list, 0).findViewById(R.id.time)).getText());
		assertEquals("Motion detected", ((TextView) row(list, 1).findViewById(R.id.event)).getText());

		cam.events.clear(); // a range with no events: empty list and the "none found" notice
		click(list, R.id.search_btn);
		clickDialog(R.id.rightButtonLayout);
		ListView view = (ListView) list.findViewById(R.id.lstEventList);
		// Only the footer is awaited here, since a count of 0 holds before the search ends too.
		until(() -> view.getFooterViewsCount() == 0);
		assertEquals(0, view.getCount());
		assertEquals("No events found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deletesOneEventThenARange() throws Exception {
		ActivityEventList list = openList(2);
		// Enter delete mode, tick the newest row, confirm, then accept the confirmation dialog.
		click(list, R.id.del_recfile_btn);
		row(list, 0).findViewById(R.id.check_del).performClick();
		click(list, R.id.del_confirm_btn);
		clickDialog(R.id.rightButtonLayout);
		ListView view = (ListView) list.findViewById(R.id.lstEventList);
		// The camera started with 3 events, so one deletion leaves 2 on it and 1 in the list (the
		// older of the two searched).
		until(() -> cam.events.size() == 2 && view.getCount() == 1);
		assertEquals(ActivityEventList.formatTime(now - 1200000), ((TextView) row(list, 0).findViewById(R.id.time)).getText());

		click(list, R.id.del_recfile_btn);
		click(list, R.id.del_cancel_btn); // select all: the whole searched range
		clickDialog(R.id.rightButtonLayout);
		until(() -> cam.events.size() == 1);
		// Index 0 of an event entry is its time.
		assertEquals(now - 3 * 3600000, cam.events.get(0)[0]); // outside the range: kept
		assertEquals(0, view.getCount());
	}

	@Test
	public void playsBackAnEvent() throws Exception {
		model = "GMAPP3"; // .avi recordings: played back frame by frame
		connect(UID);
		// PlaybackTime is the newest event's time; index 0 selects the camera connect registered.
		ActivityPlayBack playback = Robolectric.buildActivity(ActivityPlayBack.class, new Intent().putExtra("index", 0)
				.putExtra("CamIndex", 0).putExtra("PlaybackTime", now - 600000)).setup().get();
		TouchedView picture = (TouchedView) playback.findViewById(R.id.tochvLiveView);
		until(() -> picture.getLastFrame() != null);

		// On this screen the snapshot button toggles pause; the test checks both the camera's flag
		// and the status text.
		click(playback, R.id.btnSnapshot); // pause
		until(() -> cam.playPaused);
		TextView status = (TextView) playback.findViewById(R.id.txvConnectStatus);
		until(() -> status.getText().toString().startsWith("Paused"));
		click(playback, R.id.btnSnapshot); // resume
		until(() -> !cam.playPaused);

		until(playback::isFinishing); // end of the recording closes the screen
		assertEquals("End of recording", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsThenPlaysARecording() throws Exception {
		// The expected file path is built from the event time before the download, with the app's
		// own name builder.
		File file = new File(Environment.getExternalStorageDirectory(), "record/" + com.velvalia.VelvaLia.buildVideoFileName(now - 600000) + ".mp4");
		ActivityEventList list = openList(2);
		row(list, 0).findViewById(R.id.eventDownload).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Progress reaching 100 comes first; the file and the closed dialog may appear a little
		// later, so they are polled separately.
		until(() -> progress.getProgress() == 100);
		until(() -> file.exists() && !progress.isShowing());
		assertTrue(ShadowToast.showedToast("Saved"));

		// cancel a download: the dialog closes and no file is left
		File other = new File(Environment.getExternalStorageDirectory(), "record/" + com.velvalia.VelvaLia.buildVideoFileName(now - 1200000) + ".mp4");
		row(list, 1).findViewById(R.id.eventDownload).performClick();
		ProgressDialog second = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Waiting until at least 80 makes the cancel hit a transfer that is already running; the
		// positive button is the cancel.
		until(() -> second.getProgress() >= 80); // under way
		second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> ShadowToast.showedToast("Download cancelled"));
		assertFalse(other.exists());

		ListView view = (ListView) list.findViewById(R.id.lstEventList);
		// A click on a downloaded row opens playback of the local file rather than the camera.
		view.performItemClick(row(list, 0), 0, 0);
		Intent play = shadowOf(list).getNextStartedActivity();
		assertEquals(VideoPlayback.class.getName(), play.getComponent().getClassName());
		assertEquals(4, play.getIntExtra("LiveViewType", 0)); // the local file
		VideoPlayback video = Robolectric.buildActivity(VideoPlayback.class, play).setup().get();
		// MediaInfo(2000, 0) gives the file a 2000 ms duration and no preparation delay, so
		// prepare completes on the next looper idle.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video, Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Here the size arrives before the surface; the second activity below reverses that order.
		video.onVideoSizeChanged(null, 320, 240);
		TextureView texture = (TextureView) video.findViewById(R.id.videoPlayerTextureView);
		texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, video.findViewById(R.id.videoPlayerController).getVisibility()); // prepared, playing

		// the player reports the video size after it is prepared, as players commonly do: it plays too
		VideoPlayback late = Robolectric.buildActivity(VideoPlayback.class, play).setup().get();
		((TextureView) late.findViewById(R.id.videoPlayerTextureView)).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
		shadowOf(Looper.getMainLooper()).idle();
		late.onVideoSizeChanged(null, 320, 240);
		assertEquals(View.VISIBLE, late.findViewById(R.id.videoPlayerController).getVisibility());
	}

	@Test
	public void playsAnEventNotDownloadedAsItComes() throws Exception {
		// The partly downloaded recording lives in record/ under the same name with a .tmp
		// extension.
		File temp = new File(Environment.getExternalStorageDirectory(), "record/" + com.velvalia.VelvaLia.buildVideoFileName(now - 600000) + ".tmp");
		// preparing outlasts the next progress tick
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(temp)), new ShadowMediaPlayer.MediaInfo(2000, 3000));
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// The array lets the lambda hand out the player's shadow, which a local variable could
		// not.
		ShadowMediaPlayer.setCreateListener((p, s) -> player[0] = s);
		ActivityEventList list = openList(2);
		((ListView) list.findViewById(R.id.lstEventList)).performItemClick(row(list, 0), 0, 0);
		VideoPlayback video = Robolectric.buildActivity(VideoPlayback.class, shadowOf(list).getNextStartedActivity()).setup().get();
		video.onVideoSizeChanged(null, 320, 240);
		TextureView texture = (TextureView) video.findViewById(R.id.videoPlayerTextureView);
		texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
		ProgressBar played = (ProgressBar) video.findViewById(R.id.videoPlayerProgressBar);
		until(() -> player[0] != null); // enough has come down: the player is preparing
		player[0].setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // a start now fails (-38), as on a phone
		// Progress above 0 shows playback went on after the failed start; the screen must also
		// still be open.
		until(() -> played.getProgress() > 0); // the file the camera streams down plays
		assertFalse(video.isFinishing());
	}

	/** A sensor camera's event screen as the main screen opens it (SD card and cloud tabs), the last hour searched. */
	ActivityController<ActivityScEventList> openSdList() throws Exception {
		connect("COXX-000456-ABCDE"); // video (now - 10 min) and photo no. 1 (now - 20 min)
		ActivityController<ActivityScEventList> screen = Robolectric.buildActivity(ActivityScEventList.class, new Intent()
				.putExtra("P2PDev_index", 0).putExtra("DriveObject", new DriveObject(1, new Bundle()))).setup();
		shadowOf(Looper.getMainLooper()).idle();
		clickDialog(R.id.rightButtonLayout); // the last hour, asked hour by hour
		// The list lives in the hosted child activity, not in ActivityScEventList itself.
		ListView view = (ListView) screen.get().getLocalActivityManager().getCurrentActivity().findViewById(R.id.lstEventList);
		until(() -> view.getFooterViewsCount() == 0 && view.getCount() == 2);
		return screen;
	}

	@Test
	public void sensorCameraListsPlaysAndDownloadsFromItsSdCard() throws Exception {
		ActivityController<ActivityScEventList> screen = openSdList();
		ActivityScEventListSD list = (ActivityScEventListSD) screen.get().getLocalActivityManager().getCurrentActivity();
		ListView view = (ListView) list.findViewById(R.id.lstEventList);
		assertEquals("Photo", ((TextView) view.getAdapter().getView(1, null, view).findViewById(R.id.event)).getText());

		File record = new File(Environment.getExternalStorageDirectory(), "record");
		// Expected names of the played copies: video_ and photo_ prefixes with the event time as
		// yyyyMMddHHmmss, the photo with its number -1.
		String video = "video_" + com.velvalia.VelvaLia.formatTime(now - 600000, "yyyyMMddHHmmss") + ".mp4";
		String photo = "photo_" + com.velvalia.VelvaLia.formatTime(now - 1200000, "yyyyMMddHHmmss") + "-1.jpg";
		view.performItemClick(null, 0, 0);
		screen.pause(); // under the playback screen
		ActivityScPlayBack playback = Robolectric.buildActivity(ActivityScPlayBack.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		// The video screen plays the copy saved under record/, compared as File to ignore path
		// form.
		until(() -> new File(record, video).equals(new File(String.valueOf(shadowOf(
				(android.widget.VideoView) playback.findViewById(R.id.videoView)).getVideoPath()))));
		// Row 1 is the photo; its screen shows an image instead.
		view.performItemClick(null, 1, 0);
		ActivityScPlayBack photoView = Robolectric.buildActivity(ActivityScPlayBack.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		until(() -> ((android.widget.ImageView) photoView.findViewById(R.id.imageView)).getDrawable() != null);

		new File(record, photo).delete(); // played copies; now download the photo to keep it
		screen.resume();
		view.getAdapter().getView(1, null, view).findViewById(R.id.eventDownload).performClick();
		until(() -> ShadowToast.showedToast("Saved"));
		// A non-empty file proves the download rewrote the deleted copy.
		assertTrue(new File(record, photo).length() > 0);
	}

	@Test
	public void deletesAnEventOnASensorCamerasSdCard() throws Exception {
		Activity list = openSdList().get().getLocalActivityManager().getCurrentActivity();
		ListView view = (ListView) list.findViewById(R.id.lstEventList);
		click(list, R.id.del_recfile_btn);
		view.getAdapter().getView(1, null, view).findViewById(R.id.check_del).performClick(); // the photo
		click(list, R.id.del_confirm_btn);
		clickDialog(R.id.rightButtonLayout);
		// The list drops the row at once; the camera's deletion is polled after.
		assertEquals(1, view.getCount());
		until(() -> cam.events.size() == 2);
		assertEquals(now - 600000, cam.events.get(0)[0]); // the video is kept
	}
}
