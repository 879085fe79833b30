/*
 * Reads one stored setting, the player type, from the default shared preferences and turns it back
 * into its enum constant.
 */
package com.ixlerel.dev470543.app690908;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the app's default shared preferences.
 */
public final class PodcastPreferences {

    /** Preference key of the player type, stored as a {@link PlayerType} name. */
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The chosen player type; {@link PlayerType#STREAM} when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // A stored name that is no PlayerType constant makes valueOf throw
        // IllegalArgumentException; the name must match the constant exactly, case included.
        return PlayerType.valueOf(name);
    }
}
