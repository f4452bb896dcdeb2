package com.lorsatec.utility;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Whether the user lets this app post notifications.
 */
public class NotificationStatus {
	public static boolean getStatus(Context context) {
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}
}
