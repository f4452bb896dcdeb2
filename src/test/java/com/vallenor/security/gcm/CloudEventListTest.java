/*
 * Runs the Drive-backed event list against a local StandInWebServices, whose base URL replaces the
 * portal and googleapis URLs through system properties. Before each test an account logs in and
 * two cameras bound to it are put in ActivityMain.cameras. open() builds the DriveObject from the
 * portal's status for one camera and starts the list with it.
 */
package com.vallenor.security.gcm;

import static com.zenrelin.standin.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrelin.OmguardWebController;
import com.zenrelin.WebAccountHelper;
import com.zenrelin.client.DriveObject;
import com.zenrelin.standin.StandInWebServices;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// A sensor camera bound to Drive lists its cloud recordings newest first (an empty folder shows the
// empty state); a tapped video is downloaded to the phone and played.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CloudEventListTest {
	StandInWebServices web;
	Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		web = StandInWebServices.start(0);
		web.addAccount("ann@example.com", "pw1", false);
		// The first camera is bound with 3 and the second with 0; the tests expect three rows and
		// an empty list for them.
		web.bind("COAB-123456-EFGHI", "ann@example.com", 3);
		web.bind("COAB-654321-EFGHI", "ann@example.com", 0);
		System.setProperty("portal.url", web.base);
		System.setProperty("googleapis.url", web.base);
		OmguardWebController ctrl = WebAccountHelper.getInstance(ctx);
		// Logging out first makes isLoggedIn turn true only for this login.
		ctrl.logout();
		ctrl.login("ann@example.com", "pw1");
		until(ctrl::isLoggedIn);
		// cameras is static and shared across tests, so it is cleared before the two clients are
		// added at indexes 0 and 1.
		ActivityMain.cameras.clear();
		for (String uid : new String[] { "COAB-123456-EFGHI", "COAB-654321-EFGHI" }) {
			CameraClient cam = new CameraClient(ctx);
			cam.setDeviceUid(uid);
			ActivityMain.cameras.add(cam);
		}
	}

	@After
	public void stop() {
		web.stop();
	}

	ActivityScCloudEventList open(int index) {
		Bundle status = new Bundle();
		// DriveObject reads the drive type and refresh token from the bundle that fetchDidStatus
		// fills, and keeps the returned login state.
		int state = WebAccountHelper.getInstance(ctx).fetchDidStatus(ActivityMain.cameras.get(index).getDeviceUid(), status);
		Intent intent = new Intent(ctx, ActivityScCloudEventList.class).putExtra("P2PDev_index", index)
				.putExtra("DriveObject", new DriveObject(state, status));
		return Robolectric.buildActivity(ActivityScCloudEventList.class, intent).setup().get();
	}

	@Test
	public void listsRecordingsAndPlaysOne() throws Exception {
		ActivityScCloudEventList list = open(0);
		final ListView view = (ListView) list.findViewById(R.id.lstEventList);
		// The adapter is filled asynchronously, so its count is polled.
		until(() -> view.getAdapter().getCount() == 3);
		String first = (String) view.getAdapter().getItem(0), second = (String) view.getAdapter().getItem(1);
		assertTrue(first, first.startsWith("Video  "));
		// Rows start with a 7-character kind prefix; putting the second row's time under the Video
		// prefix and finding the first row greater checks that the newer item comes first.
		assertTrue(second.startsWith("Photo  ") && first.compareTo("Video  " + second.substring(7)) > 0);

		shadowOf(view).performItemClick(0);
		Intent play = shadowOf(list).getNextStartedActivity();
		assertEquals(ActivityScPlayBack.class.getName(), play.getComponent().getClassName());
		// Playback receives type 2 and a URL on the local server's download path.
		assertEquals(2, play.getIntExtra("type", 0));
		assertTrue(play.getStringExtra("url").startsWith(web.base + "/download/"));

		// Building the playback screen with that intent starts the download the next wait checks.
		Robolectric.buildActivity(ActivityScPlayBack.class, play).setup();
		final File dir = new File(Environment.getExternalStorageDirectory(), "record");
		// The file must appear under record on external storage and grow past 100 bytes.
		until(() -> dir.list() != null && dir.list().length == 1 && new File(dir, dir.list()[0]).length() > 100);
		assertTrue(dir.list()[0].matches("video_\\d{14}"));
	}

	@Test
	public void emptyFolderShowsEmptyState() throws Exception {
		ActivityScCloudEventList list = open(1);
		final TextView empty = (TextView) list.findViewById(android.R.id.empty);
		// The empty view shows the no-event text once the empty folder's listing ends.
		until(() -> empty.getText().toString().equals(list.getString(R.string.toast_search_no_event)));
		assertEquals(0, ((ListView) list.findViewById(R.id.lstEventList)).getAdapter().getCount());
	}
}
