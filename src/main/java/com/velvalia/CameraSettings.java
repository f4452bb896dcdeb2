package com.velvalia;

import java.util.TimeZone;

/**
 * The time zones a camera can be set to; the index into TIME_ZONES is what the camera stores.
 */
public class CameraSettings
{
	public static final String[] TIME_ZONES = { "Etc/GMT+12", "Pacific/Midway", "Pacific/Honolulu", "America/Anchorage",
			"America/Los_Angeles", "America/Denver", "America/Chicago", "America/New_York", "America/Halifax",
			"America/St_Johns", "America/Sao_Paulo", "Atlantic/South_Georgia", "Atlantic/Azores", "Europe/London",
			"Europe/Berlin", "Europe/Athens", "Europe/Moscow", "Asia/Tehran", "Asia/Dubai", "Asia/Kabul", "Asia/Karachi",
			"Asia/Kolkata", "Asia/Kathmandu", "Asia/Dhaka", "Asia/Yangon", "Asia/Bangkok", "Asia/Hong_Kong",
			"Asia/Shanghai", "Asia/Singapore", "Asia/Taipei", "Asia/Tokyo", "Australia/Adelaide", "Australia/Sydney",
			"Pacific/Noumea", "Pacific/Auckland", "Pacific/Tongatapu" };

	/** "(GMT+08:00) Asia/Taipei" with the standard offset, or the bare id. */
	public static String describeTimeZone(String id, boolean withOffset)
	{
		if (!withOffset) return id;
		int minutes = TimeZone.getTimeZone(id).getRawOffset() / 60000;
		return String.format("(GMT%c%02d:%02d) %s", minutes < 0 ? '-' : '+', Math.abs(minutes) / 60, Math.abs(minutes) % 60, id);
	}
}
