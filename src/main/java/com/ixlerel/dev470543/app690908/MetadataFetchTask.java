/*
 * Turns a stream uri into its server's SHOUTcast v1 statistics. lookup() checks the uri, builds
 * the 7.html address from its scheme, host and port, fetches it with a browser User-Agent, and
 * hands the text to parse(). Every failure is thrown as a LookupException carrying
 * ERROR_CONNECTION or ERROR_NOT_STATISTICS. onPostExecute then reports to the LookupListener when
 * one was given, or otherwise leaves reporting to TrackInfoTask. The uri field carries the
 * looked-up stream from lookup() to that report.
 */
package com.ixlerel.dev470543.app690908;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up the SHOUTcast v1 statistics of a live stream: execute it with the stream's uri, and it
 * reads {@code <scheme>://<host>:<port>/7.html} of that stream's server, whose body is
 * {@code CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE},
 * into a {@link LookupResult}.
 * <p>
 * It reports either to a {@link TrackInfoTask.Listener} ({@code onResult(LookupResult)} or
 * {@code onError(message)}), or, built with a {@link LookupListener}, to that listener:
 * {@code onLookupFinished(LookupResult)}, or {@code onLookupError(uri, code)} with the stream uri
 * that was looked up and {@link #ERROR_NOT_STATISTICS} or {@link #ERROR_CONNECTION}.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

    /** The server answered, but not with a SHOUTcast v1 statistics page. */
    public static final int ERROR_NOT_STATISTICS = -1;
    /**
     * The uri is not a web address, the server could not be reached or read, or it answered with
     * an HTTP status other than 200.
     */
    public static final int ERROR_CONNECTION = -3;

    /** Receives the statistics of a stream, or the stream uri and code of a failed lookup. */
    public interface LookupListener {
        void onLookupFinished(LookupResult result);

        void onLookupError(String uri, int errorCode);
    }

    /** Thrown inside the task, carrying the code reported to a LookupListener. */
    private static final class LookupException extends IOException {
        final int code;

        LookupException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final LookupListener lookupListener;
    private String uri;

    public MetadataFetchTask(TrackInfoTask.Listener listener) {
        super(listener);
        this.lookupListener = null;
    }

    public MetadataFetchTask(LookupListener lookupListener) {
        super(null);
        this.lookupListener = lookupListener;
    }

    @Override
    Object lookup(String streamUri) throws IOException {
        // Stored before any check, so onLookupError can name the stream even when the uri is
        // rejected just below.
        uri = streamUri;
        Uri stream = Uri.parse(streamUri);
        String scheme = stream.getScheme();
        // Rejects uris without a host or with a scheme other than http or https, such as rtsp or
        // file uris.
        if (stream.getHost() == null || !("http".equals(scheme) || "https".equals(scheme))) {
            throw new LookupException(ERROR_CONNECTION, "Not a web address: " + streamUri);
        }
        String address = scheme + "://" + stream.getHost() + (stream.getPort() != -1 ? ":" + stream.getPort() : "")
                + "/7.html";
        String html;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // SHOUTcast v1 gives its statistics page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new LookupException(ERROR_CONNECTION, "HTTP " + code + " from " + address);
                }
                html = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (LookupException e) {
            // Rethrown unchanged so its code is not replaced by the ERROR_CONNECTION wrapping
            // below.
            throw e;
        } catch (IOException e) {
            // Any other IOException, such as an unknown host or a broken read, is reported as
            // ERROR_CONNECTION.
            throw new LookupException(ERROR_CONNECTION, "Cannot read " + address + ": " + e.getMessage());
        }
        LookupResult result = parse(html);
        if (result == null) {
            throw new LookupException(ERROR_NOT_STATISTICS, "Not SHOUTcast statistics: " + address);
        }
        return result;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            // The bytes are decoded as UTF-8 whatever charset the server declares.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The seven comma-separated values in the page's body (the song title may hold commas), or null. */
    static LookupResult parse(String html) {
        // The text is lower-cased only to find the tags without regard to case; the values are
        // then cut from the original html at the same offsets.
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // The limit of 7 keeps commas inside the title. For the body 5,1,20,100,12,128,A, B this
        // gives current 5, status 1, peak 20, max 100, unique 12, bitrate 128 and title "A, B".
        String[] values = html.substring(start + "<body>".length(), end).split(",", 7);
        // Fewer than seven fields means the page is not a statistics page, and lookup turns null
        // into ERROR_NOT_STATISTICS.
        if (values.length < 7) {
            return null;
        }
        try {
            return new LookupResult(Integer.parseInt(values[1].trim()), Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            // A non-numeric field in the first six also marks the page as not statistics.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (lookupListener == null) {
            super.onPostExecute(result);
        } else if (failure != null) {
            // Exceptions that are not LookupExceptions are reported with ERROR_CONNECTION.
            lookupListener.onLookupError(uri,
                    failure instanceof LookupException ? ((LookupException) failure).code : ERROR_CONNECTION);
        } else {
            lookupListener.onLookupFinished((LookupResult) result);
        }
    }
}
