package com.ixlerel.dev470543.app690908;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen and theme helpers.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** Columns are refitted when the screen is wider than its narrowest side, e.g. in landscape. */
    public static boolean shouldAdjustColumns(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.screenWidthDp > configuration.smallestScreenWidthDp;
    }

    /** The width, in pixels, that the default column count is laid out for: the screen's narrowest side. */
    public static int getReferenceWidth(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return Math.round(configuration.smallestScreenWidthDp * context.getResources().getDisplayMetrics().density);
    }
}
