/*
 * Wraps the verbose, debug and warning calls of android.util.Log so that messages are written only
 * for the tags "hsc" and "JswTest"; every other call returns 0 and writes nothing.
 */
package com.vallenor.security.gcm;

import android.util.Log;

public final class FilteredLog {
	private static boolean enabled = true;

	// true when the message is to be dropped
	private static boolean shouldDrop(String tag) {
		if (!enabled)
			return true;
		return (tag.equals("hsc") || tag.equals("JswTest")) ? false : true;
	}

	public static int verbose(String tag, String msg) {
		return shouldDrop(tag) ? 0 : Log.v(tag, msg);
	}

	public static int debug(String tag, String msg) {
		return shouldDrop(tag) ? 0 : Log.d(tag, msg);
	}

	public static int warning(String tag, String msg) {
		return shouldDrop(tag) ? 0 : Log.w(tag, msg);
	}
}
