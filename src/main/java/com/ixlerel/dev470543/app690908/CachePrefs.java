/*
 * Groups the cache settings as static methods: one reads the external storage state on each call,
 * and the other two return fixed answers that callers branch on.
 */
package com.ixlerel.dev470543.app690908;

import android.os.Environment;

/**
 * The audio cache's settings: whether storage for downloads is there, and the fixed choices the
 * screens read when they bring the cache in line with the files on disk.
 */
public final class CachePrefs {
    private CachePrefs() {
    }

    /** Downloads go to external storage, so it must be mounted for writing. */
    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts, so storage that is read-only, shared or removed returns
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded files are kept while they exist on disk. */
    public static boolean isKeepFilesEnabled() {
        return true;
    }

    /** Entries left QUEUED are not queued again by the screens. */
    public static boolean isQueueDownloadEnabled() {
        return false;
    }
}
