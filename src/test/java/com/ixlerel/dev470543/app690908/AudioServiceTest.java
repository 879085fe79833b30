/*
 * Starts AudioService through Robolectric's ServiceController with the same action intents the
 * screens send, and records every local broadcast it emits as a short string. Each test then
 * compares the sequence of state, track, text and error events. Robolectric's shadow media player
 * treats every data source as a 5-second track, and the main looper is idled or advanced by hand,
 * so preparation, completion and repeat run in simulated time. Setup clears the shared
 * LocalBroadcastManager, registers the recorder and then creates the service. Tests give it a
 * playlist before sending play, and teardown destroys the service.
 */
package com.ixlerel.dev470543.app690908;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * AudioService driven by intents as the screens drive it, heard through its local broadcasts.
 * The media player is Robolectric's: every data source is a 5 s track.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix from which every action, extra and broadcast name in this test is built.
     */
    private static final String P = "com.ixlerel.dev470543.app690908.";
    /**
     * A screen's class name: it serves as the playlist id and as the class a notification tap
     * should open.
     */
    private static final String OWNER = P + "Audioplayer_1587560182_57afb383e8";
    /**
     * Base of the remote track uris; under the shadow player each of them is a 5 s track from the
     * info provider.
     */
    private static final String BASE = "http://localhost:8765/files/";

    /**
     * Broadcasts in arrival order, in the form built by recorder; tests clear it so they compare
     * only what follows.
     */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The part after the broadcast prefix names the event, and the state, or else the
            // error message, is appended. That gives entries such as STATE_CHANGED:Paused or
            // ERROR:message, while TRACK_CHANGED and the others stay bare.
            String name = intent.getAction().substring((P + "broadcast.").length());
            String state = intent.getStringExtra(P + "extra.STATE");
            String error = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            heard.add(state != null ? name + ":" + state : error != null ? name + ":" + error : name);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Grows with each sent intent, so every startCommand gets a new id, as the system would give.
     */
    private int startId;

    @Before
    public void setUp() {
        // screens of earlier tests in this sandbox are not listening here
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every data source reports 5000 ms of duration and no preparation delay, so a prepare
        // completes on the next idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // Receivers are matched by category as well as action, so the filter needs DEFAULT to let
        // through broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
        // The receiver is registered before the service is created, so nothing the service sends
        // while starting is lost.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** A playlist of the 60182 screen from test arrays (no "playlist" track, so no fetch). */
    private static Playlist playlist(String type, String... files) {
        // Every track gets the same type and the title "Track i"; the descriptions array is new,
        // so every entry stays null.
        String[] types = new String[files.length];
        String[] titles = new String[files.length];
        Arrays.fill(types, type);
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
        }
        return new Playlist.PlaylistExpander(OWNER, "Audioplayer_1587560182_57afb383e8/playlist_4")
                .expand(files, titles, new String[files.length], types).build();
    }

    private void send(String action, int trackIndex) {
        // The explicit component routes the action to AudioService; -1 is sent with actions that
        // take no track index.
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        send(intent);
    }

    private void send(Intent intent) {
        // The command is delivered and then the main looper is idled, so the service's posted work
        // and broadcasts are done before any assert.
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MediaPlayer player() {
        // The service's private player, read by reflection so its shadow can report the data
        // source it was given.
        return ReflectionHelpers.getField(service, "mediaPlayer");
    }

    /**
     * Closing a file descriptor under Robolectric on Java 17 needs the JVM option
     * --add-opens java.base/java.io=ALL-UNNAMED, which the build does not pass; this makes the
     * service's close of the asset descriptor a no-op instead.
     */
    @Implements(AssetFileDescriptor.class)
    public static class ShadowUnclosedAssetFileDescriptor {
        @Implementation
        protected void close() {
        }
    }

    @Test
    @Config(shadows = ShadowUnclosedAssetFileDescriptor.class)
    public void playsAnAssetFromThePlaylistFolder() {
        // The app's audio assets come with the screens' data; an asset every AssetManager holds
        // stands in, stored uncompressed like audio files, so openFd works.
        Playlist assets = playlist("asset", "android-logo-mask.png");
        // The folder names the asset directory that holds this file; openFd has to find it there
        // for playback to start.
        assets.folder = "images";
        service.setPlaylist(assets);
        send(service.getPlayAction(), 0);

        // An asset start broadcasts Preparing, then the track change and its now-playing text, and
        // then Playing once the shadow prepare completes on idle.
        assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Playing"), heard);
        assertTrue(service.isPlaying());
        // An opened asset does not count as streaming.
        assertFalse(service.isStreaming());
        assertEquals(5000, service.getDuration());
        assertEquals("Track 0", service.getNowPlayingText());
    }

    @Test
    public void playsARemoteTrackStreamingWithANotificationThatOpensTheOwnerScreen() {
        service.setPlaylist(playlist("file", BASE + "a.mp3", BASE + "b.mp3"));
        // The index in the intent chooses what plays: 1 is the second track.
        send(service.getPlayAction(), 1);

        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(BASE + "b.mp3"), shadowOf(player()).getDataSource());
        assertEquals("Track 1", service.getNowPlayingText());
        // The content intent of the foreground notification names the owner screen and sets the
        // fromNotification flag.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void answersPauseResumeNextPreviousAndStop() {
        Playlist tracks = playlist("file", BASE + "a.mp3", BASE + "b.mp3", BASE + "c.mp3");
        service.setPlaylist(tracks);
        send(service.getPlayAction(), 0);
        // Two simulated seconds pass, so the pause falls at least 2000 ms into the track.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        heard.clear();

        send(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED:Paused"), heard);
        int pausedAt = service.getCurrentPosition();
        assertTrue(pausedAt >= 2000);
        // The play button sends the playlist's current index: the paused track resumes.
        send(service.getPlayAction(), tracks.getCurrentIndex());
        // Entry 0 is the earlier Paused. Resuming the same track emits only Playing, with no
        // Preparing or track change.
        assertEquals("STATE_CHANGED:Playing", heard.get(1));
        // it goes on from there (the sandbox clock may have moved a few ms since)
        assertTrue(service.getCurrentPosition() >= pausedAt && service.getCurrentPosition() < pausedAt + 500);
        // Next and previous each load a new track, and each repeats the full Preparing, track,
        // text, Playing sequence checked below.
        send(service.getNextAction(), -1);
        assertEquals(BASE + "b.mp3", service.getCurrentItem().uri);
        send(service.getPreviousAction(), -1);
        assertEquals(BASE + "a.mp3", service.getCurrentItem().uri);
        assertEquals(Arrays.asList("STATE_CHANGED:Paused", "STATE_CHANGED:Playing",
                "STATE_CHANGED:Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Playing",
                "STATE_CHANGED:Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Playing"), heard);
        heard.clear();

        send(service.getStopAction(), -1);
        // Stop broadcasts Stopped and the reset text, drops the current item and leaves the
        // foreground.
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "NOW_PLAYING_TEXT_CHANGED"), heard);
        assertNull(service.getCurrentItem());
        assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void followsRepeatAtTheEndOfATrack() {
        Playlist tracks = playlist("file", BASE + "a.mp3", BASE + "b.mp3");
        service.setPlaylist(tracks);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // Six seconds cover the end of the 5 s track and about 1 s of its replay, and the index
        // stays on track 1.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        assertEquals(1, tracks.getCurrentIndex());
        // replayed from the start: about 1 s into its second play
        assertTrue(service.getCurrentPosition() >= 1000 && service.getCurrentPosition() < 2000);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Five more seconds end the replay at about 6 s; with all tracks repeating, the last track
        // wraps to index 0 and keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(0, tracks.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With repeat off the last track ends the playback.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Track 0 is about 1 s in, so ten seconds cover its remaining 4 s and then the 5 s of
        // track 1, which as the last track stops playback.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertTrue(service.isStopped());
        // As with an explicit stop, one more broadcast follows Stopped, so Stopped is second to
        // last.
        assertEquals("STATE_CHANGED:Stopped", heard.get(heard.size() - 2));
    }

    @Test
    public void playsTheDownloadedCopyFromTheCacheWithoutStreaming() throws Exception {
        // The screens select no cache file, so a download lands at the cache map's path for the uri.
        String uri = BASE + "a.mp3";
        // The empty map gives the path where a download of this uri would land; an empty file
        // there is enough for the service to play it instead of the uri.
        File copy = new File(AudioCacheMap.emptyMap.getDownloadPath(uri));
        copy.getParentFile().mkdirs();
        new FileOutputStream(copy).close();
        service.setPlaylist(playlist("file", uri));
        try {
            send(service.getPlayAction(), 0);
        } finally {
            // The file is removed even if the send fails; the player has been given its path by
            // then.
            copy.delete();
        }

        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // The player's data source is the local copy's absolute path, not the remote uri.
        assertEquals(DataSource.toDataSource(copy.getAbsolutePath()), shadowOf(player()).getDataSource());
    }

    /**
     * Action prefix of the owner screen's playlist manager; the PLAY below carries it, and the
     * broadcasts the tests send are built on it.
     */
    private static final String MANAGER = P + "Audioplayer_1587560182_57afb383e8.PlaylistManager.";

    /** The PLAY a finished download sends for track 1 of the 60182 playlist, with its manager's LOAD. */
    private void sendDownloadPlay() {
        Context context = RuntimeEnvironment.getApplication();
        // The LOAD targets the screen's manager service and names a playlist file that does not
        // exist.
        Intent load = new Intent(MANAGER + "action.LOAD").setClassName(context, OWNER + "_PlaylistManager")
                .putExtra(P + "PlaylistManager.extra.FILENAME", "no_such_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", OWNER);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", MANAGER);
        play.putExtra(P + "extra.TITLE", "Track 1");
        // Wrapped as a service PendingIntent with request code 7 and no flags, so the service can
        // start the LOAD itself.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7, load, 0));
        send(play);
    }

    @Test
    public void playAfterDownloadLoadsThePlaylistThroughItsManagerFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String prefix = MANAGER;
        sendDownloadPlay();
        // A PLAY that carries a load intent starts the manager's LOAD first, and the title from
        // the extra already shows as the now-playing text.
        assertEquals(prefix + "action.LOAD", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals("Track 1", service.getNowPlayingText());

        // The manager hands the playlist over on its worker thread, then broadcasts the load.
        Playlist loaded = playlist("file", BASE + "a.mp3", BASE + "b.mp3");
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        // The handover alone starts nothing: playback waits for the PLAYLIST_LOADED broadcast.
        assertFalse(service.isPlaying());
        // The broadcast names the playlist by the same id the PLAY carried, so the service takes
        // the handed-over playlist and plays index 1.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(prefix + "broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "PlaylistManager.extra.PLAYLIST_ID", OWNER));
        shadowOf(Looper.getMainLooper()).idle();

        // Identity, not equality: the service holds the very object that was handed over.
        assertTrue(loaded == service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals(BASE + "b.mp3", service.getCurrentItem().uri);
    }

    @Test
    public void playAfterDownloadGivesUpWhenTheManagerFindsNoPlaylistFile() {
        sendDownloadPlay();
        // A stale file is the screen's to expand: the wait goes on.
        LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent(MANAGER + "broadcast.PLAYLIST_NOT_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "PlaylistManager.extra.STATUS", "STALE"));
        shadowOf(Looper.getMainLooper()).idle();
        // After STALE the waited-for title still shows, so no failure has been reported yet.
        assertEquals("Track 1", service.getNowPlayingText());
        // The LOAD runs in the screen's manager, which has no such file.
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Audioplayer_1587560182_57afb383e8_PlaylistManager manager = Robolectric.buildService(
                Audioplayer_1587560182_57afb383e8_PlaylistManager.class, load).create().startCommand(0, 1).get();
        // The manager's own looper is idled so the LOAD runs, and then the main looper so its
        // not-loaded broadcast reaches the service.
        shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();

        // The failure resets the now-playing text and reports an error naming the title of the
        // track it was waiting for.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED",
                "ERROR:" + service.getString(R.string.audio_player_playlist_not_loaded, "Track 1")), heard);
        assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void aFreshlyLoadedSameIdPlaylistReplacesTheHeldOneKeepingTheTrackInPlay() {
        service.setPlaylist(playlist("file", BASE + "a.mp3", BASE + "b.mp3"));
        send(service.getPlayAction(), 1);
        // Same owner id in a new order; b.mp3, the track in play, is at index 1 here too.
        Playlist reordered = playlist("file", BASE + "c.mp3", BASE + "b.mp3", BASE + "a.mp3");
        AudioService.onPlaylistLoaded(reordered);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(reordered == service.getPlaylist());
        // The new playlist's current index is 1, so the handover keeps playback on the same
        // position without a restart.
        assertEquals(1, reordered.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() {
        // The shadow player throws this IOException when told to open this source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BASE + "gone.mp3"), new java.io.IOException("gone"));
        service.setPlaylist(playlist("file", BASE + "gone.mp3"));
        send(service.getPlayAction(), 0);

        assertTrue(service.isStopped());
        // Only the error is heard, with no Preparing, track change or state broadcast, and its
        // message names the track's title.
        assertEquals(Arrays.asList("ERROR:" + service.getString(R.string.audio_player_error, "Track 0")), heard);
    }
}
