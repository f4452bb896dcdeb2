package com.lorsatec.utility;

/**
 * Wi-Fi passphrase as the camera's SETWIFI command takes it. Nothing in the app or the camera
 * protocol transforms it, so it is passed on as typed.
 */
public class PasswordUtil {

	public static String encode(String password) {
		return password;
	}
}
