/*
 * Gives every player screen the same setup order. onCreate sets the layout through the subclass,
 * turns the up button on or off from the detail and parent settings, and posts onDelayedAdLoad to
 * the handler. onPostCreate then resolves the theme's toolbar colours, hands them to
 * onToolbarSwatchReady and keeps the text colour, which later tints the menu icons. Up navigation
 * in onOptionsItemSelected reuses findParentClass, which loads the first parent class name that
 * exists. onDestroy removes the posted load, so it never runs on a destroyed screen.
 */
package com.ixlerel.dev470543.app690908;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base activity of the player screens: sets the screen's layout, its action bar (title, colours
 * handed to the screen, up navigation) and calls the screen's delayed ad load once the first
 * frame is up. The analytics hooks are only declared; no analytics service exists in this app.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Created while the activity is built on the main thread, so it posts to the main thread's
     * looper.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    /**
     * Stays -1 until onPostCreate, so icons tinted before then get -1 (opaque white as an ARGB
     * int). Unlike the value handed to onToolbarSwatchReady, a resolved 0 is kept here as it is.
     */
    private int toolbarTextColor = -1;

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /** Whether the screen shows the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** A detail screen's up button just closes it. */
    protected abstract boolean isDetailActivity();

    /** Whether up may go to a parent screen of {@link #getParentClassNamesArray()}. */
    protected abstract boolean isParentReachable();

    /** Class names of the screens that up leads to, the first one found wins. */
    public abstract String[] getParentClassNamesArray();

    /** Analytics hook: the screen's title. */
    protected abstract String getActivityTitleForAnalytics();

    /** Analytics hook: the kind of screen. */
    protected abstract String getActivityTypeForAnalytics();

    /** Analytics hook: whether the screen colours its window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called once the toolbar's colours are known, with its background and text colours, -1 for a
     * colour that is not known.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int bodyTextColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The up arrow shows for a detail screen, or when a parent screen class can be
                // loaded; with no parent found it stays hidden.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || findParentClass() != null);
            } else {
                actionBar.hide();
            }
        }
        // Posting instead of calling defers the ad load until the main thread reaches this
        // message, after onCreate has returned.
        handler.post(delayedAdLoad);
    }

    /** The screen's views exist now, so the toolbar colours are handed to it here. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if ((actionBar != null) && (isToolbarEnabled())) {
            int backgroundColor = DisplayUtils.resolveColor(actionBar.getThemedContext(), R.attr.colorPrimary);
            toolbarTextColor = DisplayUtils.resolveColor(actionBar.getThemedContext(), android.R.attr.textColorPrimary);
            // A resolved 0 is passed on as -1, the "unknown" value, so a colour that really
            // resolves to 0 (fully transparent black) also reads as unknown.
            onToolbarSwatchReady(backgroundColor == 0 ? -1 : backgroundColor, toolbarTextColor == 0 ? -1 : toolbarTextColor);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the posted load if it has not run yet, so onDelayedAdLoad never runs after the
        // screen is destroyed.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes the screen's options menu: the icons of the items, and with tintSubMenus those of
     * their sub-menu items too, get the toolbar's text colour so they read on the toolbar.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintSubMenus) {
        tintIcons(menu, tintSubMenus);
        return true;
    }

    /** Called once after the first frame is posted; screens load their ads here. */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass();
            // A detail screen only finishes and returns to whatever is below it. Other screens
            // first start the parent with CLEAR_TOP, which brings an existing instance of it
            // forward and closes the screens above it.
            if ((!isDetailActivity()) && (parent != null)) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void tintIcons(Menu menu, boolean tintSubMenus) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                // mutate gives this icon its own drawable state, so the filter does not recolour
                // the same drawable used elsewhere. SRC_IN keeps the icon's shape and fills it
                // with the text colour.
                icon.mutate().setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
            }
            if ((tintSubMenus) && (item.hasSubMenu())) {
                // Once the recursion starts, every deeper sub-menu level is tinted too.
                tintIcons(item.getSubMenu(), true);
            }
        }
    }

    /** The first parent screen of this app that exists, or null when up has nowhere to go. */
    private Class<?> findParentClass() {
        if (!isParentReachable()) {
            return null;
        }
        for (String className : getParentClassNamesArray()) {
            try {
                // Class.forName also initialises the class it loads.
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                // not part of this app: try the next one
            }
        }
        return null;
    }

    /** Tells what theme a screen runs with. */
    public static class ActivityHelper {

        /**
         * Whether the activity's theme (from the manifest, or the app's) has word in its resource
         * name, ignoring case.
         */
        public boolean hasTheme(Activity activity, String word) {
            try {
                // A theme resource of 0 means the activity and the app set no theme, which answers
                // false before any name lookup. Example: an entry name "Theme_Dark" with word
                // "dark" gives true.
                int themeResId = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                return (themeResId != 0) && (activity.getResources().getResourceEntryName(themeResId)
                        .toLowerCase(Locale.US).contains(word.toLowerCase(Locale.US)));
            } catch (PackageManager.NameNotFoundException e) {
                // An activity the package manager cannot find counts as not having the theme.
                return false;
            }
        }
    }
}
