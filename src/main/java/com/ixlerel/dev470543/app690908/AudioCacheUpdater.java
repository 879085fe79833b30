/*
 * Handles only SET_DOWNLOADED requests on the IntentService worker thread; any other action is
 * dropped without an answer. The map comes from AudioCacheService's registry when one is
 * registered, so that map is changed in place and setStatus notifies its listener. Otherwise it is
 * read from the file, or a new map of default capacity is made. The whole map is then written back
 * with writeTo before the answer is sent.
 */
package com.ixlerel.dev470543.app690908;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Marks a finished download in a cache file other than the selected one. For SET_DOWNLOADED it
 * takes that file's map (the registered one, else the one on disk, else a new one), flags KEY
 * downloaded at PATH, saves the file, and answers with exactly one SAVED, CANCELLED or ERROR
 * broadcast carrying all the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them).
 * It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.ixlerel.dev470543.app690908.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_KEY = "com.ixlerel.dev470543.app690908.extra.KEY";
    private static final String EXTRA_PATH = "com.ixlerel.dev470543.app690908.extra.PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlerel.dev470543.app690908.extra.AUDIO_CACHE_FILENAME";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    /** A stop from outside turns an update not yet written into CANCELLED. */
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            // No broadcast is sent for another action, so a sender waiting for an answer gets
            // none.
            return;
        }
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (key != null && path != null && fileName != null && fileName.length() > 0) {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                if (cache == null) {
                    // A map read or created here is not registered; it is only written back to its
                    // file.
                    cache = getFileStreamPath(fileName).isFile()
                            ? AudioCacheMap.readFrom(this, fileName)
                            : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                // Path and flag are set before the status, so a listener told of DOWNLOADED
                // already sees both.
                cache.setPath(key, path);
                cache.setFlag(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                cache.writeTo(this, fileName);
                result = "SAVED";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent("com.ixlerel.dev470543.app690908.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all the request's extras lets the receiver act on KEY, PATH and the autoplay
        // extras from the answer alone.
        answer.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
