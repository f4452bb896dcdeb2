/*
 * Gates Android logging behind a static switch: verbose, debug and warn log only when enabled,
 * otherwise returning 0 without logging.
 */
package com.velvalia;

import android.util.Log;

public final class DebugLog
{
	private static boolean enabled = false;

	private static boolean isFiltered(String tag)
	{
		if(!enabled)
		{
			return true;
		}

		// The tags "hsc" and "JswTest" stay suppressed even when logging is enabled.
		if(tag.equals("hsc") || tag.equals("JswTest"))
		{
			return true;
		}
		return false;
	}
	public static int verbose(String tag, String msg)
	{
		if(isFiltered(tag))
		{
			return 0;
		}
		return Log.v(tag, msg);
	}

	public static int debug(String tag, String msg)
	{
		if(isFiltered(tag))
		{
			return 0;
		}
		return Log.d(tag, msg);
	}

	public static int warn(String tag, String msg)
	{
		if(isFiltered(tag))
		{
			return 0;
		}
		return Log.w(tag, msg);
	}
}
