package com.melvenia.quickaction;

import android.graphics.drawable.Drawable;

/**
 * Quick action item.
 *
 */
public class QuickActionItem {
    private String title;
    private Drawable icon;
    /**
     * -1 marks an item built without an id. The no-arg constructor passes -1 explicitly.
     */
    private int actionId = -1;
    /**
     * This defaults to false, so an item dismisses the popup on click unless set otherwise.
     */
    private boolean keepOpen;
    
    public QuickActionItem(int actionId, String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
        this.actionId = actionId;
    }
    
    public QuickActionItem() {
    	this(-1, null, null);
    }
    
    public String getTitle() {
        return this.title;
    }
    
    public Drawable getIcon() {
        return this.icon;
    }
    
    public int getActionId() {
        return actionId;
    }

    /**
     * If true, a menu item will not dismiss the menu on click.
     * @return true if the menu stays open on click.
     */
    public boolean isKeepOpen() {
        return keepOpen;
    }
}
