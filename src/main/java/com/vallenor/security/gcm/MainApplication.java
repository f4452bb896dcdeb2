/*
 * Sets up the application at process start. It seeds default values in the "omg_preference" shared
 * preferences, then applies the font override. On/off switches are stored as the strings
 * "value_on" and "value_off", and reads treat a missing value or any other value as off. Because
 * debug starts as false, the debug logging and the activity lifecycle logger stay inactive.
 */
package com.vallenor.security.gcm;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.lorsatec.utility.NotificationStatus;
import com.lorsatec.utility.TypefaceUtil;

public class MainApplication extends Application {
	private boolean debug = false;
	private String tag = MainApplication.class.getSimpleName();
	private ActivityLogger lifecycleLogger = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// The notification status is only queried and logged on API levels above 19.
		if (Build.VERSION.SDK_INT > 19) {
			Log.i(tag, "Notification status:" + NotificationStatus.getStatus(this));
		}
		if (debug)
			Log.d(tag, "onCreate(): ");

        if (debug) {
        	lifecycleLogger = new ActivityLogger();
        	registerActivityLifecycleCallbacks(lifecycleLogger);
        }

		// Default to open GCM notification if the preference is not set yet.
		if (getPreference("key_gcm_notification_switch") == null) {
			getSharedPreferences("omg_preference", MODE_PRIVATE).edit().putString(
					"key_gcm_notification_switch", "value_on").commit();
			if (debug)
				Log.d(tag, "onCreate(): KEY_FUNC_GCM_NOTIFICATION_SWITCH="
						+ getPreference("key_gcm_notification_switch"));
		}

		// Default to open Liveview Hardware Decode feature if the preference is not set yet.
		if (getPreference("key_liveview_hw_decode_switch") == null) {
			// Hardware decoding defaults to on for API 17 and later, and to off on older versions.
			if (Build.VERSION.SDK_INT > 16)
				setLiveviewHwDecodeOn(true);
			else
				setLiveviewHwDecodeOn(false);
			if (debug)
				Log.d(tag, "onCreate(): KEY_FUNC_LIVEVIEW_HW_DECODE_SWITCH="
						+ getPreference("key_liveview_hw_decode_switch"));
		}

		TypefaceUtil.overrideFonts(this);

	}

	public boolean isGcmNotificationOn() {
		return isPreferenceOn("key_gcm_notification_switch");
	}

	public boolean setGcmNotificationOn(boolean on) {
		return setPreference("key_gcm_notification_switch", on ? "value_on" : "value_off");
	}

	public boolean isLiveviewHwDecodeOn() {
		return isPreferenceOn("key_liveview_hw_decode_switch");
	}

	public boolean setLiveviewHwDecodeOn(boolean on) {
		return setPreference("key_liveview_hw_decode_switch", on ? "value_on" : "value_off");
	}

	/**
	 * Anything other than exactly "value_on", including null, counts as off.
	 */
	private boolean isPreferenceOn(String key) {
		String value = getPreference(key);
		return (value != null) ? value.equals("value_on") : false;
	}

	public String getPreference(String key) {
		return getSharedPreferences("omg_preference", MODE_PRIVATE).getString(key, null);
	}

	/**
	 * Returns false for a null or empty key or value, and for the two unique-id keys, which
	 * getPreference can still read but this method never writes; otherwise it returns the result
	 * of the commit.
	 */
	public boolean setPreference(String key, String value) {
		boolean res = false;
		if (key != null && value != null && key.length() != 0 && value.length() != 0) {
			if (key.equals("key_unique_id") || key.equals("key_unique_id_type")) {
				Log.w(tag, "setPreference(" + key + ") is not support!");
				res = false;
			} else {
				res = getSharedPreferences("omg_preference", MODE_PRIVATE)
						.edit().putString(key, value)
						.commit();
				if (debug) {
					String tips = res? "successfully!" : "abortively!";
					Log.d(tag, "setPreference(" + key + ")=" + value + " " + tips);
				}

			}
		} else {
			Log.w(tag, "setPreference(): Empty field of key or value!");
			res = false;
		}
		return res;
	}

	/**
	 * Logs each lifecycle event with the activity's class name; it is registered only when debug
	 * is true in onCreate.
	 */
	private class ActivityLogger implements android.app.Application.ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			if (debug)
				Log.d(tag, "onActivityCreated(): " + activity.getClass().getSimpleName() + ", bundle=" + savedInstanceState);
		}

		@Override
		public void onActivityStarted(Activity activity) {
			if (debug)
				Log.d(tag, "onActivityStarted(): " + activity.getClass().getSimpleName());
		}

		@Override
		public void onActivityResumed(Activity activity) {
			if (debug)
				Log.d(tag, "onActivityResumed(): " + activity.getClass().getSimpleName());
		}

		@Override
		public void onActivityPaused(Activity activity) {
			if (debug)
				Log.d(tag, "onActivityPaused(): " + activity.getClass().getSimpleName());
		}

		@Override
		public void onActivityStopped(Activity activity) {
			if (debug)
				Log.d(tag, "onActivityStopped(): " + activity.getClass().getSimpleName());
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			if (debug)
				Log.d(tag, "onActivitySaveInstanceState(): " + activity.getClass().getSimpleName());
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			if (debug)
				Log.d(tag, "onActivityDestroyed(): " + activity.getClass().getSimpleName());
		}

	}
}
