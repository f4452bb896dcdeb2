package com.zenrelin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenrelin.standin.StandInWebServices;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Issue 9, jobs 1-2 at the Drive client: token for the camera's refresh token, its folder, its recordings (mp4 = video,
// others = photo), an empty folder, and a download to the phone.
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
	public void listsFolderAndDownloads() throws Exception {
		StandInWebServices web = StandInWebServices.start(0);
		web.addAccount("ann@example.com", "pw1", false);
		web.bind("ABCD-123456-EFGHI", "ann@example.com", 3);
		web.bind("ABCD-654321-EFGHI", "ann@example.com", 0);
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
				public void onDownloadFailed() { events.add("download failed"); }
				public void onDownloadComplete(String str) { events.add(str); }
			});
			drive.startTokenRefresh("rt-unknown");
			assertEquals("no token", next());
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

			File dest = new File(RuntimeEnvironment.getApplication().getCacheDir(), "video.mp4");
			drive.startDownload(dest.getPath(), video);
			assertEquals(dest.getPath(), next());
			assertTrue(dest.length() > 100);

			drive.startTokenRefresh("rt-ABCD-654321-EFGHI");
			assertEquals("token", next());
			drive.startFileFetch(new DriveFile2("ABCD-654321-EFGHI", "folder-ABCD-654321-EFGHI"));
			assertEquals(0, ((List<?>) next()).size());
		} finally {
			web.stop();
		}
	}
}
