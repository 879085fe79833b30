/*
 * Keeps maps of cached audio items, each an AudioCacheMap stored under a cache file name, and
 * answers item queries and updates from bound clients against the current map. It also drives the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services: it starts them
 * with intents and follows their local broadcasts through four inner receivers. Each status change
 * in a map this service attaches to stamps lastChangeTime and is rebroadcast. A finished save
 * stamps lastSaveTime, and comparing the two decides whether another save is due. Downloads run
 * under a foreground notification; activeDownloads counts them, and when the count returns to zero
 * the service saves if changed and leaves the foreground. onCreate has to run before the other
 * methods, because it creates the broadcast manager, the first map and the receivers.
 */
package com.ixlerel.dev470543.app690908;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
        extends Service
        implements BoundServiceHolder {
    /**
     * Name of the private SharedPreferences file in which markNotFound stores the "notfound_"
     * flags that mergeAndDelete reads.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Map that every item accessor works on. switchCache and a merge-and-delete load replace it,
     * and onDestroy sets it to null, which is why the accessors check it.
     */
    private AudioCacheMap currentCache;
    /**
     * Cache file name that the current map belongs to, empty until a file is selected. Download
     * intents carry it, so replies can be matched to this map or to another file.
     */
    private String currentFileName = "";
    /**
     * Names of the save and the load now running. startSaver and startLoader skip a second request
     * for the same name, and the receivers reset these to "" when the matching reply arrives.
     */
    private String savingFileName, loadingFileName;
    /**
     * Name of a load put off until the running save ends. The saver receiver starts it after
     * SAVED, CANCELLED or ERROR, and startLoader clears it when it starts that name itself.
     */
    private String pendingFileName = "";
    /**
     * Uris whose download is under way. addPending creates the set lazily, and it is set back to
     * null each time it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads begun under the foreground notification. Each final reply for a counted
     * uri lowers it. On reaching zero or less it is clamped to 0, the map is saved if changed and
     * the notification is dropped.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Millisecond timestamps from System.currentTimeMillis, compared by isChanged.
     */
    private long lastSaveTime, lastChangeTime;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Registry of maps by cache file name, static and so shared by the whole process. Through the
     * public static registerCache and getCache, other components can reach a map by name; the
     * ConcurrentHashMap allows access from other threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * When set, cacheStatusListener forwards each status change to it after broadcasting.
     */
    private BoundServiceHolder.StatusListener listener;

    /**
     * Raises the download count and posts the notification under a fixed id. Repeated calls
     * therefore replace one foreground notification instead of stacking new ones.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty key is ignored. A null cache removes the key, and any other cache replaces
     * the entry. The registry is created on the first call that has a key.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key == null || key.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(key, cache);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, and also before any map has been registered.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        } else {
            return null;
        }
    }

    /**
     * Stores a true "notfound_" + fileName flag. mergeAndDelete then declines to start another
     * loader for that file. apply() writes in the background, so the call returns at once.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this service, and bound clients call the
        // public methods through it.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be assigned before any receiver is registered or any broadcast helper runs, since
        // all of them use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the id
        // given to the builder in getNotificationBuilder, or the download notification has no
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A missing map, or the shared emptyMap sentinel, is replaced with a new map of
        // defaultCacheSize() entries. Items added later must not go into the shared sentinel.
        if (currentCache == null || currentCache == AudioCacheMap.emptyMap) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        // Attaching the listener makes each status change stamp lastChangeTime, so isChanged can
        // see that the map has unsaved edits.
        currentCache.statusListener = cacheStatusListener;
        // The null checks register each receiver at most once per instance. onDestroy unregisters
        // the receivers and sets them back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev470543.app690908.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev470543.app690908.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev470543.app690908.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev470543.app690908.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev470543.app690908.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev470543.app690908.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev470543.app690908.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev470543.app690908.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev470543.app690908.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev470543.app690908.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev470543.app690908.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev470543.app690908.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev470543.app690908.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev470543.app690908.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev470543.app690908.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, then saveIfChanged starts a last save while the map still
        // has its callbacks. The callbacks are detached afterwards, because startSaver leaves the
        // map in the static registry, and without this it would keep calling into this destroyed
        // service.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatch on the action. START and SET_ITEM do nothing here beyond keeping the service
        // started. START_NOT_STICKY means the system does not recreate the service after killing
        // it.
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev470543.app690908.AudioCache.action.START")) {

        } else if (action.equals("com.ixlerel.dev470543.app690908.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME extra falls back to currentFileName. If both are empty,
            // saveCache reaches startSaver with an empty name and nothing happens.
            String fileName = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves whether or not the
            // map changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev470543.app690908.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChanged()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.ixlerel.dev470543.app690908.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to currentFileName as SAVE_CACHE. startLoader ignores an empty name
            // and a name that is already loading.
            String fileName = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            startLoader(fileName);
        } else if (action.equals("com.ixlerel.dev470543.app690908.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.ixlerel.dev470543.app690908.AudioCache.action.DOWNLOAD")) {
            // The missing boolean extras default to false. The autoplay PendingIntent may be null,
            // and download then leaves it out of the downloader intent.
            download(
                    intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.FROM_URI"),
                    intent.getBooleanExtra("com.ixlerel.dev470543.app690908.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.ixlerel.dev470543.app690908.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.ixlerel.dev470543.app690908.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.ixlerel.dev470543.app690908.AudioCache.action.DELETE")) {
            // Deletes the file cached for FROM_URI. The boolean result is dropped, since nobody
            // waits for it here.
            deleteCachedFile(intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * fileName must not be null, because length() is called on it. Selecting the current name does
     * nothing. The first selection, made while no name is set, loads the file and keeps items
     * added earlier. Any other switch first registers and saves the current map under its old
     * name. For example, with current "a", selectFile("b") saves "a" and then calls
     * switchCache("b", false).
     */
    public final void selectFile(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        if (currentCache != null) {
            if (fileName.equals(currentFileName)) {
                return;
            }
            // With no earlier name there is nothing to save, so the current map is merged into or
            // becomes the map for fileName.
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchCache(fileName, true);
                return;
            }
            // The map is registered before saving, so the registry holds the old map under the old
            // name even after currentCache moves to the new one.
            registerCache(currentFileName, currentCache);
            saveCache(currentFileName);
        }
        // This is also reached when currentCache is null, after onDestroy, and then a new empty
        // map is created for fileName.
        switchCache(fileName, false);
    }

    /**
     * An unknown name gets a fresh empty map (with load set, the current map) that is registered
     * and filled later by the loader. A known name reuses its map and attaches this service's
     * callbacks. With load set, the current map's entries are merged into it first, so items added
     * before the file was chosen are kept. currentFileName is set last in both cases.
     */
    private void switchCache(String fileName, boolean load) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            if (!load) {
                currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            }
            // With load set and no registered map, the current map itself is reused. Callers pass
            // load only while currentCache is non-null.
            currentCache.statusListener = cacheStatusListener;
            registerCache(fileName, currentCache);
            // The map is registered before the loader starts, so it is already in the registry
            // under fileName while the load runs.
            startLoader(fileName);
        } else {
            cache.deleteCallback = deleteCallback;
            cache.statusListener = cacheStatusListener;
            if (load) {
                if (currentCache != null && cache != currentCache) {
                    cache.mergeFrom(currentCache);
                }
            }
            currentCache = cache;
        }
        currentFileName = fileName;
    }

    /**
     * Saves currentCache under the given name, whatever name the map was last selected under.
     * selectFile calls it before the switch, so the old name gets the old map.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Writes the current map only when isChanged; with no current name, startSaver returns at
     * once.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Starts the loader in merge-and-delete mode for another cache file. The LOADED handler then
     * merges the current entries into that file's map, adopts that map as current and deletes the
     * file. fileName must not be null. Nothing happens for an empty name, for a name flagged not
     * found, or for the current name.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        if (notFound) {
            return;
        }
        if (fileName.equals(currentFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ixlerel.dev470543.app690908.extra.FILENAME", fileName);
        intent.putExtra("com.ixlerel.dev470543.app690908.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra. Listeners cannot tie this error to a file or uri.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app690908.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev470543.app690908.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that the file for uri is at filePath. The receivers call it after DOWNLOADED
     * from the downloader and after SAVED from the updater.
     */
    final void broadcastDownloaded(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app690908.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev470543.app690908.extra.FROM_URI", uri);
        intent.putExtra("com.ixlerel.dev470543.app690908.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when the uri is cached and its file is on disk, so no new download starts.
     */
    private void broadcastAlreadyInCache(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app690908.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev470543.app690908.extra.FROM_URI", uri);
        intent.putExtra("com.ixlerel.dev470543.app690908.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a cached file is removed, either by deleteCachedFile or by a map through
     * deleteCallback.
     */
    final void broadcastDeleted(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app690908.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev470543.app690908.extra.FROM_URI", uri);
        intent.putExtra("com.ixlerel.dev470543.app690908.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every caller passes a uri, not a cache file name, as fileName, so FILE carries the uri whose
     * operation failed.
     */
    final void broadcastErrorForFile(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app690908.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev470543.app690908.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixlerel.dev470543.app690908.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * These delegating accessors act on the current map. After onDestroy they do nothing, or
     * return CacheItem.empty(), false or "".
     */
    public final CacheItem getItem(String uri) {
        if (currentCache != null) {
            return currentCache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final void setItemSize(String uri, int size) {
        if (currentCache != null) {
            currentCache.setSize(uri, size);
        }
    }

    public final void setItemFlag(String uri, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(uri, flag);
        }
    }

    public final boolean hasItem(String uri) {
        if (currentCache != null) {
            return currentCache.hasItem(uri);
        }
        return false;
    }

    public final void setItemStatus(String uri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(uri, status);
        }
    }

    public final boolean isCached(String uri) {
        if (currentCache != null) {
            return currentCache.isCached(uri);
        }
        return false;
    }

    public final void setItemSizeAndStatus(String uri, int size, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(uri, size, status);
        }
    }

    public final String getFilePath(String uri) {
        if (currentCache != null) {
            return currentCache.getFilePath(uri);
        }
        return "";
    }

    public final String getPartialPath(String uri) {
        if (currentCache != null) {
            return currentCache.getPartialPath(uri);
        }
        return "";
    }

    /**
     * Shorthand for download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean downloadFile(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true if the uri already has a download running, if its file is already in the cache
     * and on disk, or once a new download is queued. Returns false with no cache, an empty uri, or
     * no storage. Each queued download counts one more active download through
     * showForegroundNotification.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent intent) {
        // This check runs before all others. A repeated request for a uri already downloading
        // returns at once, so it is not counted a second time in activeDownloads.
        if (isPending(uri)) {
            return true;
        }

        if (currentCache != null && uri != null && uri.length() > 0) {
            // A cache hit counts only when the recorded file still exists. If the map says cached
            // but the file is gone from disk, the code falls through and downloads again.
            if (!overwrite) {
                if (currentCache.isCached(uri)) {
                    String filePath = currentCache.getFilePath(uri);
                    File file = new File(filePath);
                    if (file.exists()) {
                        currentCache.setStatus(uri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(uri, filePath);
                        return true;
                    }
                }
            }
            if (CachePrefs.isStorageAvailable()) {
                // Setting QUEUED runs the status listener, which stamps lastChangeTime and
                // broadcasts STATUS_CHANGE before the downloader starts.
                currentCache.setStatus(uri, CacheItem.Status.QUEUED);

                File destDir = new File(currentCache.getDirectory());
                // The result of mkdirs is ignored. It returns false both when the directory
                // already exists and when it cannot be created.
                destDir.mkdirs();
                // TO_PATH is read back only after setPath, so it carries the download path just
                // stored.
                String downloadPath = currentCache.getDownloadPath(uri);
                currentCache.setPath(uri, downloadPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.ixlerel.dev470543.app690908.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.ixlerel.dev470543.app690908.extra.TO_PATH", currentCache.getFilePath(uri));
                downloadIntent.putExtra("com.ixlerel.dev470543.app690908.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.ixlerel.dev470543.app690908.extra.AUTOPLAY", autoplay);
                // The downloader's replies carry this name back, and FileDownloaderReceiver
                // compares it with currentFileName to decide whether they belong to the current
                // map.
                downloadIntent.putExtra("com.ixlerel.dev470543.app690908.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.ixlerel.dev470543.app690908.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    downloadIntent.putExtra("com.ixlerel.dev470543.app690908.extra.AUTOPLAY_INTENT", intent);
                }
                // The caller's overwrite flag only skips the cache-hit check above; the downloader
                // is passed false here.
                downloadIntent.putExtra("com.ixlerel.dev470543.app690908.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.ixlerel.dev470543.app690908.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The notification is posted and counted before the downloader starts, so the
                // service is in the foreground while the download runs.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);

                // The uri is recorded as pending only after startService. A later request for the
                // same uri then returns true at the isPending check.
                addPending(uri);

                return true;
            }
        }
        return false;
    }

    /**
     * Sends CANCEL only for a uri that is QUEUED or DOWNLOADING; anything else is ignored. Nothing
     * local changes here: the status and the download count are updated when the downloader's
     * CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        if (currentCache == null || uri == null || uri.length() <= 0) {
            return;
        }
        CacheItem.Status status = currentCache.getStatus(uri);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.ixlerel.dev470543.app690908.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.ixlerel.dev470543.app690908.extra.FROM_URI", uri);
            intent.putExtra("com.ixlerel.dev470543.app690908.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.ixlerel.dev470543.app690908.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Returns false when there is no map, the uri is empty or uncached, or storage is unavailable.
     * Otherwise it returns true before the delete finishes. If the file exists, a FileDeleteTask
     * removes it. On success the callback clears the flag, sets READY and broadcasts DELETED; on
     * failure it broadcasts an error for the uri. A file already gone is only reset, with no
     * broadcast. An empty path still returns true without doing anything.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (currentCache != null && uri != null && uri.length() > 0
                && CachePrefs.isStorageAvailable() && currentCache.isCached(uri)) {
            final String filePath = currentCache.getFilePath(uri);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean result) {
                            if (result) {
                                currentCache.setFlag(uri, false);
                                currentCache.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, filePath);
                            } else {
                                broadcastErrorForFile(uri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(filePath);
                } else {
                    currentCache.setFlag(uri, false);
                    currentCache.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Entry capacity given to every map this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Skips a null or empty name, a null map, and a name that is already being saved, so a second
     * save of that name while one runs is dropped rather than queued. The map is registered first
     * so it can be found by name through getCache. ContextCompat uses startForegroundService from
     * API 26 and startService below.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cache == null) {
            return;
        }
        if (filename.equals(savingFileName)) {
            return;
        }
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        saveIntent.putExtra("com.ixlerel.dev470543.app690908.extra.FILENAME", filename);
        savingFileName = filename;
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Records the name before starting the loader, so a duplicate request arriving meanwhile is
     * skipped. A deferred load for the same name is cleared because this call has now started it.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFileName)) {
            return;
        }
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.ixlerel.dev470543.app690908.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(loadIntent);
        if (filename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    // True when the cache changed after it was last saved.
    private boolean isChanged() {
        // For example, a change at 1000 ms and a save confirmed at 900 ms give true. When the
        // SAVED reply arrives at 1200 ms, lastSaveTime becomes 1200 and this returns false until
        // the next change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and then reused. setContentText and setProgress change the shared builder, so
     * each build() carries the last values set. A new download resets the text to "" but keeps any
     * progress set earlier.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * False while the set is null, which is the case whenever no download is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * ArraySet ignores duplicates. Adding a uri again on the DOWNLOADING broadcast, after
     * download() already added it, still leaves one entry.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Passed to each map this service creates and set on each map it adopts. It turns the map's
     * delete results into DELETED or ERROR broadcasts, with the uri in FILE on error.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onFileDeleted(String uri, String path, boolean isSuccess) {
            if (isSuccess) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorForFile(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Shared by the saver and loader receivers, so CANCELLED does not tell listeners whether a
     * save or a load was cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app690908.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev470543.app690908.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current file, and after a merge-and-delete with the name of
     * the merged file.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app690908.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev470543.app690908.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once AudioCacheSaver confirms a save, under the SAVED action.
     */
    private void broadcastUpdated(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev470543.app690908.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev470543.app690908.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * For each status change, stamps lastChangeTime so isChanged holds until the next confirmed
     * save, broadcasts STATUS_CHANGE with the status name and uri, then calls the bound listener
     * if one is set. status must not be null, because name() is called on it.
     */
    private BoundServiceHolder.StatusListener cacheStatusListener = new BoundServiceHolder.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev470543.app690908.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev470543.app690908.extra.STATUS", status.name());
            intent.putExtra("com.ixlerel.dev470543.app690908.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Handles downloader replies. A reply is applied to the current map when its
     * AUDIO_CACHE_FILENAME is the current name, or when the current map already holds the uri. For
     * example, a download started under "a" while "b" is now current is applied to b's map only if
     * that map has the uri. On DOWNLOADED it is also sent to AudioCacheUpdater to update "a".
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = (audioCacheFilename != null && audioCacheFilename.equals(currentFileName));
            if ("com.ixlerel.dev470543.app690908.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // currentCache is non-null here: onDestroy unregisters this receiver before it
                    // clears the map.
                    if (isCurrentCache || currentCache.hasItem(uri)) {
                        String filePath = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.TO_PATH");
                        currentCache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        addPending(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.ixlerel.dev470543.app690908.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.ixlerel.dev470543.app690908.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.ixlerel.dev470543.app690908.extra.TO_PATH", filePath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.ixlerel.dev470543.app690908.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || currentCache.hasItem(uri)) {
                        String filePath = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.TO_PATH");
                        currentCache.setFlag(uri, true);
                        // Setting the flag before the status means listeners woken by the
                        // DOWNLOADED status change already see the item as cached.
                        currentCache.setStatus(uri, CacheItem.Status.DOWNLOADED);

                        boolean pending = false;
                        // When autoplay was requested, the PendingIntent passed through the
                        // download is sent. If its sender has cancelled it, the exception is
                        // dropped.
                        if (intent.getBooleanExtra("com.ixlerel.dev470543.app690908.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev470543.app690908.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // pending must be worked out before the uri is removed from the set below;
                        // in the other order isPending would be false and the download would never
                        // be counted off.
                        if (isCurrentCache || isPending(uri)) {
                            pending = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, filePath);

                        if (pending) {
                            --activeDownloads;
                            // The last download has ended. The map is saved if it changed, and
                            // stopForeground(true) removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file, so that file is updated on its own.
                    if (!isCurrentCache) {
                        String filePath = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                                && uri != null && !uri.isEmpty()
                                && filePath != null && !filePath.isEmpty()) {
                            // Copies every extra of the downloader reply, then sets the target
                            // file, key and path explicitly, so the updater receives the same
                            // AUTOPLAY values the downloader sent.
                            Intent updaterIntent = new Intent("com.ixlerel.dev470543.app690908.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.ixlerel.dev470543.app690908.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.ixlerel.dev470543.app690908.extra.KEY", uri);
                            updaterIntent.putExtra("com.ixlerel.dev470543.app690908.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.ixlerel.dev470543.app690908.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || currentCache.hasItem(uri)) {
                        // setProgress takes ints, so the long byte counts are cast. Totals above
                        // 2147483647 bytes do not fit and wrap.
                        long downloadedBytes = intent.getLongExtra("com.ixlerel.dev470543.app690908.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixlerel.dev470543.app690908.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.TO_PATH");
                        // The notification shows only the last path segment.
                        // "/music/cache/track.mp3" gives "track.mp3", "dir\\a.mp3" gives "a.mp3",
                        // and a path with no separator is shown whole.
                        String text = "";
                        if (filePath != null) {
                            text = filePath;
                            int index = text.lastIndexOf('/');
                            if (index < 0) {
                                index = text.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                text = text.substring(index + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int) totalBytes, (int) downloadedBytes, false)
                                .build();
                        // Using the same id as startForeground updates the foreground notification
                        // in place, not posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.ixlerel.dev470543.app690908.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || currentCache.hasItem(uri)) {
                        currentCache.setStatus(uri, CacheItem.Status.CANCELLED);

                        // Counted off only if this service counted it, using the same bookkeeping
                        // as DOWNLOADED but with no autoplay or broadcast.
                        if (isCurrentCache || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // A non-empty downloader message is passed on in the ERROR_MESSAGE extra, with the uri
            // in FILE, as broadcastErrorForFile does. Without one, broadcastError sends an empty FILE.
            if ("com.ixlerel.dev470543.app690908.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || currentCache.hasItem(uri)) {
                        // ERROR status is set before the broadcast, so listeners that query the
                        // item see the failure.
                        currentCache.setStatus(uri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.ixlerel.dev470543.app690908.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.ixlerel.dev470543.app690908.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.ixlerel.dev470543.app690908.extra.FILE", uri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // The bookkeeping matches the CANCELLED branch: the uri leaves the pending
                        // set and the count drops, ending the foreground state at zero.
                        if (isCurrentCache || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies whose FILENAME equals savingFileName, so stale replies for an earlier
     * save are ignored. Only SAVED stamps lastSaveTime. All three outcomes clear savingFileName
     * and then start any load that was put off.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev470543.app690908.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.FILENAME");
                if (file != null && file.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastUpdated(file);
                    savingFileName = "";
                    // Starting the deferred load after the save ends means the loader starts only
                    // once the running save has replied.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.ixlerel.dev470543.app690908.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.FILENAME");
                if (file != null && file.equals(savingFileName)) {
                    broadcastCancelled(file);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.ixlerel.dev470543.app690908.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.FILENAME");
                if (file != null && file.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles loader replies. In merge-and-delete mode the loaded map of another file is adopted
     * as current. In normal mode only a load of the current file is applied.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev470543.app690908.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev470543.app690908.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean mergedAndDeleted = false;
                        if (file != null && file.length() > 0) {
                            // Trace with current "a" after mergeAndDelete("old"). The map of "old"
                            // receives a's entries and becomes currentCache. It is then registered
                            // under "a", and the internal "old" file is deleted. Finally "old" is
                            // flagged not found and leaves the registry, so the next
                            // mergeAndDelete("old") returns early.
                            if (!file.equals(currentFileName)) {
                                AudioCacheMap cache = getCache(file);
                                if (cache != null) {
                                    cache.deleteCallback = deleteCallback;
                                    cache.statusListener = cacheStatusListener;
                                    if (cache != currentCache && currentCache != null) {
                                        cache.mergeFrom(currentCache);
                                    }
                                    currentCache = cache;
                                    // Registering the merged map under currentFileName means a
                                    // later save of the current name writes the merged entries.
                                    registerCache(currentFileName, currentCache);
                                    File internalFile = getFileStreamPath(file);
                                    final String path = internalFile.getAbsolutePath();
                                    if (internalFile.exists()) {
                                        // The delete result is not used, so a failed delete is not
                                        // reported.
                                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void onDeleteFinished(boolean success) {
                                            }
                                        }).execute(path);
                                    }
                                    markNotFound(AudioCacheService.this, file);
                                    if (file != null && file.length() > 0) {
                                        if (cacheMaps != null) {
                                            cacheMaps.remove(file);
                                        }
                                    }
                                    mergedAndDeleted = true;
                                }
                            }
                        }
                        // Only a completed merge stamps lastChangeTime, making isChanged true so
                        // the next save writes the merged map.
                        if (mergedAndDeleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else {
                        // Only a load whose name is still current is applied. switchCache(file,
                        // true) adopts the registered map and merges in entries added while the
                        // load ran.
                        if (file.equals(currentFileName)) {
                            switchCache(file, true);
                            if (file.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            // Marked as changed after the load so the next save includes the
                            // merged entries.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }
            if ("com.ixlerel.dev470543.app690908.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.FILENAME");
                // Only a cancel for the load in flight is reported, and then that load is cleared.
                if (file != null && file.equals(loadingFileName)) {
                    broadcastCancelled(file);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.ixlerel.dev470543.app690908.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev470543.app690908.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file only sets the not-found flag, with no error
                // broadcast, so mergeAndDelete skips it from then on. A normal load reports an
                // error, but only when it is the load in flight.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.ixlerel.dev470543.app690908.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev470543.app690908.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are dropped without a broadcast. In normal mode only the
                // load in flight reports one.
                if (!mergeAndDelete) {
                    if (file != null && file.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads forwarded to another cache file. These
     * replies do not touch the current map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev470543.app690908.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String filePath = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.PATH");

                    boolean pending = false;
                    if (intent.getBooleanExtra("com.ixlerel.dev470543.app690908.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev470543.app690908.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // If the DOWNLOADED branch already removed the uri, because the current map
                    // held it, the uri is no longer pending here. So the count drops only once per
                    // download, while DOWNLOADED is broadcast again.
                    if (isPending(uri)) {
                        pending = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(uri, filePath);

                    if (pending) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // CANCELLED and ERROR from the updater only settle the pending set and the count, with
            // no broadcast to listeners.
            if ("com.ixlerel.dev470543.app690908.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.ixlerel.dev470543.app690908.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }
}
