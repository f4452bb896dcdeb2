/*
 * Holds a named group of app entries, each an AppItem carrying display text, icon, sort order,
 * visibility and selection state.
 */
package com.vallenor.security.gcm;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AppGroup {
	public String name;
	/**
	 * AppItem is an inner (non-static) class, so creating one needs an enclosing AppGroup
	 * instance.
	 */
	public class AppItem {
		public String label = "";
		public String subtitle = "";
		public Drawable icon;
		public int sortOrder = 0;
		public int visibility = View.GONE;
		public boolean selected = false;
	}
	public List<AppItem> apps = new ArrayList<AppGroup.AppItem>();
	
	public AppGroup() {
		
	}
	
	public AppGroup(String s) {
		name = s;
	}
}
