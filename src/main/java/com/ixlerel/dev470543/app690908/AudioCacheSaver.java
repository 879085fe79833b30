/*
 * Handles each save on the IntentService worker thread. It looks the map up in AudioCacheService
 * by file name, writes it with AudioCacheMap.writeTo and turns the outcome into the suffix of a
 * local broadcast action. onCreate calls startForeground before any request is handled, with the
 * notification from foregroundNotification, which AudioCacheUpdater shares.
 */
package com.ixlerel.dev470543.app690908;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the cache map registered under a file name (AudioCacheService.getCache) to the app's
 * internal file of that name, and answers with exactly one SAVED, CANCELLED or ERROR broadcast
 * carrying FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.ixlerel.dev470543.app690908.extra.FILENAME";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The plain notification the cache's helper services show while in the foreground, on the
     * channel "audio_cache" that AudioCacheService also uses.
     */
    static Notification foregroundNotification(Context context) {
        // Notification channels exist only from Android 8.0 (API 26). Creating a channel whose id
        // already exists only updates it, so repeating this on every start keeps a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            // IMPORTANCE_LOW shows the notification without sound.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The same notification id is used by AudioCacheUpdater, so both services show one
        // notification slot.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    }

    /** A stop from outside turns a save not yet written into CANCELLED. */
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR is the default, so a map not registered under the name and a failed write both end
        // as ERROR.
        String result = "ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // Cancellation is checked only before the write, so a stop that arrives during writeTo
        // still reports SAVED once the write finishes.
        if (cancelled) {
            result = "CANCELLED";
        } else if (cache != null) {
            try {
                cache.writeTo(this, fileName);
                result = "SAVED";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent("com.ixlerel.dev470543.app690908.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, fileName);
        // The answer always carries the file name, even when it is null.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
