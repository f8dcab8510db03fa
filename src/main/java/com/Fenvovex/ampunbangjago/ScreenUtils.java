/*
 * Static helpers that read the current configuration and display metrics from a context's
 * resources; the private constructor keeps the class from being instantiated.
 */
package com.Fenvovex.ampunbangjago;

import android.content.Context;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    // A tablet's smallest screen width is 600dp or more
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // The screen's width in pixels
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
