package com.zenrelin.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.vallenor.security.gcm.CameraDb;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Test helpers: wait on the main looper, the next screen an activity starts, a page as a WebView would fetch it, the phone's Wi-Fi. */
public class Wait {
	/** Grants every permission the manifest asks for, as a user who allowed them all. */
	public static void grantRequestedPermissions() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	/** Runs the main looper, its clock kept up with real time (the screens' timers race the camera's threads), until done. */
	public static void until(Callable<Boolean> done) throws Exception {
		long start = System.currentTimeMillis(), clock = SystemClock.uptimeMillis();
		for (int i = 0; i < 1000; i++, Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(System.currentTimeMillis() - start - (SystemClock.uptimeMillis() - clock), 0)));
			if (done.call())
				return;
		}
		throw new AssertionError("timed out");
	}

	public static Intent started(final Activity a) throws Exception {
		final Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	public static String http(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes("UTF-8")); }
		}
		try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), "UTF-8"); }
	}

	/** The first link of a page. */
	public static String link(String page) {
		Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
		if (!m.find())
			throw new AssertionError("no link in " + page);
		return m.group(1);
	}

	/** A camera in the camera list: its name, UID and password, as the add screen saves them. */
	public static void addCamera(String name, String uid, String password) {
		ContentValues cv = new ContentValues();
		cv.put("cam_name", name);
		cv.put("dev_id1", CameraDb.encodeDevId(uid));
		cv.put("view_pwd", CameraDb.encodeDevId(password));
		CameraDb.insertRow(RuntimeEnvironment.getApplication(), "TabCameras", cv);
	}

	/** The phone joins a camera's access point ssid, where only that camera answers the search (its own search port), and the activity a hears of it by the host's broadcast. */
	public static void joinedAccessPoint(Activity a, String ssid, int apSearchPort) throws Exception {
		System.setProperty("searchdid.target", "127.0.0.1:" + apSearchPort);
		joined(ssid);
		shadowOf(((WifiManager) a.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setInetAddress(InetAddress.getByName("192.168.1.2"));
		NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		a.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, net));
	}

	/** The phone is on Wi-Fi network ssid. */
	public static void joined(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("\"" + ssid + "\"");
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}
}
