/*
 * Handles one request at a time on the IntentService worker thread. It checks that the named file
 * exists among the app's internal files, parses it with AudioCacheMap.readFrom and registers the
 * result with AudioCacheService. The outcome becomes the suffix of the broadcast action, which
 * LocalBroadcastManager delivers only inside this process.
 */
package com.ixlerel.dev470543.app690908;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Reads a cache file written by AudioCacheSaver from the app's internal files, registers the map
 * under its file name (AudioCacheService.registerCache) and answers with exactly one LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR broadcast, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.ixlerel.dev470543.app690908.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ixlerel.dev470543.app690908.extra.MERGE_AND_DELETE";

    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** A stop from outside turns a load not yet registered into CANCELLED. */
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // A null or empty name is treated like an absent file, so readFrom is only reached for an
        // existing regular file.
        if (fileName == null || fileName.length() == 0 || !getFileStreamPath(fileName).isFile()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap cache = AudioCacheMap.readFrom(this, fileName);
                // Checked after the read, so a stop during a long parse still keeps the map out of
                // the registry.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(fileName, cache);
                    result = "LOADED";
                }
            } catch (Exception e) {
                // Any failure, a malformed JSON file among them, ends as ERROR, so a broadcast is
                // still sent.
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent answer = new Intent("com.ixlerel.dev470543.app690908.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, fileName);
        // The flag is not used here, only echoed back (false when absent) for the receiver of the
        // answer.
        answer.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
