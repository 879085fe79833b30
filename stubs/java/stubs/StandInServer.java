/*
 * Plays a SHOUTcast v1 radio and a file server on the loopback address, built from the MP3 files
 * of one folder.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * STAND-IN, not part of the app: a small local HTTP server that plays the part of the radio
 * (SHOUTcast v1) server and of the file server that the app's remote tracks point at. It listens
 * on 127.0.0.1 only and serves:
 * <ul>
 * <li>{@code /files/<name>}: the MP3 files of its folder (default {@code src/main/assets/audio},
 * system property {@code standin.files}), so the bytes are the same as the app's assets;</li>
 * <li>{@code /playlist.m3u} and {@code /playlist.pls}: generated, listing its own files (with their
 * length in seconds and "artist - title" from their ID3 tags) and its {@code /stream} (length -1);</li>
 * <li>{@code /stream}: a live stream (audio/mpeg) that keeps sending the audio of its files in a
 * loop, at their bitrate, until the client closes the connection;</li>
 * <li>{@code /7.html}: SHOUTcast v1 statistics computed from its own /stream connections:
 * {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>}.</li>
 * </ul>
 * The station runs on its own clock from the start of the server, like a radio: the song title
 * and bitrate are those of the file the station is at now, and a new listener joins there.
 * <p>
 * From tests: {@code StandInServer server = StandInServer.start(0); ... server.getPort(); ...
 * server.stop();}. From a shell (port from system property {@code standin.port}, default 8765):
 * {@code java -Dstandin.port=8765 stubs/java/stubs/StandInServer.java}.
 */
public final class StandInServer {

    /** The capacity reported as MAXLISTENERS. */
    public static final int MAX_LISTENERS = 100;

    private static final String STREAM_TITLE = "Stand-in radio";

    private final HttpServer server;
    private final List<Track> tracks;
    private final Map<String, Track> tracksByName = new HashMap<>();
    private final long totalMillis;
    private final long startNanos = System.nanoTime();
    private final Map<String, Integer> listenersByAddress = new HashMap<>();
    private int currentListeners;
    private int peakListeners;
    private volatile boolean stopped;

    /** One audio file of the folder, with what its ID3v2 tag and first MPEG frame say. */
    private static final class Track {
        String name;
        String title = "";
        String artist = "";
        byte[] bytes;
        int audioStart;
        int audioEnd;
        int kbps;

        long millis() {
            return (audioEnd - audioStart) * 8L / kbps;
        }

        int seconds() {
            return (int) Math.round(millis() / 1000.0);
        }
    }

