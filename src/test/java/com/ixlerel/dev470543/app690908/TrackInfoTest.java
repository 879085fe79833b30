package com.ixlerel.dev470543.app690908;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;

/** The track-info lookups: stream statistics from the stand-in and their failures. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Collects what a task reports. */
    private static final class Recorder implements TrackInfoTask.Listener, MetadataFetchTask.LookupListener {
        /**
         * onResult and onLookupFinished both store here, so one Recorder serves either listener;
         * lookupCode stays 0 until onLookupError runs.
         */
        Object result;
        String error;
        String lookupUri;
        int lookupCode;

        @Override public void onResult(Object result) { this.result = result; }
        @Override public void onError(String errorMessage) { this.error = errorMessage; }
        @Override public void onLookupFinished(LookupResult result) { this.result = result; }
        @Override public void onLookupError(String uri, int errorCode) { lookupUri = uri; lookupCode = errorCode; }
    }

    @SafeVarargs
    private static <P> void run(TrackInfoTask<P> task, P... sources) throws Exception {
        // Waits at most ten seconds; a task that takes longer fails the test with a
        // TimeoutException.
        task.execute(sources).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static HttpURLConnection listen(String stream) throws Exception {
        HttpURLConnection listener = (HttpURLConnection) new URL(stream).openConnection();
        assertTrue(listener.getInputStream().read(new byte[100]) > 0);
        return listener;
    }

    @Test
    public void streamStatisticsCountTheStandInsListeners() throws Exception {
        StandInServer standIn = StandInServer.start(0);
        String stream = "http://127.0.0.1:" + standIn.getPort() + "/stream";
        HttpURLConnection first = listen(stream);
        HttpURLConnection second = listen(stream);
        try {
            // Three listeners, one of whom leaves: 2 now, 3 at the peak, all from one address.
            listen(stream).disconnect();
            URL statistics = new URL("http://127.0.0.1:" + standIn.getPort() + "/7.html");
            boolean counted = false;
            for (int i = 0; i < 200 && !counted; i++) {
                try (InputStream page = statistics.openStream()) {
                    counted = new String(page.readAllBytes(), StandardCharsets.UTF_8).startsWith("<html><body>2,");
                }
                if (!counted) {
                    Thread.sleep(100);
                }
            }
            assertTrue("the statistics page never showed 2 listeners", counted);
            Recorder recorder = new Recorder();
            // Recorder implements both listener types, so the cast picks the constructor that
            // reports through onResult and onError.
            run(new MetadataFetchTask((TrackInfoTask.Listener) recorder), stream);

            assertNull(recorder.error);
            LookupResult result = (LookupResult) recorder.result;
            assertEquals(Arrays.asList(1, 2, 1, 3, StandInServer.MAX_LISTENERS, 32),
                    Arrays.asList(result.status, result.currentListeners, result.uniqueListeners,
                            result.peakListeners, result.maxListeners, result.bitrate));
            // The title is also the failure message, so a wrong title shows up in the report.
            assertTrue(result.getSongTitle(),
                    Arrays.asList("Low Tone", "Rising Sweep", "Two Tones").contains(result.getSongTitle()));
        } finally {
            first.disconnect();
            second.disconnect();
            standIn.stop();
        }
    }

    @Test
    public void aPageThatIsNotStatisticsIsAnError() throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path under this server answers 200 with the same welcome page, so whatever the
        // task requests, the failure has to come from the content and not from the status.
        web.createContext("/", exchange -> {
            byte[] page = "<html><body><h1>Welcome</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        web.start();
        String stream = "http://127.0.0.1:" + web.getAddress().getPort() + "/live";
        try {
            Recorder plain = new Recorder();
            run(new MetadataFetchTask((TrackInfoTask.Listener) plain), stream);
            assertNull(plain.result);
            assertNotNull(plain.error);

            // The fragments' listener gets the uri it can remember as the last bad stream.
            Recorder fragment = new Recorder();
            // With the fragments' listener, the error comes through onLookupError and carries the
            // stream uri given to the task.
            run(new MetadataFetchTask((MetadataFetchTask.LookupListener) fragment), stream);
            assertNull(fragment.result);
            assertEquals(stream, fragment.lookupUri);
            assertEquals(MetadataFetchTask.ERROR_NOT_STATISTICS, fragment.lookupCode);
        } finally {
            web.stop(0);
        }
    }
}
