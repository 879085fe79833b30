/*
 * Streams an HTTP response body to disk. download() checks the status and content type, reports
 * the total size, and copies the body in 8 KB reads to the .part file while reporting progress
 * once per chunk. It then moves the .part file over the target. The listener can stop the copy by
 * returning true from onProgress, which returns normally without an exception; the finally block
 * always disconnects, and it removes the .part file whenever the move was not reached.
 */
package com.ixlerel.dev470543.app690908;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP. The body is written to a ".part" file beside the target and
 * renamed once complete, so an error or a cancel leaves no partial file at the target. Every
 * failure, a refused content type included, is thrown as an {@link IOException}.
 */
public final class HttpDownloader {

    /** Receives the size and the progress of a download. */
    public interface Listener {
        void setTotalBytes(long totalBytes);

        /** Bytes between two progress calls. */
        int getChunkSize();

        /** Returns true to cancel the download. */
        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    public static void download(String fromUri, File toFile, String acceptHeaderValue,
                                Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File partFile = new File(toFile.getPath() + ".part");
        boolean complete = false;
        try {
            if (acceptHeaderValue != null)
                connection.setRequestProperty("Accept", acceptHeaderValue);
            int code = connection.getResponseCode();
            // Any status outside 2xx fails before a file or folder is touched.
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " for " + fromUri);
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped before the check, so "text/HTML; charset=utf-8"
                // is checked as text/html.
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
            }
            // An unknown length (-1) is reported as 0, so the listener never sees a negative
            // total.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            File parent = partFile.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                throw new IOException("Unable to create " + parent);
            long progress = 0;
            // With a chunk size of 65536, the first report comes at the first read that reaches
            // 65536 bytes, and the next at 65536 bytes past that point. Reports therefore land on
            // read boundaries, not on exact multiples.
            long nextReport = listener.getChunkSize();
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    if (progress >= nextReport) {
                        if (listener.onProgress(progress))
                            return;
                        nextReport = progress + listener.getChunkSize();
                    }
                }
            }
            // A last report at the full byte count, which can still cancel before the old target
            // is replaced.
            if (listener.onProgress(progress))
                return;
            // An existing target is deleted first so the rename can take its place; if either step
            // fails, an IOException is thrown and the .part file is removed.
            if (toFile.exists() && !toFile.delete() || !partFile.renameTo(toFile))
                throw new IOException("Unable to write " + toFile);
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete)
                partFile.delete();
        }
    }
}
