/*
 * Tests AudioCacheService against a local HTTP server, with its helper services run by hand. setUp
 * clears the broadcast manager and the service's static cacheMaps, marks external storage mounted
 * and starts the server. It also registers a receiver that records every AudioCache broadcast in
 * order. Each test sends intents or calls service methods, then runs the started services and
 * inspects the recorded broadcasts, the cache state and the files on disk. Cache files in app
 * storage let a test start a new service that reads what an earlier one saved.
 */
package com.ixlerel.dev470543.app690908;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService as the screens join it: its intents and methods, its helper services started
 * by it and run here, and its AudioCache broadcasts. Files come from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the tests build, such as P +
     * "AudioCache.broadcast.DOWNLOADED".
     */
    private static final String P = "com.ixlerel.dev470543.app690908.";
    /**
     * Filled by startServer and then compared byte for byte with downloaded files.
     */
    static final byte[] SONG = new byte[30000];

    private HttpServer server;
    private Application app;
    /**
     * Broadcasts are kept in arrival order, which last() and received() rely on.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Clearing the singleton drops receivers registered by earlier tests, so each test sees
        // only its own broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // cacheMaps is static and would otherwise keep maps from an earlier test, as if in the
        // same process.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Marking storage as mounted gives the service a writable cache directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        server = startServer();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // The filter must list CATEGORY_DEFAULT for intents that carry it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Serves /song.mp3 as audio and /page.html as HTML; anything else is 404. */
    static HttpServer startServer() throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (int i = 0; i < SONG.length; i++) {
            // Byte i holds i cast to a byte, a pattern repeating 0 to 255, so a truncated or
            // reordered copy fails the array comparison.
            SONG[i] = (byte) i;
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every path but /page.html gets SONG as body, including paths answered with 404.
            byte[] body = path.equals("/page.html") ? "<html></html>".getBytes() : SONG;
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.html") ? "text/html" : "audio/mpeg");
            // A .mp3 path other than /song.mp3 gets status 404, for example /missing.mp3; any
            // other path, such as /song.mp3 or /page.html, gets 200.
            exchange.sendResponseHeaders(path.endsWith(".mp3") && !path.equals("/song.mp3") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs every service started so far (and those they start) and delivers the broadcasts. */
    private void runStartedServices() throws Exception {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // asSubclass makes a started service that is not an IntentService fail with
            // ClassCastException.
            Class<? extends IntentService> type = Class.forName(next.getComponent().getClassName()).asSubclass(IntentService.class);
            IntentService service = Robolectric.buildService(type, next).create().startCommand(0, 1).get();
            // The intent is handled only when the service's worker looper is idled. The main
            // looper is idled after each service so broadcasts it sent are delivered and services
            // it started are queued.
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (FileDeleteTask works on a real thread). */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for at most 2000 rounds, about 20 s, then fails through the assertion
        // if the condition still does not hold.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean received(String name) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws IndexOutOfBoundsException when nothing was received.
     */
    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Builds an AudioCache action with the uri in the FROM_URI extra, the form onStartCommand is
     * given here.
     */
    private static Intent action(String name, String uri) {
        return new Intent(P + "AudioCache.action." + name).putExtra(P + "extra.FROM_URI", uri);
    }

    /** A new service (as in a new process: no maps in memory) that selects fileName. */
    private AudioCacheService newService(String fileName) throws Exception {
        // Clearing cacheMaps before create means the new service starts with no maps in memory and
        // has to read selected files from storage.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.selectFile(fileName);
        // Running the started services lets any loading that selectFile starts finish before the
        // test continues.
        runStartedServices();
        return service;
    }

    private void download(AudioCacheService service, String uri) throws Exception {
        // Start id 1 is passed every time.
        service.onStartCommand(action("DOWNLOAD", uri), 0, 1);
        runStartedServices();
    }

    @Test
    public void downloadStoresTheFileAndASecondDownloadIsAlreadyInCache() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = url("/song.mp3");
        download(service, uri);

        assertTrue(received("DOWNLOADING"));
        assertEquals(P + "AudioCache.broadcast.DOWNLOADED", last().getAction());
        String path = service.getFilePath(uri);
        assertEquals(path, last().getStringExtra(P + "extra.TO_PATH"));
        // The file must be inside the service's cache directory, and its bytes must equal SONG.
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);

        // The same uri again: the service answers from the cache with the same path instead of
        // downloading.
        download(service, uri);
        assertEquals(P + "AudioCache.broadcast.ALREADY_IN_CACHE", last().getAction());
        assertEquals(path, last().getStringExtra(P + "extra.TO_PATH"));
        // the answer from the cache leaves no download notification behind
        assertTrue(shadowOf(service).isForegroundStopped());

        // choosing a cache file that has no map yet keeps what was downloaded before
        service.selectFile("audio_cache.dat");
        runStartedServices();
        assertTrue(service.isCached(uri));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = url("/song.mp3");
        download(service, uri);
        File file = new File(service.getFilePath(uri));

        // Deletion runs through FileDeleteTask on a real thread, so the test polls for DELETED
        // instead of running services.
        service.onStartCommand(action("DELETE", uri), 0, 2);
        idleUntil(() -> received("DELETED"));
        assertEquals(uri, last().getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // After deletion the item stays known with status READY rather than being removed.
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
    }

    @Test
    public void savedCacheIsLoadedByANewService() throws Exception {
        AudioCacheService first = newService("audio_cache.dat");
        String uri = url("/song.mp3");
        download(first, uri);
        String path = first.getFilePath(uri);
        // Clearing the list lets last() refer only to what SAVE_CACHE produces.
        broadcasts.clear();
        first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
        runStartedServices();
        assertEquals(P + "AudioCache.broadcast.SAVED", last().getAction());
        // The SAVED broadcast names the file written in its FILENAME extra.
        assertEquals("audio_cache.dat", last().getStringExtra(P + "extra.FILENAME"));

        // A new process: LOAD_CACHE reads the file back, and selecting it makes it current.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat"), 0, 1);
        runStartedServices();
        // Loading alone does not make the map current; isCached is false until the file is
        // selected.
        assertFalse(second.isCached(uri));
        second.selectFile("audio_cache.dat");
        assertTrue(second.isCached(uri));
        assertEquals(path, second.getFilePath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, second.getItem(uri).status);
    }

    @Test
    public void mergeAndDeleteFoldsAnOldCacheFileIntoTheCurrentOne() throws Exception {
        AudioCacheService old = newService("old_cache.dat");
        String uri = url("/song.mp3");
        // Once the download ends the service saves it to old_cache.dat, the file selected when
        // newService created it.
        download(old, uri);   // the download is saved to old_cache.dat when it ends
        assertTrue(app.getFileStreamPath("old_cache.dat").exists());

        // The second service selects another file and so does not see the first service's
        // download.
        AudioCacheService current = newService("audio_cache.dat");
        assertFalse(current.isCached(uri));
        current.mergeAndDelete("old_cache.dat");
        runStartedServices();
        // Merging reads the old map in a started service, then broadcasts LOADED with the entries
        // now in the current map.
        assertEquals(P + "AudioCache.broadcast.LOADED", last().getAction());
        assertTrue(current.isCached(uri));
        // The old file is deleted asynchronously, so the test polls until it is gone.
        idleUntil(() -> !app.getFileStreamPath("old_cache.dat").exists());

        // The merged entries are written to the current file when the service ends.
        current.onDestroy();
        runStartedServices();
        assertTrue(AudioCacheMap.readFrom(app, "audio_cache.dat").isCached(uri));
    }

    @Test
    public void downloadEndingAfterASwitchOfFileIsMarkedInItsOwnFile() throws Exception {
        AudioCacheService service = newService("a.dat");
        String uri = url("/song.mp3");
        // The download intent is queued but does not run until runStartedServices below.
        service.onStartCommand(action("DOWNLOAD", uri), 0, 1);
        // Switching files before the download runs must not move its result into b.dat.
        service.selectFile("b.dat");   // before the download has run
        runStartedServices();

        assertTrue(received("DOWNLOADED"));
        // The entry goes to a.dat, the file selected when the download began: b.dat's map has no
        // item for the uri, while the saved a.dat marks it cached with an existing file.
        assertFalse(service.hasItem(uri));
        AudioCacheMap saved = AudioCacheMap.readFrom(app, "a.dat");
        assertTrue(saved.isCached(uri));
        assertTrue(new File(saved.getFilePath(uri)).exists());
    }

    @Test
    public void failingDownloadEndsInError() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // /missing.mp3 gets status 404 from the test server.
        String uri = url("/missing.mp3");
        download(service, uri);

        assertEquals(P + "AudioCache.broadcast.ERROR", last().getAction());
        // The ERROR broadcast names the uri in its FILE extra and carries the status code in its
        // message.
        assertEquals(uri, last().getStringExtra(P + "extra.FILE"));
        assertTrue(last().getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
        assertFalse(service.isCached(uri));
        // The item is kept with status ERROR and no file is left at its cache path.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }
}
