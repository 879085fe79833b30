/*
 * Runs one request per intent on the IntentService worker thread. onHandleIntent reads the item,
 * folder and sound type from the extras. It then calls copyToSharedStorage, which picks a source
 * stream and writes the file into the folder for that type. Next, addToMediaStore replaces any
 * entry for that path and inserts a new one, and its uri becomes the default sound. Success or
 * failure is reported twice, as a local broadcast and as a toast posted to the main thread.
 */
package com.ixlerel.dev470543.app690908;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An {@link IntentService} that makes a playlist track the default ringtone, notification sound or
 * alarm: it copies the track (an asset under the playlist folder, or a remote file: the audio
 * cache's downloaded copy if there is one, else a download) to the shared Ringtones, Notifications
 * or Alarms folder, registers the copy with the media store and sets it with RingtoneManager. The
 * result goes out as a local broadcast (RINGTONE_SET or ERROR) and as a toast.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    /**
     * Extra keys and broadcast actions are prefixed with the class name so they cannot clash with
     * other components' extras.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev470543.app690908.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.ixlerel.dev470543.app690908.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.ixlerel.dev470543.app690908.SetRingtoneService.RINGTONE_TYPE";

    private static final String ACTION_RINGTONE_SET = "com.ixlerel.dev470543.app690908.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.ixlerel.dev470543.app690908.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * The type is RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). Any
     * failure on the way (no such asset, an HTTP error, no media store entry, no right to write
     * the settings) ends in ERROR.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the request sets the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean isSet = false;
        // One catch covers the copy, the media store and the settings call, so any exception
        // leaves isSet false and ends in the ERROR broadcast.
        try {
            File file = copyToSharedStorage(item, folder, type);
            Uri uri = addToMediaStore(file, item, type);
            // A null uri means the insert was refused; the copied file stays on disk but nothing
            // is set.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                isSet = true;
            } else {
                Log.w(TAG, "The media store did not take " + file);
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to set the sound", e);
        }
        Intent broadcast = new Intent(isSet ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // A receiver must list CATEGORY_DEFAULT in its filter to match, since every category of
        // the intent has to be in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // The title falls back to an empty string so the failure toast can still be built when no
        // item came with the intent.
        String title = item != null ? item.title : "";
        showToast(getString(isSet ? R.string.ringtone_set_done : R.string.ringtone_set_failed, title, getString(getTypeLabel(type))));
    }

    /**
     * Maps the type to its label for the toast; any value but notification or alarm, for example
     * 7, gets the ringtone label.
     */
    private static int getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                return R.string.ringtone;
        }
    }

    /**
     * Uses the same fallback as getTypeLabel, so an unrecognized type is copied to Ringtones.
     */
    private static String getSharedDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The copy keeps the last segment of the track's uri as its name, so setting the same track
     * again overwrites the earlier copy.
     */
    private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getSharedDirectory(type));
        // The result of mkdirs is not checked; if the folder still does not exist, the
        // FileOutputStream below throws and the request ends in ERROR.
        directory.mkdirs();
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        HttpURLConnection connection = null;
        InputStream in;
        // The cache is consulted only for downloadable items; an asset never has a cached path.
        String cachedPath = item.isDownloadable() ? AudioService.getCachedPath(item.uri) : null;
        // Sources are tried in order: asset, cached copy, then a fresh download. With folder
        // "songs" and uri "a.mp3" the asset opened is "songs/a.mp3"; with a null or empty folder
        // it is "a.mp3".
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        } else if (cachedPath != null) {
            in = new FileInputStream(cachedPath);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            int code = connection.getResponseCode();
            // Any status but 200, for example 404, disconnects and throws before anything is
            // written, so no file is created.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            in = connection.getInputStream();
        }
        // The outer finally closes the input and disconnects even when opening or writing the
        // output fails.
        try {
            OutputStream out = new FileOutputStream(file);
            boolean copied = false;
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                copied = true;
            } finally {
                out.close();
                if (!copied) {
                    // a partial copy is no sound to set
                    file.delete();
                }
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    /**
     * The copy is in shared external storage, hence the external audio table. An earlier entry for
     * the same path is removed first, so the media store holds one entry per copy.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        // The absolute path is both the DATA value inserted and the key of the delete below, which
        // is how an earlier entry for the same copy is found.
        String path = file.getAbsolutePath();
        // The MIME type comes from the file's extension, so "a.mp3" yields audio/mpeg; an unknown
        // extension falls back to audio/mpeg.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Exactly one of the three flags is true for TYPE_RINGTONE, TYPE_NOTIFICATION or
        // TYPE_ALARM, and none for any other type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        // insert returns null when the provider does not take the row, which onHandleIntent treats
        // as a failure.
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Toasts need a looper, so the toast is shown from the main thread. */
    private void showToast(final String text) {
        // The application context is used because the service can be destroyed, once its queue is
        // empty, before the posted toast runs.
        final Context context = getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
