package com.vallenor.security.gcm;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix for Robolectric on SDK 35: an activity that LocalActivityManager starts inside a TabHost (ActivityScEventList's
 * tabs) is first checked for being an SDK-sandbox activity, a check Robolectric's package manager can't answer. No
 * activity of this app is one. Registered in robolectric.properties.
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
