package com.lorsatec.utility;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class ModelUtil {
	/**
	 * True when the phone is already on the camera's own access point (named displayName), so the
	 * camera's SSID need not be picked.
	 */
	public static boolean isModelSupported(Context context, String displayName) {
		WifiInfo info = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		return displayName != null && info != null && displayName.equals(info.getSSID().replace("\"", ""));
	}
}
