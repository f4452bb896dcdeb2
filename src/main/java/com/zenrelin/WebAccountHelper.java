/*
 * Keeps one shared OmguardWebController for the process, plus a static account and password pair,
 * and passes the controller's device details out through static getters that check for null first.
 * getInstance has to run before anything else: until it creates the controller, the device getters
 * return null and addWebCamera does nothing. Credentials are saved in the "Preference"
 * shared-preferences file under the keys webaccount and webpassword. Saving a non-empty account
 * also calls login on the controller.
 */
package com.zenrelin;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.vallenor.security.gcm.ActivityMain;
import com.vallenor.security.gcm.CameraClient;
import com.vallenor.security.gcm.CameraDb;
import com.velvalia.VelvaLia;

public class WebAccountHelper {
	/**
	 * Created lazily by getInstance from the first Context passed in; any context passed to later
	 * calls is ignored.
	 */
	private static OmguardWebController instance = null;
	/**
	 * These fields are only in memory and start as empty strings. WifiSendActivity reads account
	 * to fill its Wi-Fi field and writes password from its input.
	 */
	private static String account="", password="";
	
	public static OmguardWebController getInstance(Context context) {
		if(instance == null)
			instance = new OmguardWebController(context);
		return instance;
	}

	public static String getAccount() {
		return account;
	}

	public static void setAccount(String account) {
		WebAccountHelper.account = account;
	}

	public static String getPassword() {
		return password;
	}

	public static void setPassword(String password) {
		WebAccountHelper.password = password;
	}

	// Stores the web device as a camera row and adds it to the camera list.
	public static void addWebCamera(Context context) {
		if(instance==null)
			return;
		// The camera takes its name, uid and password from the controller. The uid and password
		// pass through CameraDb.encodeDevId before they go into the TabCameras row.
		VelvaLia cam = new CameraClient(context);
		cam.setDeviceName(instance.getDeviceName());
		cam.setDeviceUid(instance.getDeviceId());
		cam.setAuthPassword(instance.getDeviceCode());
		ContentValues value = new ContentValues();
		value.put("cam_name", cam.getDeviceName());
		value.put("dev_id1", CameraDb.encodeDevId(cam.getDeviceUid()));
		value.put("view_pwd", CameraDb.encodeDevId(cam.getAuthPassword()));
		try {
			// If insertRow throws, the method returns here, and the camera gets no row id and is
			// not added to the list.
			cam.setRowId(CameraDb.insertRow(context, "TabCameras", value));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Only a non-negative row id counts as stored. In that case the connect uid is refreshed
		// and the camera is appended to ActivityMain.cameras.
		if(cam.getRowId()>=0) {
			cam.updateConnectUid();
			ActivityMain.cameras.add(cam);
		}
	}

	public static String getSavedAccount(Context context) {
		SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
		return pref.getString("webaccount", "");
	}
	public static String getSavedPassword(Context context) {
		SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
		return pref.getString("webpassword", "");
	}
	public static void saveCredentials(Context context, String account, String password) {
		SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
		// The two keys are written in separate edits, and each commit is synchronous. An empty
		// account, as sign-out passes, clears both values but skips the login below.
		pref.edit().putString("webaccount", account).commit();
		pref.edit().putString("webpassword", password).commit();
		// Here instance is dereferenced without a null check, so getInstance must have run before
		// a non-empty account is saved.
		if(account.length() > 0)
			instance.login(account, password);
	}

	public static String getDeviceUid() {
		if(instance == null)
			return null;
		return instance.getDeviceId();
	}

	public static String getDevicePassword() {
		if(instance == null)
			return null;
		return instance.getDeviceCode();
	}

	public static String getDeviceName() {
		if(instance == null)
			return null;
		return instance.getDeviceName();
	}

	public static String getSessionToken() {
		if(instance == null)
			return null;
		return instance.getOtp();
	}
}
