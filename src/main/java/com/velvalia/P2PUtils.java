package com.velvalia;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for camera UIDs in texts.
 */
public class P2PUtils
{
	// letters-digits-letters, 4-6-5, as KeyUtils.KeyValidator checks a UID
	private static final Pattern UID = Pattern.compile("[A-Za-z]{4}-\\d{6}-[A-Za-z]{5}");

	/** The first camera UID in a push message's text, or null when it holds none. */
	public static String extractDeviceUid(String text)
	{
		if (text == null) return null;
		Matcher m = UID.matcher(text);
		return m.find() ? m.group() : null;
	}
}
