/*
 * Runs the ringtone service under Robolectric against a local HTTP server and a fake media
 * provider. It then checks the broadcast the service sent, the copy it wrote to public storage,
 * the row it inserted, the default sound RingtoneManager reports and the toast it showed. setUp
 * must run before each test: it resets the shared provider rows and the local broadcast manager,
 * starts the server and registers a receiver that records every action. setSound starts the
 * service with its three extras and drives its work to the end before any assertion runs.
 */
package com.ixlerel.dev470543.app690908;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's action names and extra keys: every action and extra used here is P
     * followed by its own name, such as P + "ERROR".
     */
    private static final String P = "com.ixlerel.dev470543.app690908.SetRingtoneService.";
    /**
     * Body served at /files/tone.mp3 and written to the cache file; the tests only compare copies
     * with it byte for byte.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 1, 2, 3, 4, 5};

    /** Stands in for the system media provider: keeps the inserted rows and answers their MIME type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; setUp clears it, and
         * the row at index i is the one whose id is i + 1.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row count after adding, so the first insert after setUp returns .../1,
            // which is the uri the tests expect RingtoneManager to hold.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) {
            // Maps the id back to its list index, so id 1 reads rows.get(0); an id of 0, or one
            // past the list, throws instead of giving null.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        /**
         * Delete and update change nothing and query always gives a null cursor, so the stored
         * rows are exactly those that insert added.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private HttpServer server;
    private final List<String> actions = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // screens of earlier tests in this sandbox are not listening here
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Without this, an earlier test's rows would stay, the new row would get a higher id, and
        // rows.get(0) would read the old one.
        MediaProvider.rows.clear();
        // "media" is the authority that MediaStore uris use, so the service's inserts into
        // MediaStore.Audio.Media.EXTERNAL_CONTENT_URI land in this provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Port 0 lets the system pick a free port, which url reads back; only /files/tone.mp3 has
        // a handler, so /files/missing.mp3 gets the server's 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/tone.mp3", exchange -> {
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent matches only if the filter lists all of its categories, so adding the default
        // category also admits broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "audio");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1).get();
        // Robolectric does not run the looper held in the service's mServiceLooper field on its
        // own. Idling it runs the queued start command, and idling the main looper then delivers
        // what that work posted there, such as the local broadcasts.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void remoteFileIsDownloadedRegisteredAndSetAsAlarm() throws Exception {
        setSound(new AudioItem(url("/files/tone.mp3"), "Tone", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_ALARM);

        assertEquals(List.of(P + "RINGTONE_SET"), actions);
        ContentValues row = MediaProvider.rows.get(0);
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The copy is named after the last segment of the url and goes in the public alarms folder
        // because the type is TYPE_ALARM.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone.mp3"), copy);
        assertArrayEquals(AUDIO, Files.readAllBytes(copy.toPath()));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // assertEquals(false, ...) is used rather than assertFalse, so that a missing column, for
        // which getAsBoolean gives null, also fails.
        assertEquals(false, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertEquals(context.getString(R.string.ringtone_set_done, "Tone", context.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void assetOfThePlaylistFolderBecomesTheRingtone() throws Exception {
        // An asset item carries only a file name; with the folder extra "audio" from setSound, the
        // source is assets/audio/low_tone.mp3.
        setSound(new AudioItem("low_tone.mp3", "Low tone", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);

        assertEquals(List.of(P + "RINGTONE_SET"), actions);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "low_tone.mp3");
        try (InputStream asset = context.getAssets().open("audio/low_tone.mp3")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        assertTrue(MediaProvider.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void theAudioCachesDownloadedCopyIsUsedWithoutFetching() throws Exception {
        // The server has no such file; the copy a download left at the cache's path is taken.
        String uri = url("/files/missing.mp3");
        File cached = new File(AudioCacheMap.emptyMap.getDownloadPath(uri));
        cached.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(cached)) {
            out.write(AUDIO);
        }
        try {
            setSound(new AudioItem(uri, "Cached", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_RINGTONE);
        } finally {
            // Deleted even when setSound throws, so the cached copy cannot serve a later test that
            // asks for the same missing url.
            cached.delete();
        }

        assertEquals(List.of(P + "RINGTONE_SET"), actions);
        // The copy takes its name from the url, although the server never had that file.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "missing.mp3");
        assertArrayEquals(AUDIO, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void failedDownloadBroadcastsErrorAndLeavesTheSoundAlone() {
        setSound(new AudioItem(url("/files/missing.mp3"), "Missing", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_NOTIFICATION);

        // The server answers this path with 404, so only the error action is broadcast, no row is
        // inserted and the notification sound stays unset.
        assertEquals(List.of(P + "ERROR"), actions);
        assertTrue(MediaProvider.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(context.getString(R.string.ringtone_set_failed, "Missing", context.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }
}
