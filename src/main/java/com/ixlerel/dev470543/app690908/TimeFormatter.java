/*
 * Splits a millisecond count into hours, minutes and seconds with integer division and formats
 * them with US digits.
 */
package com.ixlerel.dev470543.app690908;

import java.util.Locale;

/**
 * Formats a playback position or duration for the music controls.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String format(int ms) {
        // Sub-second remainders are truncated: 65999 ms is 65 s, giving "1:05".
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        // 3725000 ms gives 3725 s, so hours 1, minutes 62 % 60 = 2, seconds 5, formatted as
        // "1:02:05".
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
