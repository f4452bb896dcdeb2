package com.zenrelin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenrelin.standin.StandInWebServices;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Issue 9, the Drive list parsing the cloud tab rests on: a token only for a known refresh token, the camera's folder,
// its recordings (mp4 = video, others = photo).
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DriveRecordingsTest {
	final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

	Object next() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Object o = events.poll(50, TimeUnit.MILLISECONDS);
			if (o != null)
				return o;
		}
		throw new AssertionError("no callback");
	}

	@Test
	public void tokenFolderAndListParsing() throws Exception {
		StandInWebServices web = StandInWebServices.start(0);
		web.bind("ABCD-123456-EFGHI", "ann@example.com", 3);
		System.setProperty("googleapis.url", web.base);
		try {
			DriveClient drive = DriveClient.newInstance(RuntimeEnvironment.getApplication(), "1", "", "");
			drive.setListener(new DriveListener() {
				public void onTokenReady() { events.add("token"); }
				public void onTokenFailed() { events.add("no token"); }
				public void onFolderListFailed() { events.add("no folders"); }
				public void onFoldersLoaded(List<DriveFile2> list) { events.add(new ArrayList<Object>(list)); }
				public void onMediaListFailed() { events.add("no media"); }
				public void onMediaLoaded(List<DriveFile> list) { events.add(new ArrayList<Object>(list)); }
				public void onProgress(int p) { }
				public void onDownloadFailed() { }
				public void onDownloadComplete(String str) { }
			});
			drive.startTokenRefresh("rt-unknown");
			assertEquals("no token", next());
			// a refresh still running drops a new one: let the first one end
			com.zenrelin.standin.Wait.until(() -> org.robolectric.util.ReflectionHelpers.getField(drive, "tokenThread") == null);
			drive.startTokenRefresh("rt-ABCD-123456-EFGHI");
			assertEquals("token", next());
			drive.startFolderListing();
			List<?> folders = (List<?>) next();
			assertEquals("ABCD-123456-EFGHI", ((DriveFile2) folders.get(0)).getFileName());
			drive.startFileFetch((DriveFile2) folders.get(0));
			List<?> files = (List<?>) next();
			assertEquals(3, files.size());
			DriveFile video = (DriveFile) files.get(0);
			assertEquals(DriveFileType.VIDEO, video.getType());
			assertTrue(video.getFileName().matches("video_\\d{14}\\.mp4"));
			assertEquals(DriveFileType.IMAGE, ((DriveFile) files.get(1)).getType());
		} finally {
			web.stop();
		}
	}
}
