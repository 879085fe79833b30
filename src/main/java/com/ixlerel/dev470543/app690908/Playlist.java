/*
 * Holds the AudioItems of one screen together with a current index and, in SHUFFLE mode, an order
 * array that maps play positions to item indexes. next(), previous() and shuffle() move through
 * that order, while itemAt() and positionOf() translate between positions and indexes.
 * PlaylistBuilder copies string arrays into items unchanged, and PlaylistExpander fetches each
 * playlist link over HTTP and parses its text into entries. PlaylistLoader writes every field, the
 * items and the shuffled order to JSON and rebuilds them. Every path keeps the arrays it started
 * from in files, titles, descriptions and trackTypes.
 */
package com.ixlerel.dev470543.app690908;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * The track list of one player screen: its items, the current item, the play order (sequential,
 * or a shuffled order that starts at the item current when it was shuffled) and the repeat mode.
 * {@link PlaylistBuilder} makes one from a screen's string arrays, {@link PlaylistExpander}
 * replaces its M3U/PLS links by the tracks they list, and {@link PlaylistLoader} saves it to and
 * reads it from a JSON file in internal storage.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum PlaylistSource {AUTOMATIC}

    /** Why the current track moves on: the listener asked for it, or the track played to its end. */
    public enum AdvanceReason {MANUAL, COMPLETED}

    /** Assets of a playlist live in this folder of the assets. */
    static final String ASSET_FOLDER = "audio";

    /**
     * One generator shared by all playlists, so each shuffle() draws a new permutation.
     */
    private static final Random random = new Random();

    /** The class name of the screen that owns the playlist. */
    public String id;
    /** The playlist's key, e.g. "Audioplayer_&lt;id&gt;/playlist_4". */
    public String title;
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The string arrays the playlist was made from (before any expansion). */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    /** Item indexes in shuffled play order; null until first shuffled. */
    private int[] order;

    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
        this.folder = ASSET_FOLDER;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Any index outside the items, -1 included, gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when no item is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index outside the items is stored as -1, so callers may pass a stale index without
        // leaving the playlist in a broken state.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching uses AudioItem.isSameAs, and the first matching row wins.
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items without a uri never match, and a null argument matches nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /**
     * Moves the current item on in play order. A completed track is played again with
     * ONE_TRACK; at the end of the order a completed track wraps with ALL_TRACKS and leaves no
     * current item (-1) otherwise. A MANUAL move always goes to the next track, wrapping at the end.
     */
    public void next(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
            return;
        }
        // In SHUFFLE mode the first move builds the order on demand, starting it at the current
        // item.
        if (shuffleMode == ShuffleMode.SHUFFLE && order == null) shuffle();
        if (currentIndex == -1) {
            // With no current item, the first entry of the play order starts, whatever the reason
            // or the repeat mode.
            currentIndex = itemAt(0);
            return;
        }
        // ONE_TRACK only holds a track that completed; a MANUAL move still advances.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) return;
        // For order [2,0,1] with current item 0, the position is 1, so the next item is 1. An item
        // missing from the order gives position -1 + 1 = 0.
        int position = positionOf(currentIndex) + 1;
        if (position < count) {
            currentIndex = itemAt(position);
        } else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = itemAt(0);
        } else {
            currentIndex = -1;
        }
    }

    /** Moves the current item back in play order, wrapping from the first to the last. */
    public void previous() {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && order == null) shuffle();
        // With no current item the position is taken as 0, so previous() lands on the last item in
        // play order.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex);
        currentIndex = itemAt(position > 0 ? position - 1 : count - 1);
    }

    /** Makes a new shuffled play order that starts at the current item, which stays current. */
    public void shuffle() {
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) rest.add(i);
        }
        Collections.shuffle(rest, random);
        int[] shuffled = new int[items.size()];
        int k = 0;
        // For 4 items with current item 2, rest [0,1,3] might shuffle to [3,0,1], giving order
        // [2,3,0,1]. With no current item, every index is shuffled and none is fixed first.
        if (isValidIndex(currentIndex)) shuffled[k++] = currentIndex;
        for (int index : rest) shuffled[k++] = index;
        order = shuffled;
    }

    /** The item index at a position of the play order. */
    private int itemAt(int position) {
        // The order is used only in SHUFFLE mode and only while its length matches the item count;
        // otherwise positions map straight to indexes.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size() ? order[position] : position;
    }

    private int positionOf(int index) {
        // This is a linear scan of the play order, and it returns -1 when the index is not in it.
        for (int position = 0; position < items.size(); position++) {
            if (itemAt(position) == index) return position;
        }
        return -1;
    }

    /** Both belong to the same screen. */
    public boolean hasSameId(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Both would play the same uris in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) return false;
        for (int position = 0; position < size(); position++) {
            // Each playlist is walked in its own play order, so two shuffled copies match only if
            // they were shuffled alike; two null uris count as equal.
            String uri = getUri(itemAt(position));
            if (uri == null ? other.getUri(other.itemAt(position)) != null : !uri.equals(other.getUri(other.itemAt(position)))) return false;
        }
        return true;
    }

    /** Same screen, same items in the same rows, same current item. */
    public boolean isEqualTo(Object object) {
        if (!(object instanceof Playlist)) return false;
        Playlist other = (Playlist) object;
        // Shuffle mode, order and repeat mode are not compared, so two playlists differing only in
        // those count as equal.
        if (!hasSameId(other) || other.size() != size() || other.currentIndex != currentIndex) return false;
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) return false;
        }
        return true;
    }

    /**
     * Called before {@link #isEqualTo}. Nothing is cached between comparisons, so there is
     * nothing to prepare.
     */
    public static void prepareComparison() {
    }

    /** True when a track type in the arrays is an expandable playlist link with a file. */
    public static boolean hasExpandableTracks(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] links = context.getResources().getStringArray(filesResId);
        // Only rows present in both arrays are scanned, and a playlist type with an empty link
        // does not count. A type that names no TrackType throws IllegalArgumentException.
        for (int i = 0; i < types.length && i < links.length; i++) {
            if (typeOf(types[i]) == AudioItem.TrackType.PLAYLIST && links[i].length() > 0) return true;
        }
        return false;
    }

    private static AudioItem.TrackType typeOf(String trackType) {
        // Trimming and upper-casing in Locale.US lets " playlist " map to PLAYLIST whatever the
        // device language.
        return AudioItem.TrackType.valueOf(trackType.trim().toUpperCase(Locale.US));
    }

    private static String at(String[] array, int index) {
        // A null array, or a row beyond a shorter array, gives "" instead of throwing.
        return array != null && index < array.length ? array[index] : "";
    }

    /** Adds the tracks of the arrays as they are, a playlist link included. */
    private void addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        // The files array sets the row count; titles, descriptions or types that run short fall
        // back through at().
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), typeOf(at(types, i))));
        }
    }

    /** Makes a screen's playlist from its string arrays. */
    public static class PlaylistBuilder {
        public String key;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The owner screen's class name; the context's class by default. */
        public String ownerClassName;
        /**
         * Empty until addTracks is called, so build() without it gives a playlist with no items
         * and null title, description and type arrays.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistBuilder(Context context) {
            ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            // Each call replaces all four arrays, and each resource id must name a string array.
            files = context.getResources().getStringArray(filesResId);
            titles = context.getResources().getStringArray(titlesResId);
            descriptions = context.getResources().getStringArray(descriptionsResId);
            trackTypes = context.getResources().getStringArray(typesResId);
            return this;
        }

        public Playlist build() {
            // ownerClassName becomes the id that hasSameId compares, and key becomes the title.
            Playlist playlist = new Playlist(ownerClassName, key);
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            // The order stays null, so a SHUFFLE playlist is shuffled on its first next() or
            // previous().
            playlist.addTracks(files, titles, descriptions, trackTypes);
            return playlist;
        }
    }

    /**
     * Makes a playlist from string arrays in which each "playlist" track, an http link to an M3U
     * or PLS file, is fetched and replaced by the tracks it lists: entries of unknown length
     * (M3U "#EXTINF:-1", PLS "LengthN=-1") become streams, others remote files. The other tracks
     * pass through. A link that cannot be fetched fails the expansion, and build() gives null.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String[] files;
        public String[] descriptions;
        public String[] titles;
        public String[] trackTypes;

        /**
         * Filled by expand() in array order, with each link's entries in its place, and copied by
         * build().
         */
        private final List<AudioItem> expanded = new ArrayList<>();
        /**
         * These flags are volatile so a thread other than the one running expand() can poll them
         * or call cancel().
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;
        /**
         * Holds the connection of the fetch under way, so cancel() from another thread can
         * disconnect it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = types;
            running = true;
            try {
                // cancelled is checked before each row, and a cancel during a fetch disconnects it
                // so the blocked read ends with an IOException.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem track = new AudioItem(files[i], at(titles, i), at(descriptions, i), typeOf(at(types, i)));
                    if (track.type == AudioItem.TrackType.PLAYLIST) {
                        addListed(track, fetch(track.uri));
                    } else {
                        expanded.add(track);
                    }
                }
                // done becomes true only when every row was handled and no cancel came; an
                // IOException skips this line and leaves done false.
                done = !cancelled;
            } catch (IOException e) {
                // A bad status, an unreachable link or a malformed entry location ends the whole
                // expansion here, and build() then gives null.
                e.printStackTrace();
            } finally {
                running = false;
            }
            return this;
        }

        /** The expanded playlist; null unless the expansion finished. */
        public Playlist build() {
            if (!done || cancelled) return null;
            Playlist playlist = new Playlist(id, title);
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            // order stays null and currentIndex stays -1 on the new playlist.
            playlist.items.addAll(expanded);
            return playlist;
        }

        /** Stops the expansion, breaking off a fetch under way. */
        public void cancel() {
            cancelled = true;
            // Copied to a local first, because fetch() clears the field from the expanding thread.
            HttpURLConnection current = connection;
            if (current != null) current.disconnect();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** The expansion finished, every link expanded. */
        public boolean isDone() {
            return done;
        }

        private String fetch(String link) throws IOException {
            HttpURLConnection http = (HttpURLConnection) new URL(link).openConnection();
            connection = http;
            try {
                // The 15 s limits on connecting and on each read make a silent server fail its
                // link instead of blocking the expansion.
                http.setConnectTimeout(15000);
                http.setReadTimeout(15000);
                int code = http.getResponseCode();
                // Any status outside 2xx fails the link and the expansion.
                if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " for " + link);
                try (InputStream in = http.getInputStream()) {
                    return new String(readAll(in), "UTF-8");
                }
            } finally {
                // Cleared before disconnecting, so a later cancel() does not reach a finished
                // connection.
                connection = null;
                http.disconnect();
            }
        }

        /** Adds the entries of an M3U or PLS text, in their order, resolved against the link. */
        private void addListed(AudioItem link, String text) throws IOException {
            URL base = new URL(link.uri);
            // Splits on CRLF, LF or lone CR line endings.
            String[] lines = text.split("\r?\n|\r");
            // Text that starts with [playlist], after trimming and ignoring case, is read as PLS;
            // anything else is read as M3U.
            if (text.trim().toLowerCase(Locale.US).startsWith("[playlist]")) {
                // The TreeMap keeps entries sorted by number, so File10 follows File2 whatever the
                // line order.
                Map<Integer, String[]> entries = new TreeMap<>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    if (eq < 0) continue;
                    String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
                    String value = line.substring(eq + 1).trim();
                    // The key file3 gives field 0, title3 field 1 and length3 field 2; keys such
                    // as numberofentries or version give -1 and are skipped.
                    int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : key.startsWith("length") ? 2 : -1;
                    if (field < 0) continue;
                    // Strips the 4, 5 or 6 letters of file, title or length, leaving the entry
                    // number.
                    String number = key.substring(field == 0 ? 4 : field == 1 ? 5 : 6);
                    // Keys with no number or a non-digit suffix, such as "file" or "filex", are
                    // dropped.
                    if (number.isEmpty() || !TextUtils.isDigitsOnly(number)) continue;
                    String[] entry = entries.get(Integer.valueOf(number));
                    if (entry == null) entries.put(Integer.valueOf(number), entry = new String[3]);
                    entry[field] = value;
                }
                for (String[] entry : entries.values()) {
                    if (entry[0] == null || entry[0].isEmpty()) continue;
                    // An entry without a File value is skipped. A Length that starts with "-", as
                    // in -1, marks a live stream.
                    addEntry(link, base, entry[0], entry[1], entry[2] != null && entry[2].startsWith("-"));
                }
            } else {
                String entryTitle = null;
                boolean live = false;
                for (String line : lines) {
                    line = line.trim();
                    if (line.isEmpty()) continue;
                    // #EXTINF:-1,Radio One gives live true and title "Radio One", while
                    // #EXTINF:215,Song gives live false; the values hold until the next location
                    // line.
                    if (line.startsWith("#EXTINF:")) {
                        String info = line.substring(8);
                        int comma = info.indexOf(',');
                        live = (comma >= 0 ? info.substring(0, comma) : info).trim().startsWith("-");
                        entryTitle = comma >= 0 ? info.substring(comma + 1).trim() : null;
                    } else if (!line.startsWith("#")) {
                        addEntry(link, base, line, entryTitle, live);
                        // Reset so a title or live flag applies only to the location right after
                        // its #EXTINF.
                        entryTitle = null;
                        live = false;
                    }
                }
            }
        }

        private void addEntry(AudioItem link, URL base, String location, String entryTitle, boolean live) throws IOException {
            // A relative location resolves against the link, so song.mp3 in a list under /a/
            // becomes /a/song.mp3 on the same host. A malformed one throws MalformedURLException,
            // an IOException that fails the expansion.
            String uri = new URL(base, location).toString();
            // An entry without its own title takes the link's title, and every entry takes the
            // link's description.
            String name = entryTitle != null && !entryTitle.isEmpty() ? entryTitle : link.title;
            expanded.add(new AudioItem(uri, name, link.description, live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
        }
    }

    /**
     * Saves a playlist to, and reads one from, a JSON file in internal storage. Reading takes two
     * steps: open() reads the file and its time, parse() makes the playlist. state tells the step
     * under way; another thread may set it to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoaderState {IDLE, OPENING, OPEN, PARSING, WRITING, DONE, ERROR, CANCELLED}

        /**
         * Volatile so another thread can set CANCELLED; enter() never moves the state away from
         * CANCELLED once it is set.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** The file's modification time, set by open(). */
        public long lastModified;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Sets the state unless the loader was cancelled meanwhile. */
        private void enter(LoaderState next) {
            // A cancel is therefore never overwritten by a later step, and the caller can test
            // isCancelled() after each call.
            if (state != LoaderState.CANCELLED) state = next;
        }

        /** Reads the file; a missing file throws FileNotFoundException, content that is no JSON object sets ERROR. */
        public void open(Context context, String fileName) throws IOException {
            enter(LoaderState.OPENING);
            String text;
            try (InputStream in = context.openFileInput(fileName)) {
                // Read only after openFileInput succeeded, so a missing file throws before
                // lastModified changes.
                lastModified = context.getFileStreamPath(fileName).lastModified();
                text = new String(readAll(in), "UTF-8");
            } catch (IOException e) {
                // ERROR is set before rethrowing, so hasError() also reports a missing file.
                enter(LoaderState.ERROR);
                throw e;
            }
            try {
                json = new JSONObject(text);
                enter(LoaderState.OPEN);
            } catch (JSONException e) {
                // Nothing is thrown here and json stays null, so the caller must check hasError();
                // a following parse() throws FileNotFoundException.
                enter(LoaderState.ERROR);
            }
        }

        /** Makes the playlist from the file read by open(). */
        public Playlist parse(Context context) throws IOException {
            if (json == null) throw new FileNotFoundException("not open");
            enter(LoaderState.PARSING);
            try {
                // Missing fields fall back to defaults: id and title to null, folder to
                // ASSET_FOLDER, and the modes to their defaults. An enum name that does not exist
                // throws IllegalArgumentException, which is caught below.
                Playlist result = new Playlist(json.optString("id", null), json.optString("title", null));
                result.folder = json.optString("folder", ASSET_FOLDER);
                result.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
                result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                result.files = strings(json.optJSONArray("files"));
                result.titles = strings(json.optJSONArray("titles"));
                result.descriptions = strings(json.optJSONArray("descriptions"));
                result.trackTypes = strings(json.optJSONArray("trackTypes"));
                // items is required, since getJSONArray throws when it is absent, and each item
                // must have a type.
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                JSONArray shuffled = json.optJSONArray("order");
                // A saved order is restored only when it has one index per item; otherwise it
                // stays null and SHUFFLE reshuffles on the next move.
                if (shuffled != null && shuffled.length() == result.items.size()) {
                    result.order = new int[shuffled.length()];
                    for (int i = 0; i < shuffled.length(); i++) result.order[i] = shuffled.getInt(i);
                }
                // Applied after the items are added, so the index is checked against the loaded
                // rows and an out-of-range index becomes -1.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                enter(LoaderState.DONE);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                // JSON errors and unknown enum names both end as an IOException with ERROR set.
                enter(LoaderState.ERROR);
                throw new IOException("Bad playlist file", e);
            }
        }

        /** Writes the playlist given to the constructor. */
        public void write(Context context, String fileName) throws IOException {
            // Needs a loader built with a playlist, since every field is read from it.
            enter(LoaderState.WRITING);
            try {
                JSONObject out = new JSONObject();
                // org.json's put drops a key whose value is null, and parse's null fallbacks read
                // such fields back as null.
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                out.put("source", playlist.source.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                out.put("files", array(playlist.files));
                out.put("titles", array(playlist.titles));
                out.put("descriptions", array(playlist.descriptions));
                out.put("trackTypes", array(playlist.trackTypes));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                out.put("items", tracks);
                // order is written only once a shuffle has made it, matching parse, which leaves
                // it null when absent.
                if (playlist.order != null) {
                    JSONArray shuffled = new JSONArray();
                    for (int index : playlist.order) shuffled.put(index);
                    out.put("order", shuffled);
                }
                // MODE_PRIVATE replaces any earlier file of that name among the app's private
                // files.
                try (OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes("UTF-8"));
                }
                enter(LoaderState.DONE);
            } catch (JSONException e) {
                enter(LoaderState.ERROR);
                throw new IOException("Cannot write playlist", e);
            } catch (IOException e) {
                enter(LoaderState.ERROR);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoaderState.ERROR;
        }

        /** Reading: opening, open or parsing. */
        public boolean isActive() {
            // OPEN counts as reading, because parse() is still to come.
            return state == LoaderState.OPENING || state == LoaderState.OPEN || state == LoaderState.PARSING;
        }

        /** Writing. */
        public boolean isPersisting() {
            return state == LoaderState.WRITING;
        }

        private static JSONArray array(String[] values) {
            JSONArray result = new JSONArray();
            // A null array is written as an empty one, so parse reads it back with length 0, not
            // null.
            if (values != null) {
                for (String value : values) result.put(value);
            }
            return result;
        }

        private static String[] strings(JSONArray values) throws JSONException {
            // Null only when the key is absent from the file.
            if (values == null) return null;
            String[] result = new String[values.length()];
            for (int i = 0; i < result.length; i++) result[i] = values.getString(i);
            return result;
        }
    }

    /**
     * Reads into memory until the end of the stream; closing the stream is left to the caller.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
