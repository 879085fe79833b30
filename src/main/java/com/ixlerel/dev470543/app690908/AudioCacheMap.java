/*
 * Holds the download state of tracks for one cache file in an access-ordered LinkedHashMap. Each
 * get or put moves an entry to the newest end, and removeEldestEntry evicts from the other end.
 * The setters create an entry on first use through obtain, and setStatus reports real changes to
 * statusListener outside the lock. writeTo and readFrom keep the entries as a JSON array in the
 * app's internal files, and mergeFrom copies another map's entries in under two separate locks.
 */
package com.ixlerel.dev470543.app690908;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of one cache file, keyed by uri. It holds at most capacity entries: adding one more
 * drops the least recently used entry and deletes its downloaded file, reported to
 * deleteCallback. Every status change is reported to statusListener. The map is used from the
 * main thread and from the helper services' threads, so its methods are synchronized; the
 * callbacks are made outside the lock.
 */
public class AudioCacheMap {
    /** Downloads live in this folder of external storage. */
    private static final String DIRECTORY = "Android/data/com.ixlerel.dev470543.app690908/files/audio_cache";

    /**
     * With capacity 0 every put evicts at once, so the map always stays empty and setters on it
     * have no lasting effect.
     */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    public BoundServiceHolder.StatusListener statusListener;
    public DeleteCallback deleteCallback;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    /** Told when the file of a dropped entry has been deleted, on the main thread. */
    public interface DeleteCallback {
        void onFileDeleted(String uri, String path, boolean success);
    }

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
        // The third argument turns on access order. getItem, isCached, getStatus, getFilePath and
        // every setter move the entry to the newest end; hasItem (containsKey) does not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put of a new key, from readFrom and mergeFrom too. Example
                // with capacity 2 and entries a, b: adding c makes the size 3, so a is dropped and
                // the deletion of its file is started.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                // deleteFile only starts a FileDeleteTask; the entry leaves the map whether or not
                // the deletion later succeeds.
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final CacheItem item) {
        final String path = item.filePath;
        // An entry not flagged downloaded, with an empty path, or whose file is already gone has
        // nothing to delete, and no callback is made then.
        if (!item.downloaded || path.length() == 0 || !new File(path).exists()) {
            return;
        }
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onDeleteFinished(boolean success) {
                // Read when the deletion ends, so the callback in place at that moment is the one
                // told.
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onFileDeleted(item.uri, path, success);
                }
            }
        }).execute(path);
    }

    /** The entry for uri, created if there is none. */
    private CacheItem obtain(String uri) {
        // items.get also marks the entry as just used.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheItem.Status status) {
        // Read once into a local, so a listener cleared from another thread between the check and
        // the call is not called on null.
        BoundServiceHolder.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /** The entry for uri, or an empty entry when there is none. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /** True when the entry is flagged downloaded. */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            // Only a different status counts as a change, so setting the same status twice
            // notifies once.
            changed = item.status != status;
            item.status = status;
        }
        // Notified after the lock is released, so the listener runs without holding the map's
        // monitor.
        if (changed) {
            notifyStatus(uri, status);
        }
    }

    public synchronized void setFlag(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    public synchronized void setPath(String uri, String path) {
        CacheItem item = obtain(uri);
        item.filePath = path;
        // The file name is taken again from each new path: "/a/audio_cache/1a2b3c4d_song.mp3"
        // gives "1a2b3c4d_song.mp3".
        item.fileName = new File(path).getName();
    }

    public synchronized void setSize(String uri, int size) {
        obtain(uri).size = size;
    }

    public void setSizeAndStatus(String uri, int size, CacheItem.Status status) {
        // The two steps take the lock separately, so another thread may see the new size with the
        // old status in between.
        setSize(uri, size);
        setStatus(uri, status);
    }

    /** The path of the entry's file, or "" when there is no entry. */
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.filePath : "";
    }

    /**
     * Where the download of the entry's file is written until it is complete (HttpDownloader's
     * ".part" file beside it), or "" when the entry has no path.
     */
    public synchronized String getPartialPath(String uri) {
        // getFilePath takes the same monitor again, which Java's reentrant locks allow.
        String path = getFilePath(uri);
        return path.length() > 0 ? path + ".part" : "";
    }

    /**
     * The path a new download of uri is stored at in the cache directory: the name the uri
     * suggests, after a hash of the whole uri so that equal names from other uris do not clash.
     */
    public String getDownloadPath(String uri) {
        // Example: a uri whose hashCode is 0x1a2b3c4d and for which URLUtil.guessFileName gives
        // song.mp3 becomes 1a2b3c4d_song.mp3. %08x pads short hashes with zeros and prints a
        // negative hash as its 32-bit two's complement.
        String name = String.format("%08x_%s", uri.hashCode(), URLUtil.guessFileName(uri, null, null));
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public String getDirectory() {
        // Depends on the external storage root at call time; the folder is not created here.
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
    }

    /** Copies the entries of other into this map; an entry of other replaces one of this map. */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under other's lock and put under this one, so the two locks are never
        // held together and two maps merging into each other cannot deadlock.
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                CacheItem copy = new CacheItem(item.uri);
                copy.filePath = item.filePath;
                copy.fileName = item.fileName;
                copy.downloaded = item.downloaded;
                copy.size = item.size;
                copy.status = item.status;
                copies.add(copy);
            }
        }
        synchronized (this) {
            for (CacheItem copy : copies) {
                // Each put counts as a use, so merged entries become the newest. When the total
                // exceeds capacity the least recently used entries are evicted and their files
                // deleted, this map's own entries first.
                items.put(copy.uri, copy);
            }
        }
    }

    /**
     * Writes the entries to the app's internal file fileName as a JSON array of objects, one per
     * entry.
     */
    public void writeTo(Context context, String fileName) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // The JSON is built under the lock and written after it, so the map is not locked during
        // disk I/O.
        synchronized (this) {
            for (CacheItem item : items.values()) {
                JSONObject object = new JSONObject();
                object.put("uri", item.uri);
                object.put("filePath", item.filePath);
                object.put("downloaded", item.downloaded);
                object.put("size", item.size);
                // Status is stored by enum name and read back with valueOf, so renaming a constant
                // makes older files fail to load.
                object.put("status", item.status.name());
                array.put(object);
            }
        }
        // MODE_PRIVATE replaces the file's earlier content.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /** Reads a map written by writeTo back from the app's internal file fileName. */
    public static AudioCacheMap readFrom(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(context.getFileStreamPath(fileName))) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        // Capacity comes from AudioCacheService.defaultCacheSize, not from the file. A file with
        // more entries than that loses its oldest ones while loading, and their downloaded files
        // are deleted; with no deleteCallback set, nobody is told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem(object.getString("uri"));
            item.filePath = object.getString("filePath");
            item.fileName = new File(item.filePath).getName();
            item.downloaded = object.getBoolean("downloaded");
            item.size = object.getInt("size");
            // valueOf throws IllegalArgumentException for an unknown name, and the JSON getters
            // throw JSONException for a missing key; either aborts the whole read.
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            map.items.put(item.uri, item);
        }
        return map;
    }
}
