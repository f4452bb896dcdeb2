package com.vallenor.security.gcm;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host fix: Robolectric's own TabHost and TabSpec shadows keep the tabs to themselves and never start their content,
 * so the tabs of ActivityScEventList would stay empty. These shadows replace them and let the real classes run.
 * Registered in robolectric.properties.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}
}
