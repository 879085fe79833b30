package com.ixlerel.dev470543.app690908;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {

    /** A minimal player screen: the base activity's hooks as the screens implement them. */
    public static class Screen extends AndromoActivity {
        int swatchBackground;
        int swatchText;
        boolean adLoaded;

        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean isParentReachable() { return false; }
        @Override public String[] getParentClassNamesArray() { return new String[0]; }
        @Override protected String getActivityTitleForAnalytics() { return ""; }
        @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override public void onDelayedAdLoad() { adLoaded = true; }

        @Override
        protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
            swatchBackground = backgroundColor;
            swatchText = bodyTextColor;
        }
    }

    @Test
    public void screenGetsToolbarColoursAndReadableMutedIconColours() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.adLoaded);
        int primary = DisplayUtils.resolveColor(screen, R.attr.colorPrimary);
        assertEquals(0xFF3F51B5, primary);
        assertEquals(primary, screen.swatchBackground);
        assertEquals(Color.WHITE, screen.swatchText);

        // What the screens do in applyThemeColors: icons from the toolbar theme, muted for "off".
        int toolbarBackground = DisplayUtils.obtainStyle(screen, DisplayUtils.resolveResourceId(screen, R.attr.toolbar_theme));
        int icon = DisplayUtils.getIconColor(toolbarBackground);
        int inactive = DisplayUtils.getInactiveIconColor(toolbarBackground, icon);
        assertEquals(Color.WHITE, icon);
        assertEquals(Color.rgb(0x9F, 0xA8, 0xDA), inactive);
        assertEquals(0xDE000000, DisplayUtils.getIconColor(Color.rgb(0xFF, 0xEB, 0x3B)));
        assertEquals(0x7FFFFFFF, DisplayUtils.getInactiveIconColor(0, Color.WHITE));
    }

    @Test
    public void formatsMinutesAndHours() {
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
