/*
 * Keeps the screens' ad container out of the layout: showContentAd only hides the container it is
 * given, and reload has no effect, so callers may use both at any point of a screen's life.
 */
package com.ixlerel.dev470543.app690908;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad library, which this app does not include: it shows no ad; the screens' ad
 * container stays empty and is hidden so it takes no space.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Would load a content ad into adLayout; the stand-in only hides the empty container. */
    public static void showContentAd(Activity activity, LinearLayout adLayout) {
        // A null container is allowed and skipped; GONE rather than INVISIBLE makes the container
        // take no space.
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Would reload the shown ads; the stand-in has none, so it does nothing. */
    public static void reload() {
    }
}
