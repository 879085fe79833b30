/*
 * Runs FileDownloader as a started service against an in-process HTTP server on a free local port,
 * and records the suffix of each local broadcast it sends. The server returns a 3 MiB body of
 * zeros for any path, typed as HTML for .html paths and as audio otherwise, and for one path it
 * blocks halfway on a latch so a cancel can arrive mid-transfer. Each test builds a request with
 * source, target path and refused types, starts the service, then idles the service's worker
 * looper and the main looper to finish the job and deliver its broadcasts.
 */
package com.ixlerel.dev470543.app690908;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * FileDownloader started as a service with a URL of a local HTTP server and a path: its
 * broadcasts, its refusal of HTML and its cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.ixlerel.dev470543.app690908.";
    /**
     * 3 << 20 is 3145728 bytes, written in two halves of 1572864 bytes each.
     */
    private static final int SIZE = 3 << 20;

    private HttpServer server;
    /**
     * Opens once the slow response has flushed its first half, which lets the test send a cancel
     * mid-transfer.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Lets the slow response write its second half; tearDown also opens it so a handler is never
     * left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> actions = new ArrayList<>();
    private File target;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
        // Port 0 lets the system pick a free port, which request reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A 3 MiB file; /slow.mp3 stops after half of it until the test releases it.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The full length is declared before any byte is written, so the downloader knows the
            // total size.
            exchange.sendResponseHeaders(200, SIZE);
            exchange.getResponseBody().write(new byte[SIZE / 2]);
            if (path.equals("/slow.mp3")) {
                exchange.getResponseBody().flush();
                halfSent.countDown();
                try {
                    // The wait is bounded at 10 s, so a test that never releases cannot block the
                    // handler forever.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            exchange.getResponseBody().write(new byte[SIZE - SIZE / 2]);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + name);
        }
        // The downloader's broadcasts are matched by category as well as action, so DEFAULT must
        // be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction().substring((P + "FileDownloader.broadcast.").length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Release first, so a slow response still waiting finishes instead of leaving its handler
        // blocked when the server stops.
        release.countDown();
        server.stop(0);
    }

    private Intent request(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        intent.putExtra(P + "extra.TO_PATH", target.getAbsolutePath());
        // text/html is the only refused type: such a response ends in ERROR and no file is
        // written.
        ArrayList<String> refused = new ArrayList<>();
        refused.add("text/html");
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", refused);
        return intent;
    }

    private static void runQueued(FileDownloader service) {
        // The worker looper is idled first so the download job runs to its end, then the main
        // looper so the broadcasts it queued reach the receiver.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsTheFileWithItsBroadcasts() throws Exception {
        runQueued(Robolectric.buildService(FileDownloader.class, request("/song.mp3")).create().startCommand(0, 1).get());

        // This 3 MiB file gives exactly two PROGRESS broadcasts between DOWNLOADING and
        // DOWNLOADED.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions);
        // The saved file must equal the served body: SIZE zero bytes.
        assertArrayEquals(new byte[SIZE], Files.readAllBytes(target.toPath()));
    }

    @Test
    public void refusesHtml() {
        runQueued(Robolectric.buildService(FileDownloader.class, request("/page.html")).create().startCommand(0, 1).get());

        assertEquals(List.of("DOWNLOADING", "ERROR"), actions);
        assertFalse(target.exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, request("/slow.mp3")).create().startCommand(0, 1);
        FileDownloader service = controller.get();
        // The test thread waits for the first half to be sent, so the job is mid-transfer when the
        // cancel arrives.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));

        // The cancel carries only the same source uri; the later checks show a cancel for another
        // uri does nothing.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
        cancel.putExtra(P + "extra.FROM_URI", request("/slow.mp3").getStringExtra(P + "extra.FROM_URI"));
        controller.withIntent(cancel).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Only DOWNLOADING and CANCELLED are heard, and the service has called stopSelf.
        assertEquals(List.of("DOWNLOADING", "CANCELLED"), actions);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();   // what the system does after stopSelf
        // Releasing lets the server finish the body; the job must still end without DOWNLOADED or
        // ERROR and leave no target file.
        release.countDown();
        ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread().join(10000);   // the job ends on the service's own thread
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(actions.contains("DOWNLOADED"));
        assertFalse(actions.contains("ERROR"));
        assertFalse(target.exists());

        // a cancel of a download that is not running is no download of its own
        actions.clear();
        // A fresh service gets a cancel for a uri that is not downloading, and it broadcasts
        // nothing.
        Intent other = new Intent(P + "FileDownloader.action.CANCEL", null, RuntimeEnvironment.getApplication(), FileDownloader.class);
        other.putExtra(P + "extra.FROM_URI", request("/other.mp3").getStringExtra(P + "extra.FROM_URI"));
        runQueued(Robolectric.buildService(FileDownloader.class, other).create().startCommand(0, 1).get());
        assertEquals(List.of(), actions);
        // a cancel with no extras at all cancels whatever runs
        runQueued(Robolectric.buildService(FileDownloader.class, new Intent(P + "FileDownloader.action.CANCEL")).create().startCommand(0, 1).get());
        // A cancel with no uri broadcasts CANCELLED even with nothing running, unlike a cancel for
        // an unknown uri.
        assertEquals(List.of("CANCELLED"), actions);
    }
}
