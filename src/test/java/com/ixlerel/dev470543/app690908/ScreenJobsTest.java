/*
 * Robolectric tests that launch each of four player screens, record the local broadcasts from each
 * screen's own PlaylistManager, and drive the one bound AudioService through playback controls,
 * context-menu jobs, menu items and refresh. A second group triggers track-info lookups and polls
 * the main looper until dialog 2 or a toast appears. setUp must run before open, because the
 * broadcast singleton is cleared and the service is bound there. After every click the helpers
 * call AppHost.runStartedServices, so intents the screen started reach the bound service before
 * anything is asserted. tearDown destroys the screens still listed and clears shadow data-source
 * state between tests.
 */
package com.ixlerel.dev470543.app690908;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The screens as the app joins them: the two written for the missing classes (58152, 59088) and
 * the two mended ones (14227, 55392), each with its own title, arrays, row layout, playlist key and
 * file and PlaylistManager on the way from launch to play, pause, next, shuffle, repeat, ringtone,
 * share and refresh; and the track-info lookups of each, through its own fragments $16..$19 where it
 * has them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * Prefix of the extras the managers send; onReceive reads the STATUS extra under it.
     */
    private static final String PM = "com.ixlerel.dev470543.app690908.PlaylistManager.extra.";

    /**
     * The single service bound in setUp. Every helper passes it to runStartedServices, so whatever
     * a screen starts lands on this instance, and walk checks its state.
     */
    private AudioService audioService;
    /**
     * Each entry is a broadcast action without its prefix, plus ":" and the status when one is
     * sent, for example "PLAYLIST_NOT_LOADED:NOT_FOUND". Order is kept, because walk expects index
     * 0 to be the first broadcast of the launch.
     */
    private final List<String> managerEvents = new ArrayList<>();
    /**
     * Controllers opened in this test. walk removes index 0 to leave its screen early, so tearDown
     * destroys only those still listed and never destroys one twice.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.startStandIn();
        // the support library's LocalBroadcastManager is a JVM-wide singleton: the screens of
        // earlier tests must not hear this test's broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        audioService = AppHost.bindAudioService();
    }

    @After
    public void tearDown() {
        // Runs the lifecycle in order (pause, stop, destroy) so each screen unregisters and
        // releases what it holds before the next test.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        // Clears the file-descriptor transform and the registered metadata and exceptions, which
        // otherwise would send a later test's lookups to the keys of this test.
        DataSource.reset();
    }

    /** Launches the screen, records its manager's broadcasts, and runs what it starts. */
    private <T extends Activity> T open(Class<T> type) {
        // Each manager broadcasts under a prefix that names its own screen class, so a receiver
        // only hears the manager of the screen being opened.
        String prefix = "com.ixlerel.dev470543.app690908." + type.getSimpleName() + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) filter.addAction(prefix + name);
        // Intents that carry CATEGORY_DEFAULT match only if the filter lists it; an intent without
        // categories still matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before buildActivity so the broadcasts sent during launch, starting with the
        // NOT_LOADED one, are recorded.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(PM + "STATUS");
                // Strips the prefix, for example
                // "...PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND becomes
                // "PLAYLIST_NOT_LOADED:NOT_FOUND".
                managerEvents.add(intent.getAction().substring(prefix.length()) + (status != null ? ":" + status : ""));
            }
        }, filter);
        // setup() takes the screen through create, start, resume and visible before the test reads
        // its views.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        screens.add(controller);
        T screen = controller.get();
        // Runs the service starts queued during launch, so the playlist is expanded and the first
        // row playing before the list is read.
        AppHost.runStartedServices(audioService);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // An exact 480 by 1600 pass makes the RecyclerView bind and lay out child views; rowTitle
        // and row clicks use getChildAt, which finds only rows that fit in that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return screen;
    }

    private static AudioListAdapter adapter(Activity screen) {
        return (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private static String rowTitle(Activity screen, int row) {
        // getChildAt uses the child index, which equals the adapter position only while the list
        // is unscrolled.
        return ((TextView) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Without this step the service would not yet reflect the click when the caller asserts.
        AppHost.runStartedServices(audioService);
    }

    private static RoboMenuItem rowItem(int group, int row) {
        // The row index travels as the item id and the job as the group id; that is how the
        // screens' onContextItemSelected is fed here.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    /** The first row at or after {@code from} of the given type. */
    private static int rowOf(Activity screen, AudioItem.TrackType type, int from) {
        // Linear scan from from upward; when no row of that type exists, the AssertionError names
        // the type so the failing test shows which kind was missing.
        for (int i = from; i < adapter(screen).getItemCount(); i++)
            if (adapter(screen).getItem(i).type == type) return i;
        throw new AssertionError("no " + type + " row");
    }

    /**
     * Open (title; LOAD → NOT_FOUND → EXPAND through its own manager into rows; the playlist file;
     * the first row played), play a tapped row, pause, next, shuffle, repeat, ringtone and share of
     * a row, refresh by its manager.
     */
    private void walk(Activity screen, String key, String title, Supplier<Playlist> managerPlaylist, String[] firstRows, int ringtoneRow) {
        assertEquals(title, screen.getTitle().toString());
        // The manager's first broadcast on a fresh launch must report the playlist as not found;
        // only then does it expand into rows.
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", managerEvents.get(0));
        assertTrue(managerEvents.toString(), managerEvents.contains("PLAYLIST_EXPANDED"));
        Playlist playlist = managerPlaylist.get();
        assertEquals(screen.getClass().getName(), playlist.id);
        assertEquals(key, playlist.title);
        assertEquals(playlist.size(), adapter(screen).getItemCount());
        // The list must be longer than the named rows, and the row right after them must be a FILE
        // row.
        assertTrue(playlist.size() > firstRows.length);
        assertEquals(AudioItem.TrackType.FILE, adapter(screen).getItem(firstRows.length).type);
        for (int i = 0; i < firstRows.length; i++) assertEquals(firstRows[i], rowTitle(screen, i));
        // The playlist is saved in the files directory as the screen's simple class name plus
        // "_playlist.json".
        assertTrue(new File(screen.getFilesDir(), screen.getClass().getSimpleName() + "_playlist.json").exists());
        // a fresh launch plays the first row once the list and the service are there
        assertEquals(adapter(screen).getItem(0).uri, audioService.getCurrentItem().uri);

        // play a tapped row; the controls follow the service
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // Tapping child 1 only starts the service; running started services makes it play that
        // row.
        AppHost.runStartedServices(audioService);
        assertTrue(audioService.isPlaying());
        assertEquals(playlist.id, audioService.getPlaylist().id);
        assertEquals(adapter(screen).getItem(1).uri, audioService.getCurrentItem().uri);
        assertEquals(audioService.getNowPlayingText(), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // the options menu shares the playing track (a web link adds its uri)
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        // startsWith, because a web link may append its uri after the listening_to text built from
        // row 1's title.
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith(screen.getString(R.string.listening_to, adapter(screen).getItem(1).title)));

        click(screen, R.id.pause);
        assertTrue(audioService.isPaused());
        click(screen, R.id.next);
        // Next after row 1 moves to row 2 even while paused.
        assertEquals(adapter(screen).getItem(2).uri, audioService.getCurrentItem().uri);
        click(screen, R.id.indicator_shuffle);
        // A single press from the launch state is expected to give SHUFFLE, and a single press of
        // repeat to give ONE_TRACK.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());

        // ringtone: SetRingtoneService gets the row's item and the playlist's folder
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.WRITE_SETTINGS");
        AudioItem ringtone = adapter(screen).getItem(ringtoneRow);
        // Group 1 with the ringtone row is expected to start SetRingtoneService.
        screen.onContextItemSelected(rowItem(1, ringtoneRow));
        Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(ringtone.uri, ((AudioItem) set.getParcelableExtra("com.ixlerel.dev470543.app690908.SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals("audio", set.getStringExtra("com.ixlerel.dev470543.app690908.SetRingtoneService.AUDIO_FOLDER"));
        // The expected folder "audio" and type 1 are the extras the screen sets; 0 is only the
        // default when the extra is absent.
        assertEquals(1, set.getIntExtra("com.ixlerel.dev470543.app690908.SetRingtoneService.RINGTONE_TYPE", 0));

        // Group 4 on row 0 is expected to start an ACTION_SEND activity whose text contains row
        // 0's title.
        screen.onContextItemSelected(rowItem(4, 0));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(adapter(screen).getItem(0).title));

        // Cleared so only the broadcasts of the refresh are checked.
        managerEvents.clear();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        AppHost.runStartedServices(audioService);
        assertTrue(managerEvents.toString(), managerEvents.contains("PLAYLIST_EXPANDED"));
        // After a refresh the list again holds exactly as many rows as the manager's playlist.
        assertEquals(managerPlaylist.get().size(), adapter(screen).getItemCount());

        // a refresh that ends after the screen is left hands the expanded playlist to the service
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // remove(0) assumes the walked screen is the only controller; it is destroyed before the
        // pending refresh runs, so tearDown skips it.
        screens.remove(0).pause().stop().destroy();
        AppHost.runStartedServices(audioService);
        // assertSame checks identity: the service holds the manager's own playlist object, not an
        // equal copy.
        assertSame(managerPlaylist.get(), audioService.getPlaylist());
    }

    @Test
    public void screen14227RunsItsJobsThroughItsOwnManager() {
        // Expected key is "<simple name>/playlist_0"; ringtone on row 0.
        walk(open(Audioplayer_1587514227_1d06f7f851.class), "Audioplayer_1587514227_1d06f7f851/playlist_0", "Songs",
                Audioplayer_1587514227_1d06f7f851_PlaylistManager::getCurrentPlaylist,
                new String[] {"Low Tone", "Two Tones"}, 0);
    }

    @Test
    public void screen55392RunsItsJobsThroughItsOwnManager() {
        walk(open(Audioplayer_1587555392_6c3915036a.class), "Audioplayer_1587555392_6c3915036a/playlist_1", "Podcasts",
                Audioplayer_1587555392_6c3915036a_PlaylistManager::getCurrentPlaylist,
                new String[] {"Rising Sweep", "Two Tones (download)"}, 0);
    }

    @Test
    public void screen58152RunsItsJobsThroughItsOwnManager() {
        walk(open(Audioplayer_1587558152_b4d6bbc285.class), "Audioplayer_1587558152_b4d6bbc285/playlist_2", "Favourites",
                Audioplayer_1587558152_b4d6bbc285_PlaylistManager::getCurrentPlaylist,
                new String[] {"Two Tones", "Low Tone (download)"}, 0);
    }

    @Test
    public void screen59088RunsItsJobsThroughItsOwnManager() {
        // This screen's manager exposes getPlaylist instead of getCurrentPlaylist, only one row is
        // named, and the ringtone job uses row 1.
        walk(open(Audioplayer_1587559088_d8051e0b14.class), "Audioplayer_1587559088_d8051e0b14/playlist_3", "Radio",
                Audioplayer_1587559088_d8051e0b14_PlaylistManager::getPlaylist,
                new String[] {"Stand-in Radio"}, 1);
    }

    /** Shows the track info of a row (context menu group 6) and waits until {@code done}. */
    private void trackInfo(Activity screen, int row, BooleanSupplier done) throws InterruptedException {
        // Cleared so a toast left by an earlier lookup is not taken as this one finishing.
        ShadowToast.reset();
        // Reset so a done check on showingTrackInfo waits for this lookup instead of passing on
        // the previous dialog.
        ReflectionHelpers.setField(screen, "showingTrackInfo", false);
        // Android prepares a managed dialog at each showDialog, the host only when it creates one
        screen.removeDialog(2);
        screen.onContextItemSelected(rowItem(6, row));
        // Polls up to 500 times with 20 ms sleeps, about 10 seconds; each sleep lets work off the
        // main thread go on, and idle() runs what it posted back.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserted again after the loop, because the loop also ends when the polls run out.
        assertTrue("track info of row " + row + " not shown", done.getAsBoolean());
    }

    private static boolean showing(Activity screen) {
        // Reads the screen's showingTrackInfo field by reflection.
        return ReflectionHelpers.getField(screen, "showingTrackInfo");
    }

    private static String infoText(Activity screen, int viewId) {
        // Reads from the dialog with id 2 that the screen shows for track info.
        return ((TextView) shadowOf(screen).getDialogById(2).findViewById(viewId)).getText().toString();
    }

    private static void tags(String source, String title, String artist) {
        // Registered under the source key, so a retriever given that source returns these tags;
        // the year "2020" is later checked for a remote file.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
    }

    /**
     * Dialog 2 for a row of each kind, through the screen's own lookups: an asset's tags, a remote
     * file's tags, a stream's statistics from the stand-in's /7.html, and an asset that cannot be
     * opened (the item's own title and description). Returns another FILE row.
     */
    private int infoOfEachKind(Activity screen) throws Exception {
        AudioListAdapter rows = adapter(screen);
        int asset = rowOf(screen, AudioItem.TrackType.ASSET, 0);
        // Maps every file-descriptor source to the key "asset", so an asset opened by descriptor
        // finds the tags registered under that key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        tags("asset", "Asset Tag", "Test Signals");
        trackInfo(screen, asset, () -> showing(screen));
        assertEquals("Asset Tag", infoText(screen, R.id.title_text));
        assertEquals("Test Signals", infoText(screen, R.id.artist_text));
        assertEquals(rows.getItem(asset).description, infoText(screen, R.id.description_text));

        int file = rowOf(screen, AudioItem.TrackType.FILE, 0);
        // A remote file is keyed by its uri string.
        tags(rows.getItem(file).uri, "Remote Tag", "Remote Signals");
        trackInfo(screen, file, () -> showing(screen));
        assertEquals("Remote Tag", infoText(screen, R.id.title_text));
        assertEquals("2020", infoText(screen, R.id.year_text));

        int stream = rowOf(screen, AudioItem.TrackType.STREAM, 0);
        trackInfo(screen, stream, () -> showing(screen));
        // A stream row's dialog title starts with the item title, and its status line starts with
        // the online status text.
        assertTrue(infoText(screen, R.id.title_text).startsWith(rows.getItem(stream).title));
        assertTrue(infoText(screen, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));

        // Pointing the asset row at a name that cannot be opened makes the dialog fall back to the
        // item's own title and hide the artist line.
        rows.getItem(asset).uri = "gone.mp3";
        trackInfo(screen, asset, () -> showing(screen));
        assertEquals(rows.getItem(asset).title, infoText(screen, R.id.title_text));
        assertEquals(View.GONE, shadowOf(screen).getDialogById(2).findViewById(R.id.artist_text).getVisibility());

        // Another FILE row after the first one, kept for an unreadable-file check; the scan throws
        // if there is none.
        return rowOf(screen, AudioItem.TrackType.FILE, file + 1);
    }

    /** Track info of a FILE row whose uri the media retriever cannot read. */
    private void unreadable(Activity screen, int row, BooleanSupplier done) throws InterruptedException {
        // Registers the exception under the same data-source key the retriever will use for this
        // uri, so reading it throws IllegalArgumentException.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(adapter(screen).getItem(row).uri), new IllegalArgumentException("unreadable"));
        trackInfo(screen, row, done);
    }

    /** $19: a remote file that cannot be read ends in the toast, without dialog 2. */
    private void unreadableFileToasts(Activity screen, int row) throws InterruptedException {
        // Done once any toast appears, since no dialog is shown in this case.
        unreadable(screen, row, () -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The flag stays false, which shows dialog 2 was never opened.
        assertEquals(false, showing(screen));
    }

    /** 14227 has no fragments: its TrackInfoTask.Listener callbacks fill dialog 2, a failed file with its own title. */
    @Test
    public void screen14227TrackInfoGoesThroughItsListeners() throws Exception {
        Activity screen = open(Audioplayer_1587514227_1d06f7f851.class);
        int broken = infoOfEachKind(screen);
        // Unlike the other screens, an unreadable file still opens dialog 2, filled with the
        // item's own title.
        unreadable(screen, broken, () -> showing(screen));
        assertEquals(adapter(screen).getItem(broken).title, infoText(screen, R.id.title_text));
    }

    @Test
    public void screen55392TrackInfoGoesThroughItsFragments() throws Exception {
        Activity first = open(Audioplayer_1587555392_6c3915036a.class);
        // recreated while an asset's lookup waits, before its playlist is loaded again, the wait
        // dialog that the system shows again looks the asset up once more
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        tags("asset", "Asset Tag", "Test Signals");
        first.onContextItemSelected(rowItem(6, rowOf(first, AudioItem.TrackType.ASSET, 0)));
        // recreate rebuilds the activity inside the same controller, so get() below returns the
        // new instance.
        screens.get(0).recreate();
        Activity screen = (Activity) screens.get(0).get();
        // Shows dialog 3 by hand, as the system would when restoring the recreated screen.
        screen.showDialog(3);
        for (int i = 0; i < 500 && !showing(screen); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Asset Tag", infoText(screen, R.id.title_text));

        // Runs the started services so the recreated screen reloads its playlist before
        // infoOfEachKind reads its rows.
        AppHost.runStartedServices(audioService);
        unreadableFileToasts(screen, infoOfEachKind(screen));
    }

    @Test
    public void screen58152TrackInfoGoesThroughItsFragments() throws Exception {
        Activity screen = open(Audioplayer_1587558152_b4d6bbc285.class);
        unreadableFileToasts(screen, infoOfEachKind(screen));
    }

    @Test
    public void screen59088TrackInfoGoesThroughItsFragments() throws Exception {
        Audioplayer_1587559088_d8051e0b14 screen = open(Audioplayer_1587559088_d8051e0b14.class);
        // $16: the live stream's statistics from the stand-in's /7.html
        trackInfo(screen, 0, () -> screen.showingTrackInfo);
        assertTrue(infoText(screen, R.id.title_text).startsWith("Stand-in Radio"));
        assertTrue(infoText(screen, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertEquals("A live stream of the stand-in server", infoText(screen, R.id.description_text));
        // A stream that answered leaves lastBadStreamUri null.
        assertEquals(null, screen.lastBadStreamUri);
        // Row 0 is the stream, so the FILE row is searched from index 1 on.
        unreadableFileToasts(screen, rowOf(screen, AudioItem.TrackType.FILE, 1));
    }
}
