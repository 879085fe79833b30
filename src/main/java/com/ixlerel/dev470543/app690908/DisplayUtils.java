/*
 * Reads the screen configuration and the current theme so screens can size their columns and
 * colour their toolbar icons. getToolbarColor resolves a style's colorPrimary through
 * resolveColor, getIconColor picks white or near-black for that background, and
 * getInactiveIconColor mutes the chosen icon colour against the same background.
 */
package com.ixlerel.dev470543.app690908;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Screen and theme helpers.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** Columns are refitted when the screen is wider than its narrowest side, e.g. in landscape. */
    public static boolean shouldAdjustColumns(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // On a 360 dp phone, portrait width 360 equals the smallest width, so this is false; in
        // landscape 640 > 360, so it is true.
        return configuration.screenWidthDp > configuration.smallestScreenWidthDp;
    }

    /** The width, in pixels, that the default column count is laid out for: the screen's narrowest side. */
    public static int getReferenceWidth(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // Converts dp to pixels by multiplying by density and rounding, e.g. 360 dp at density 3.0
        // gives 1080 px.
        return Math.round(configuration.smallestScreenWidthDp * context.getResources().getDisplayMetrics().density);
    }

    /** The resource (e.g. a style) that a theme attribute points at, or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing resolveRefs true follows references through to the final resource, so
        // value.resourceId names the style itself rather than an attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The colour of a theme attribute, or 0 (transparent) when the theme does not set it. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        // The TypedArray is recycled once the colour has been copied out, as the framework
        // requires for styled attributes.
        values.recycle();
        return color;
    }

    /**
     * The background colour (colorPrimary) that a toolbar gets when styleResId is applied on top of the
     * context's theme, or 0 when there is none.
     */
    public static int getToolbarColor(Context context, int styleResId) {
        // The wrapper lays the style over the context's theme without changing the context, so
        // colorPrimary reflects the style where it sets one.
        return resolveColor(new ContextThemeWrapper(context, styleResId), R.attr.colorPrimary);
    }

    /**
     * An icon colour that stands out on backgroundColor: white on dark backgrounds, near-black on
     * light ones, whichever has the higher contrast ratio.
     */
    public static int getIconColor(int backgroundColor) {
        // Below this relative luminance white contrasts more than black: (L + 0.05)^2 = 1.05 * 0.05.
        return ColorUtils.calculateLuminance(backgroundColor) < 0.179 ? Color.WHITE : 0xDE000000;
    }

    /**
     * The muted colour for icons of options that are off: iconColor blended halfway toward
     * backgroundColor, or iconColor at half its opacity when backgroundColor is transparent.
     */
    public static int getInactiveIconColor(int backgroundColor, int iconColor) {
        if (Color.alpha(backgroundColor) == 0) {
            // The default dark icon 0xDE000000 has alpha 222, which becomes 111 here.
            return ColorUtils.setAlphaComponent(iconColor, Color.alpha(iconColor) / 2);
        }
        // The background is forced opaque so its own alpha does not leak into the result; a white
        // icon on opaque black blends to a mid grey.
        return ColorUtils.blendARGB(iconColor, backgroundColor | 0xFF000000, 0.5f);
    }
}