    private StandInServer(int port, File folder) throws IOException {
        tracks = new ArrayList<>();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".mp3"));
        if (files == null || files.length == 0) {
            throw new IOException("No .mp3 files in " + folder.getAbsolutePath());
        }
        Arrays.sort(files);
        long total = 0;
        for (File file : files) {
            Track track = readTrack(file);
            tracks.add(track);
            tracksByName.put(track.name, track);
            total += track.millis();
        }
        totalMillis = total;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Each /stream connection keeps its thread until the listener leaves.
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/files/", this::serveFile);
        server.createContext("/playlist.m3u", this::serveM3u);
        server.createContext("/playlist.pls", this::servePls);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatistics);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1 at the given port (0 picks a free one). */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port, new File(System.getProperty("standin.files", "src/main/assets/audio")));
    }

    /** The port it listens on. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops serving; open streams end at their next write. */
    public void stop() {
        stopped = true;
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInServer standIn = start(Integer.getInteger("standin.port", 8765));
        System.out.println("Stand-in radio/file server on http://localhost:" + standIn.getPort() + "/ ("
                + standIn.tracks.size() + " files); stop with Ctrl-C");
    }

    private static Track readTrack(File file) throws IOException {
        Track track = new Track();
        track.name = file.getName();
        track.bytes = Files.readAllBytes(file.toPath());
        byte[] b = track.bytes;
        int pos = 0;
        if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
            int version = b[3];
            int tagEnd = 10 + syncSafe(b, 6);
            int frame = 10;
            while (frame + 10 <= tagEnd && b[frame] != 0) {
                String id = new String(b, frame, 4, StandardCharsets.ISO_8859_1);
                int size = version >= 4 ? syncSafe(b, frame + 4) : bigEndian(b, frame + 4);
                if ("TIT2".equals(id)) {
                    track.title = text(b, frame + 10, size);
                } else if ("TPE1".equals(id)) {
                    track.artist = text(b, frame + 10, size);
                }
                frame += 10 + size;
            }
            pos = tagEnd;
        }
        while (pos + 4 < b.length && !((b[pos] & 0xFF) == 0xFF && (b[pos + 1] & 0xE0) == 0xE0)) {
            pos++;
        }
        if (pos + 4 >= b.length) {
            throw new IOException("No MPEG audio frame in " + file);
        }
        // MPEG-1 or MPEG-2/2.5 Layer III bitrate tables, in kbit/s.
        boolean mpeg1 = (b[pos + 1] & 0x18) == 0x18;
        int[] kbps = mpeg1
                ? new int[] {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
                : new int[] {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        track.kbps = kbps[(b[pos + 2] & 0xF0) >> 4];
        track.audioStart = pos;
        boolean id3v1 = b.length >= 128 && b[b.length - 128] == 'T' && b[b.length - 127] == 'A'
                && b[b.length - 126] == 'G';
        track.audioEnd = id3v1 ? b.length - 128 : b.length;
        return track;
    }

    private static int syncSafe(byte[] b, int at) {
        return (b[at] & 0x7F) << 21 | (b[at + 1] & 0x7F) << 14 | (b[at + 2] & 0x7F) << 7 | (b[at + 3] & 0x7F);
    }

    private static int bigEndian(byte[] b, int at) {
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
    }

    /** An ID3v2 text frame: an encoding byte, then the text (ISO-8859-1, UTF-16, UTF-16BE or UTF-8). */
    private static String text(byte[] b, int at, int size) {
        Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
                StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
        String value = new String(b, at + 1, size - 1, charsets[b[at] & 3]);
        int nul = value.indexOf('\0');
        return nul >= 0 ? value.substring(0, nul) : value;
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "localhost:" + getPort()) + "/";
    }

    private static String displayTitle(Track track) {
        return track.artist.isEmpty() ? track.title : track.artist + " - " + track.title;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        Track track = tracksByName.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        if (track == null) {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "audio/mpeg", track.bytes);
    }

    private void serveM3u(HttpExchange exchange) throws IOException {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (Track track : tracks) {
            m3u.append("#EXTINF:").append(track.seconds()).append(',').append(displayTitle(track)).append('\n')
                    .append(base(exchange)).append("files/").append(track.name).append('\n');
        }
        m3u.append("#EXTINF:-1,").append(STREAM_TITLE).append('\n').append(base(exchange)).append("stream\n");
        send(exchange, 200, "audio/x-mpegurl", m3u.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void servePls(HttpExchange exchange) throws IOException {
        StringBuilder pls = new StringBuilder("[playlist]\n");
        int n = 0;
        for (Track track : tracks) {
            n++;
            pls.append("File").append(n).append('=').append(base(exchange)).append("files/").append(track.name).append('\n')
                    .append("Title").append(n).append('=').append(displayTitle(track)).append('\n')
                    .append("Length").append(n).append('=').append(track.seconds()).append('\n');
        }
        n++;
        pls.append("File").append(n).append('=').append(base(exchange)).append("stream\n")
                .append("Title").append(n).append('=').append(STREAM_TITLE).append('\n')
                .append("Length").append(n).append("=-1\n")
                .append("NumberOfEntries=").append(n).append("\nVersion=2\n");
        send(exchange, 200, "audio/x-scpls", pls.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The station's position now: {track index, milliseconds into that track}. */
    private long[] stationPosition() {
        long at = (System.nanoTime() - startNanos) / 1_000_000 % totalMillis;
        int index = 0;
        while (at >= tracks.get(index).millis()) {
            at -= tracks.get(index).millis();
            index++;
        }
        return new long[] {index, at};
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenersByAddress.merge(address, 1, Integer::sum);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", STREAM_TITLE);
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            long[] position = stationPosition();
            int index = (int) position[0];
            Track track = tracks.get(index);
            int offset = track.audioStart + (int) (position[1] * track.kbps / 8);
            // A quarter of a second of audio at a time, at the bitrate of the track.
            while (!stopped) {
                int quarter = track.kbps * 1000 / 8 / 4;
                int chunk = Math.min(quarter, track.audioEnd - offset);
                out.write(track.bytes, offset, chunk);
                out.flush();
                offset += chunk;
                if (offset >= track.audioEnd) {
                    index = (index + 1) % tracks.size();
                    track = tracks.get(index);
                    offset = track.audioStart;
                }
                Thread.sleep(250L * chunk / quarter);
            }
        } catch (IOException | InterruptedException e) {
            // The listener has left.
        } finally {
            synchronized (this) {
                currentListeners--;
                listenersByAddress.merge(address, -1, (a, b) -> a + b == 0 ? null : a + b);
            }
            exchange.close();
        }
    }

    private void serveStatistics(HttpExchange exchange) throws IOException {
        Track now = tracks.get((int) stationPosition()[0]);
        String statistics;
        synchronized (this) {
            // STREAMSTATUS is always 1 here, whereas a SHOUTcast v1 server reports 0 while no
            // source is connected.
            statistics = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + listenersByAddress.size() + "," + now.kbps + "," + now.title;
        }
        send(exchange, 200, "text/html",
                ("<html><body>" + statistics + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
