/*
 * Serves as a base activity that shuts the whole app down once the app leaves the foreground. When
 * an activity stops and the front task's top activity belongs to another package, it cancels
 * notifications 0 and 1, stops every connected camera in ActivityMain.cameras, releases the P2P
 * layer and kills its own process.
 */
package com.vallenor.security.gcm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.velvalia.VelvaLia;

import java.util.List;

public class TopActivityGuard extends Activity {

	@Override
	protected void onStop() {
		super.onStop();

		// Pressing Home leaves the launcher on top, so the app exits, while switching to another
		// activity of this package keeps it running.
		if (!isTopActivity(this)) {

			Log.d("JswTest", "Acitivty is not top (" + this + ")");
			exitApp();

		}
	}

	protected static boolean isTopActivity(Context ctx) {
		String apkname = ctx.getApplicationContext().getPackageName();
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// With a limit of 1 the list holds at most the front task; an empty list counts as not on
		// top.
		List<ActivityManager.RunningTaskInfo> tasksInfo = am.getRunningTasks(1);
		boolean isTop = (tasksInfo.size() > 0 &&
				apkname.equals(tasksInfo.get(0).topActivity.getPackageName()));
		return isTop;
	}

	private void cancelNotifications() {
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(0);
		nm.cancel(1);
	}

	private void exitApp() {
		cancelNotifications();
		for(VelvaLia camera : ActivityMain.cameras) {
			if(camera.isConnected()) {
				camera.stopConnect(false);
			}
		}
		CameraClient.deinitPppp();
		Process.killProcess(Process.myPid());
		finish();
	}
}
