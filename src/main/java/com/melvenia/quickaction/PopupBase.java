/*
 * Wraps a PopupWindow for subclasses: setContentView stores the view, prepareWindow applies a
 * fixed configuration before showing, and a touch interceptor dismisses the popup on any touch
 * outside it. Subclasses call prepareWindow from their show routine and may override onPrepare,
 * which runs after the content-view check and before the window settings, so a background they
 * assign there is used.
 */
package com.melvenia.quickaction;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base class for popup windows.
 */
public class PopupBase {
    protected View contentView;
    protected Context context;
    protected PopupWindow popupWindow;
    protected WindowManager windowManager;
    
    /**
     * Null means prepareWindow installs an empty BitmapDrawable instead.
     */
    protected Drawable background = null;
    
    public PopupBase(Context context) {
        this.context     = context;				 
        this.popupWindow = new PopupWindow(context);
               
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_OUTSIDE is delivered because prepareWindow makes the window
				// outside-touchable; returning true consumes that event.
				if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
			}
		});
        
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }
    
    /**
     * On dismiss
     */
    protected void onDismiss() {
    }
    
    /**
     * On prepare the popup
     */
    protected void onPrepare() {
        // nop
    }
    
    /**
     * Prepares the popup window for showing.
     */
    protected void prepareWindow() {
        // Stops before showing a window with nothing in it.
        if (contentView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        
        onPrepare();
               
        if (background == null) {
            // A non-null background is set even when none was given, since PopupWindow ties
            // outside-touch and back-key handling to having one.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            popupWindow.setBackgroundDrawable(background);
        }
        
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);        
        popupWindow.setContentView(contentView);
    }
    
    /**
     * Set content view.
     * @param contentView content view transformed view.
     */
    public void setContentView(View contentView) {
        // Kept in a field so prepareWindow can check it and apply it again.
        this.contentView = contentView;
        popupWindow.setContentView(contentView);
    }
    
    /**
     * On dismiss listener.
     * @param onDismissListener a listener to be performed on dismiss event.
     */
    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        popupWindow.setOnDismissListener(onDismissListener);
    }
    
    /**
     * Dismiss.
     */
    public void dismiss() {
        popupWindow.dismiss();
    }
}
