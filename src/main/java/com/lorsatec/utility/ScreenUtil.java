/*
 * Returns the display metrics of the context's resources, the screen's size and density.
 */
package com.lorsatec.utility;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtil {

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
