package com.lorsatec.utility;

import android.content.Context;

public class DensityUtil {

    /**
     * Gets the current display density (mdpi, hdpi, and so on) as a scaling dpi factor.
     *
     * @return The display's scaling dpi factor.
     */
    public static float getDisplayDensity(Context context) {
        float dpi = context.getResources().getDisplayMetrics().density;

            return dpi;
    }

    public static float dpToPx(float dpi, Context context) {
        return dpi * getDisplayDensity(context);
    }
}
