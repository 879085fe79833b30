/*
 * Tests the PlaylistManager IntentServices by starting real intents on them and comparing the
 * broadcasts they send back. Each test registers a receiver for one manager's broadcast prefix
 * with listen, sends its intents through run, and reads the outcome from answers as short action
 * names. The EXPAND tests fetch an M3U and a PLS body from an HttpServer bound to a free local
 * port. ArraysManager supplies the string arrays that the EXPAND extras point at. Every manager
 * keeps its current playlist in static state, so each test sets or clears that playlist before it
 * acts. The last tests drive Playlist's next, previous and shuffle directly on playlists built by
 * assets.
 */
package com.ixlerel.dev470543.app690908;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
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

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The five PlaylistManagers run as IntentServices, answering on LocalBroadcastManager; the
 * expansion fetches M3U and PLS links from a local HTTP server. Plus the play-order rules of
 * Playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The package prefix from which every action and broadcast name is built, e.g. PM60182 +
     * "action.LOAD" or prefix + "broadcast.PLAYLIST_SAVED".
     */
    private static final String P = "com.ixlerel.dev470543.app690908.";
    private static final String PM60182 = P + "Audioplayer_1587560182_57afb383e8.PlaylistManager.";
    /**
     * Extra keys carry no manager part, so the same "PlaylistManager.extra.STATUS" key is read
     * from the broadcasts of all five managers.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * Read and written through the context's file storage (getFileStreamPath), which is also where
     * the tests plant or backdate it.
     */
    private static final String FILE = "test_playlist.json";

    private Application context;
    private HttpServer server;
    private String base;
    /**
     * Every broadcast heard, in order of arrival, across all receivers that listen registered;
     * tests clear it before a phase whose broadcasts they compare.
     */
    private final List<Intent> received = new ArrayList<>();

    /** The manager of 60182 with string arrays given by the test instead of resources. */
    public static class ArraysManager extends Audioplayer_1587560182_57afb383e8_PlaylistManager {
        /**
         * Static because Robolectric builds the service instance itself; keyed by the resource id
         * in the EXPAND extras, so an id never put gives a null array.
         */
        static final Map<Integer, String[]> arrays = new HashMap<>();

        @Override
        public Resources getResources() {
            // Only getStringArray changes; the wrapper keeps the app's assets, metrics and
            // configuration, so every other resource lookup works as before.
            Resources app = super.getResources();
            return new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return arrays.get(id);
                }
            };
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // screens and an AudioService of earlier tests in this sandbox are not running here
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
        // Port 0 lets the OS pick a free port. That is why the PLS body and base read the real
        // port back from getAddress after binding.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Per the expected tracks, "#EXTINF:-1" with the relative "/stream" becomes a STREAM at
        // base + "/stream" titled Radio, and "#EXTINF:123" gives a FILE at base +
        // "/files/song.mp3" titled Song.
        serve("/list.m3u", "#EXTM3U\n#EXTINF:-1,Radio\n/stream\n#EXTINF:123,Song\nfiles/song.mp3\n");
        // Entry 2 has Length2=-1 and no Title2, so the expected list shows it as a STREAM titled
        // "PLS", the title of the link it came from.
        serve("/list.pls", "[playlist]\nFile1=" + "http://127.0.0.1:" + server.getAddress().getPort()
                + "/files/b.mp3\nTitle1=B\nLength1=60\nFile2=http://127.0.0.1:" + server.getAddress().getPort()
                + "/stream\nLength2=-1\nNumberOfEntries=2\n");
        // The contexts are registered before start, so the first request already finds its
        // handler.
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Cleared because the arrays are static and one test overwrites entry 2 of array 1.
        ArraysManager.arrays.clear();
        // Arrays 1 to 4 are parallel, one index per entry: file, title, description and track
        // type; "playlist" marks the two links that EXPAND replaces by their tracks.
        ArraysManager.arrays.put(1, new String[]{"a.mp3", base + "/list.m3u", base + "/list.pls"});
        ArraysManager.arrays.put(2, new String[]{"A", "M3U", "PLS"});
        ArraysManager.arrays.put(3, new String[]{"asset", "m3u link", "pls link"});
        ArraysManager.arrays.put(4, new String[]{"asset", "playlist", "playlist"});
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, String body) {
        // Only the two registered paths have a handler; a request for any other path, such as
        // "/absent.pls", does not receive one of these 200 answers.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared length counts UTF-8 bytes, not chars, so it matches what is written.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        // All five outcomes are heard, so an unexpected broadcast also shows up and breaks the
        // exact list comparisons.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent filter matches only if every category of the intent is in the filter, so a
        // broadcast sent with CATEGORY_DEFAULT still reaches this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private static Intent action(String prefix, String name, String file) {
        // CANCEL intents are built by hand without this helper, so they carry no FILENAME.
        return new Intent(prefix + "action." + name).putExtra(EXTRA + "FILENAME", file);
    }

    /** Starts each intent on one service instance, then runs its worker and the main looper. */
    private <S extends IntentService> void run(Class<S> service, Intent... intents) {
        // The service is created once, and every intent is delivered to that same instance with
        // startId i + 1. The IntentService therefore queues them in order on its single worker; a
        // CANCEL sent after a LOAD can see that LOAD still queued.
        ServiceController<S> controller = Robolectric.buildService(service, intents[0]).create();
        for (int i = 0; i < intents.length; i++) {
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // The worker looper is the IntentService's private mServiceLooper; idling it runs every
        // queued intent before the main looper is drained.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        // LocalBroadcastManager delivers on the main looper, so received fills only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The short name of each broadcast received, with its status when it has one. */
    private List<String> answers() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            String action = intent.getAction();
            // E.g. action "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" gives
            // "PLAYLIST_NOT_LOADED NOT_FOUND"; a broadcast with no status gives just the name.
            names.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        return names;
    }

    private static Playlist assets(String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "asset");
        // Every file name doubles as its own title and description and every entry has type
        // "asset", so expansion copies the names straight into the items.
        return new Playlist.PlaylistExpander("Owner", "Owner/playlist_4").expand(files, files, files, types).build();
    }

    private static String describe(Playlist playlist) {
        // One header line, id|title|folder, then one line per item, e.g. "ASSET a.mp3 A / asset",
        // so a single string comparison covers order, types, URIs and texts.
        StringBuilder text = new StringBuilder(playlist.id + "|" + playlist.title + "|" + playlist.folder);
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            text.append("\n").append(item.type).append(" ").append(item.uri).append(" ").append(item.title).append(" / ").append(item.description);
        }
        return text.toString();
    }

    @Test
    public void loadOfMissingFileIsNotFound() {
        listen(PM60182);
        // A file that is absent gives NOT_FOUND, unlike a file that exists but cannot be parsed
        // (ERROR_LOADING in the next test).
        run(Audioplayer_1587560182_57afb383e8_PlaylistManager.class, action(PM60182, "LOAD", "missing.json"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), answers());
    }

    @Test
    public void aFileThatIsNoPlaylistIsALoadingError() throws Exception {
        java.nio.file.Files.write(context.getFileStreamPath(FILE).toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));
        for (Class<? extends IntentService> manager : List.of(Audioplayer_1587514227_1d06f7f851_PlaylistManager.class,
                Audioplayer_1587555392_6c3915036a_PlaylistManager.class, Audioplayer_1587558152_b4d6bbc285_PlaylistManager.class,
                Audioplayer_1587559088_d8051e0b14_PlaylistManager.class, Audioplayer_1587560182_57afb383e8_PlaylistManager.class)) {
            // E.g. Audioplayer_1587514227_1d06f7f851_PlaylistManager gives P +
            // "Audioplayer_1587514227_1d06f7f851.PlaylistManager.", the prefix scheme that all
            // five managers share.
            String prefix = P + manager.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
            received.clear();
            // Each pass adds a receiver. Receivers from earlier passes hold other prefixes and do
            // not hear this manager.
            listen(prefix);
            run(manager, action(prefix, "LOAD", FILE));
            // The class name is the assertion message, so a failure names the manager that sent
            // the wrong answer.
            assertEquals(manager.getSimpleName(), List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), answers());
        }
    }

    @Test
    public void expandReplacesM3uAndPlsLinksByTheirTracksAndSaves() {
        listen(PM60182);
        // The expected header "Owner|Audioplayer_1587560182_57afb383e8/playlist_4|audio" shows
        // that the expanded playlist takes its id from ownerClassName and its title from key.
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(context);
        shell.key = "Audioplayer_1587560182_57afb383e8/playlist_4";
        shell.ownerClassName = "Owner";
        Audioplayer_1587560182_57afb383e8_PlaylistManager.setCurrentPlaylist(shell.build());
        // SAVE_AFTER_EXPANDING makes the manager also write FILE, which is what adds
        // PLAYLIST_SAVED after PLAYLIST_EXPANDED.
        Intent expand = action(PM60182, "EXPAND", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
        // ArraysManager is used here so that resource ids 1 to 4 resolve to the arrays put in
        // setUp.
        run(ArraysManager.class, expand);

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers());
        Playlist expanded = Audioplayer_1587560182_57afb383e8_PlaylistManager.getCurrentPlaylist();
        // The asset stays first. Each link is replaced in place by its tracks in their file order,
        // and every one of those tracks takes the link's description.
        String tracks = "Owner|Audioplayer_1587560182_57afb383e8/playlist_4|audio"
                + "\nASSET a.mp3 A / asset"
                + "\nSTREAM " + base + "/stream Radio / m3u link"
                + "\nFILE " + base + "/files/song.mp3 Song / m3u link"
                + "\nFILE " + base + "/files/b.mp3 B / pls link"
                + "\nSTREAM " + base + "/stream PLS / pls link";
        assertEquals(tracks, describe(expanded));

        // the saved file holds the expanded tracks
        received.clear();
        // Clearing the playlist forces the LOAD below to rebuild it from the file alone.
        Audioplayer_1587560182_57afb383e8_PlaylistManager.setCurrentPlaylist(null);
        run(Audioplayer_1587560182_57afb383e8_PlaylistManager.class, action(PM60182, "LOAD", FILE));
        assertEquals(List.of("PLAYLIST_LOADED"), answers());
        assertEquals(tracks, describe(Audioplayer_1587560182_57afb383e8_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void linkThatCannotBeFetchedFailsTheExpansion() {
        listen(PM60182);
        // No handler serves this path, and the test expects the whole expansion to fail with one
        // ERROR, not to yield a partial list.
        ArraysManager.arrays.get(1)[2] = base + "/absent.pls";
        Audioplayer_1587560182_57afb383e8_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(context).build());
        run(ArraysManager.class, action(PM60182, "EXPAND", FILE).putExtra(EXTRA + "FILES_RES_ID", 1)
                .putExtra(EXTRA + "TITLES_RES_ID", 2).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4));
        assertEquals(List.of("ERROR ERROR_EXPANDING"), answers());
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() {
        listen(PM60182);
        Playlist playlist = assets("a.mp3", "b.mp3", "c.mp3");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // A shuffled order around current index 1 lets the round trip check that the mode, the
        // index and the order are all stored.
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        Audioplayer_1587560182_57afb383e8_PlaylistManager.setCurrentPlaylist(playlist);
        // Both intents go to one instance in order, so LOAD reads exactly the file that SAVE has
        // just written.
        run(Audioplayer_1587560182_57afb383e8_PlaylistManager.class, action(PM60182, "SAVE", FILE), action(PM60182, "LOAD", FILE));

        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), answers());
        Playlist loaded = Audioplayer_1587560182_57afb383e8_PlaylistManager.getCurrentPlaylist();
        // loaded != playlist proves that a new object came from the file; hasSameOrder also
        // compares the shuffled order, which isEqualTo does not.
        assertTrue(loaded != playlist && loaded.isEqualTo(playlist) && loaded.hasSameOrder(playlist));
        assertEquals(describe(playlist), describe(loaded));
    }

    @Test
    public void fileOlderThanMaxAgeIsStale() throws Exception {
        listen(PM60182);
        new Playlist.PlaylistLoader(assets("a.mp3")).write(context, FILE);
        // 2 * 86400000 ms is two days, so the STALE answer shows that the manager's maximum age is
        // below two days.
        context.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        run(Audioplayer_1587560182_57afb383e8_PlaylistManager.class, action(PM60182, "LOAD", FILE));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), answers());
    }

    @Test
    public void cancelDropsAQueuedLoad() throws Exception {
        listen(PM60182);
        new Playlist.PlaylistLoader(assets("a.mp3")).write(context, FILE);
        // Cleared so the assertNull below proves the LOAD never set a playlist.
        Audioplayer_1587560182_57afb383e8_PlaylistManager.setCurrentPlaylist(null);
        // CANCEL is queued after LOAD, yet the expected outcome is one CANCELLED_LOADING error and
        // no PLAYLIST_LOADED: the cancel drops the LOAD that is still waiting.
        run(Audioplayer_1587560182_57afb383e8_PlaylistManager.class, action(PM60182, "LOAD", FILE), new Intent(PM60182 + "action.CANCEL"));
        assertEquals(List.of("ERROR CANCELLED_LOADING"), answers());
        assertNull(Audioplayer_1587560182_57afb383e8_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandAfterCancelSendsOneCancelledError() {
        listen(PM60182);
        Audioplayer_1587560182_57afb383e8_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(context).build());
        // A cancel that arrives before the EXPAND still stops it, with exactly one error and no
        // PLAYLIST_EXPANDED.
        run(Audioplayer_1587560182_57afb383e8_PlaylistManager.class, new Intent(PM60182 + "action.CANCEL"), action(PM60182, "EXPAND", FILE));
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), answers());
    }

    /**
     * The set and get functions are passed in because manager 59088 names them setPlaylist and
     * getPlaylist; the prefix follows the same "Audioplayer_" + id scheme.
     */
    private <S extends IntentService> void saveThenLoad(Class<S> manager, String id, Consumer<Playlist> set, Supplier<Playlist> get) {
        String prefix = P + "Audioplayer_" + id + ".PlaylistManager.";
        listen(prefix);
        Playlist playlist = assets("a.mp3", "b.mp3");
        set.accept(playlist);
        run(manager, action(prefix, "SAVE", FILE), action(prefix, "LOAD", FILE));
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), answers());
        // Only contents are compared here; without shuffling, the order check of the 60182 test
        // would add nothing.
        assertTrue(get.get() != playlist && get.get().isEqualTo(playlist));
    }

    @Test
    public void manager14227SavesAndLoads() {
        saveThenLoad(Audioplayer_1587514227_1d06f7f851_PlaylistManager.class, "1587514227_1d06f7f851",
                Audioplayer_1587514227_1d06f7f851_PlaylistManager::setCurrentPlaylist, Audioplayer_1587514227_1d06f7f851_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager55392SavesAndLoads() {
        saveThenLoad(Audioplayer_1587555392_6c3915036a_PlaylistManager.class, "1587555392_6c3915036a",
                Audioplayer_1587555392_6c3915036a_PlaylistManager::setCurrentPlaylist, Audioplayer_1587555392_6c3915036a_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager58152SavesAndLoads() {
        saveThenLoad(Audioplayer_1587558152_b4d6bbc285_PlaylistManager.class, "1587558152_b4d6bbc285",
                Audioplayer_1587558152_b4d6bbc285_PlaylistManager::setCurrentPlaylist, Audioplayer_1587558152_b4d6bbc285_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager59088SavesAndLoads() {
        saveThenLoad(Audioplayer_1587559088_d8051e0b14_PlaylistManager.class, "1587559088_d8051e0b14",
                Audioplayer_1587559088_d8051e0b14_PlaylistManager::setPlaylist, Audioplayer_1587559088_d8051e0b14_PlaylistManager::getPlaylist);
    }

    /** The item indexes visited by next(reason) from the current one. */
    private static List<Integer> visits(Playlist playlist, Playlist.AdvanceReason reason, int steps) {
        // An index of -1 marks a next that ran past the end and left no current track.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < steps; i++) {
            playlist.next(reason);
            indexes.add(playlist.getCurrentIndex());
        }
        return indexes;
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist playlist = assets("a", "b", "c");
        playlist.setCurrentIndex(1);
        // With the default repeat mode, COMPLETED from index 1 goes to 2, and the next one ends
        // the playlist (-1).
        assertEquals(List.of(2, -1), visits(playlist, Playlist.AdvanceReason.COMPLETED, 2));
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last index, 2, back to 0.
        assertEquals(List.of(2, 0), visits(playlist, Playlist.AdvanceReason.COMPLETED, 2));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // From 0 under ONE_TRACK, COMPLETED stays on 0 but MANUAL moves on to 1, so repeat-one
        // holds a track only when it completes.
        assertEquals(List.of(0, 1), List.of(visits(playlist, Playlist.AdvanceReason.COMPLETED, 1).get(0),
                visits(playlist, Playlist.AdvanceReason.MANUAL, 1).get(0)));
        playlist.previous();
        playlist.previous();
        // From 1, previous goes to 0 and then wraps to the last index, 2.
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledOrderStartsAtTheCurrentTrackAndPlaysEachOnce() {
        Playlist playlist = assets("a", "b", "c", "d", "e", "f");
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // shuffle keeps the current track where it is, so the shuffled order starts at index 3.
        assertEquals(3, playlist.getCurrentIndex());
        List<Integer> order = visits(playlist, Playlist.AdvanceReason.COMPLETED, 6);
        // Repeat is off, so the sixth next after the five remaining tracks ends the playlist.
        assertEquals(-1, (int) order.get(5));
        // Sorting the five visits shows that each of the other tracks is played exactly once.
        assertEquals(List.of(0, 1, 2, 4, 5), order.subList(0, 5).stream().sorted().collect(java.util.stream.Collectors.toList()));
        playlist.setCurrentIndex(order.get(2));
        playlist.previous();
        // previous steps back along the shuffled order, not the index order: from order[2] it
        // reaches order[1].
        assertEquals(order.get(1), Integer.valueOf(playlist.getCurrentIndex()));
    }
}
