/*
 * Gives the app's display name, either from the label's string resource or, when the manifest
 * label is literal text, from the package manager's label, so the result of getAppNameResId can be
 * passed straight to getAppName.
 */
package com.ixlerel.dev470543.app690908;

import android.content.Context;

/**
 * The app's name as the launcher shows it, e.g. for share texts.
 */
public final class AppNameHelper {

    private AppNameHelper() {
    }

    /** The string resource of the application label, or 0 when the manifest gives the label as plain text. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of resId, or the application label when resId is 0. */
    public static String getAppName(Context context, int resId) {
        if (resId != 0) {
            return context.getString(resId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
