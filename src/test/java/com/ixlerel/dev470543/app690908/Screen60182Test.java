/*
 * Drives the 60182 screen end to end and checks each user action against the bound AudioService
 * and the PlaylistManager's broadcasts. launch builds the screen through its lifecycle and then
 * run executes the services it started, and every later action is again followed by run or idle,
 * so assertions see settled state. Rows exist only after row measures and lays out the
 * RecyclerView by hand; context menus come from the row's own long-press listener and options
 * menus from the screen's callbacks. The service is bound once per test and outlives screen
 * instances, which lets tests destroy a screen, relaunch it and check what carried over.
 */
package com.ixlerel.dev470543.app690908;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.Paths;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Screen 60182 driven like a user: launched through its lifecycle with AudioService bound and the
 * services it starts run as the system would (AppHost), its controls clicked, its options and row
 * context menus chosen, its dialogs read.
 */
@RunWith(RobolectricTestRunner.class)
public class Screen60182Test {

    /**
     * Action prefix of the screen's PlaylistManager; nextStarted().getAction() is compared with PM
     * + "LOAD", "EXPAND" or "SAVE".
     */
    private static final String PM = "com.ixlerel.dev470543.app690908.Audioplayer_1587560182_57afb383e8.PlaylistManager.action.";
    /**
     * Stripped from each heard action, leaving names such as "PLAYLIST_SAVED" in managerSaid.
     */
    private static final String PM_BROADCAST = "com.ixlerel.dev470543.app690908.Audioplayer_1587560182_57afb383e8.PlaylistManager.broadcast.";
    /**
     * Prefix of the extras that the ringtone and alarm entries put on the SetRingtoneService
     * intent.
     */
    private static final String RINGTONE = "com.ixlerel.dev470543.app690908.SetRingtoneService.";
    /**
     * The URI of row 2 after expansion; it keys the retriever's metadata and the download, delete
     * and share checks.
     */
    private static final String REMOTE = "http://localhost:8765/files/rising_sweep.mp3";

    /**
     * Bound in setUp and kept across screen instances, so modes and playlists handed to it outlive
     * a destroyed screen.
     */
    private AudioService service;
    private ActivityController<Audioplayer_1587560182_57afb383e8> controller;
    private Audioplayer_1587560182_57afb383e8 screen;
    /** The PlaylistManager broadcasts seen, by their last name part. */
    private final List<String> managerSaid = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.startStandIn();
        // the support library's LocalBroadcastManager is a JVM-wide singleton: the screens of
        // earlier tests must not hear this test's broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        service = AppHost.bindAudioService();
        IntentFilter filter = new IntentFilter();
        // ERROR is not registered, so managerSaid holds only the four PLAYLIST_ outcomes.
        for (String name : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(PM_BROADCAST + "PLAYLIST_" + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                managerSaid.add(intent.getAction().substring(PM_BROADCAST.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Drops the file-descriptor transform that the track-info test installs, so later tests
        // see the default mapping of data sources.
        DataSource.reset();
    }

    /** Launches the screen through its lifecycle and runs what it starts. */
    private void launch() {
        // setup takes the activity through create, start and resume and makes it visible, which is
        // when the screen starts its LOAD.
        controller = Robolectric.buildActivity(Audioplayer_1587560182_57afb383e8.class).setup();
        screen = controller.get();
        run();
    }

    /** Runs the started services. */
    private void run() {
        // The started services run first; then idle lets the main looper deliver their broadcasts
        // and service callbacks to the screen.
        AppHost.runStartedServices(service);
        idle();
    }

    /** The list's row view at a position, laid out as the screen shows it. */
    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Rows exist only after measure and layout. getChildAt takes the position as a child
        // index, which equals the adapter position only because the list lies unscrolled from the
        // top and 2000 px fit every row these tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private AudioListAdapter adapter() {
        return (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private void click(int id) {
        // run follows every click, so an intent the click starts (play, next, stop) reaches
        // AudioService before the test asserts.
        screen.findViewById(id).performClick();
        run();
    }

    /** The options menu as the screen fills it. */
    private Menu optionsMenu() {
        // PopupMenu supplies a real Menu that the screen's inflater can fill; onPrepareOptionsMenu
        // then sets the check marks from the current modes.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(Menu menu, int id) {
        screen.onOptionsItemSelected(menu.findItem(id));
        run();
    }

    /** The row's context menu as its long press builds it, then the entry of the given group chosen. */
    private void contextAction(int row, int group) {
        RoboMenu items = new RoboMenu(screen);
        // RoboMenu is not a ContextMenu. The proxy answers ContextMenu-only calls (header setters)
        // with itself, so chained calls keep working, and forwards every Menu call to items.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> method.getDeclaringClass() == ContextMenu.class ? proxy : method.invoke(items, args));
        View rowView = row(row);
        // Calls the listener that the row's long press would call, with null as menuInfo.
        shadowOf(rowView).getOnCreateContextMenuListener().onCreateContextMenu(menu, rowView, null);
        MenuItem chosen = null;
        for (int i = 0; i < items.size(); i++) {
            // If several entries share the group, the last one wins; the group id chooses the kind
            // of action.
            if (items.getItem(i).getGroupId() == group) chosen = items.getItem(i);
        }
        assertNotNull("no entry " + group + " for row " + row, chosen);
        // No run here: callers check nextStarted first, or run the started service themselves.
        screen.onContextItemSelected(chosen);
    }

    /** The next service the app started and the system has not run yet. */
    private static Intent nextStarted() {
        // peek leaves the intent queued, so a later run still executes it.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
    }

    /** Waits for the track-info lookup the wait dialog started, then shows its outcome. */
    private void finishLookup() throws Exception {
        // Blocks the test thread for up to 10 s until the lookup ends; the main looper is then
        // idled twice so that work posted during the first idle also runs.
        if (screen.trackInfoTask != null) screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        idle();
        idle();
    }

    private String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A field the dialog hides counts as null, e.g. the artist of a track without one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void startShowsTitleTracksControlsAndPlaysTheFirstTrack() {
        // Built without launch, so the first started service can be checked before it runs.
        controller = Robolectric.buildActivity(Audioplayer_1587560182_57afb383e8.class).setup();
        screen = controller.get();
        assertEquals("Audio Player", screen.getTitle().toString());
        // Before the started services run, the title shows the no_track text.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertNotNull(screen.findViewById(R.id.indicator_shuffle));
        assertNotNull(screen.findViewById(R.id.indicator_repeat));

        // LOAD finds no saved file, so the M3U link is expanded by the screen's PlaylistManager
        assertEquals(PM + "LOAD", nextStarted().getAction());
        run();
        // No saved file on the first start: LOAD fails, the manager expands the links, then saves
        // the result.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerSaid);
        AudioListAdapter adapter = adapter();
        // Expansion leaves more rows than links: 0 is a bundled asset, 2 the remote file, 3 a
        // stream, and no PLAYLIST entry is left in the list.
        assertTrue(adapter.getItemCount() > 5);
        assertEquals(AudioItem.TrackType.ASSET, adapter.getItem(0).type);
        assertEquals(REMOTE, adapter.getItem(2).uri);
        assertEquals(AudioItem.TrackType.FILE, adapter.getItem(2).type);
        assertEquals(AudioItem.TrackType.STREAM, adapter.getItem(3).type);
        for (int i = 4; i < adapter.getItemCount(); i++) {
            assertTrue(adapter.getItem(i).uri.startsWith("http://localhost:8765/"));
            assertTrue(adapter.getItem(i).type != AudioItem.TrackType.PLAYLIST);
        }
        View row = row(3);
        assertEquals("Stand-in Radio", ((TextView) row.findViewById(R.id.row_title)).getText().toString());

        // a fresh launch plays the first track once the list and the service are there
        assertTrue(service.isPlaying());
        assertEquals("Low Tone", service.getCurrentItem().title);
        assertEquals("Low Tone", text(R.id.track_title));
    }

    @Test
    public void aTappedRowAndThePlayButtonPlayThroughTheService() {
        launch();
        row(2).performClick();
        // The row click starts the play intent with the row's position as TRACK_INDEX.
        assertEquals(2, nextStarted().getIntExtra("com.ixlerel.dev470543.app690908.extra.TRACK_INDEX", -1));
        run();
        assertTrue(service.isPlaying());
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertEquals("Rising Sweep (download)", text(R.id.track_title));
        // The total time is shown as m:ss, so a 3000 ms track reads "0:03".
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Only one of play and pause is visible at a time; they swap with the service's state.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // after a stop, the play button plays the playlist's current track again
        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseNextPreviousSeekAndStopGoThroughTheService() {
        launch();
        click(R.id.next);
        assertEquals("Two Tones", service.getCurrentItem().title);
        assertEquals("Two Tones", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low Tone", service.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar's maximum is the track length in ms.
        assertEquals(3000, seekBar.getMax());
        // fromUser is true, which is what makes the screen pass the move on to the service as a
        // seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.stop);
        assertTrue(service.isStopped());
        // A stop clears the title to an empty string, not the no_track text.
        assertEquals("", text(R.id.track_title));

        // while stopped, Next and Previous move the highlighted row, and Play plays that row
        assertTrue(bold(0));
        click(R.id.next);
        assertTrue(service.isStopped());
        assertTrue(bold(1) && !bold(0));
        click(R.id.prev);
        assertTrue(bold(0) && !bold(1));
        click(R.id.next);
        click(R.id.play);
        assertEquals("Two Tones", service.getCurrentItem().title);

        // leaving the screen while paused ends the blinking of the elapsed time
        click(R.id.pause);
        TextView elapsed = screen.findViewById(R.id.time_current);
        // After destroy, three 500 ms steps of the looper leave the elapsed time visible every
        // time, so the blink timer no longer toggles it.
        controller.pause().stop().destroy();
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, elapsed.getVisibility());
        }
    }

    private boolean bold(int row) {
        Typeface typeface = ((TextView) row(row).findViewById(R.id.row_title)).getTypeface();
        // A bold title marks the highlighted row; a row with no typeface counts as not bold.
        return (typeface != null) && (typeface.getStyle() == Typeface.BOLD);
    }

    @Test
    public void shuffleAndRepeatReachTheServiceAndOutliveTheScreen() {
        launch();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // Captured so that the next check can show the filter changed when shuffle turned on.
        ColorFilter shuffleOff = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // the indicator shows the mode by its colour: muted off, the icon colour on
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        // The first click on the repeat indicator selects ONE_TRACK, and the indicator's drawable
        // changes to the repeat-one icon.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        Menu menu = optionsMenu();
        // The check marks mirror the modes set through the indicators, so both controls share one
        // state.
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        option(menu, R.id.shuffle_mode_off);
        option(menu, R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // a new instance of the screen reads the modes back
        controller.pause().stop().destroy();
        run();
        launch();
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void trackInfoShowsAssetTagsRemoteTagsStreamStatisticsAndFailures() throws Exception {
        // The host's retriever reads no files: the tags the MP3s carry are given to it per source,
        // an asset's descriptor being known by the file it is open on.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"))) + "@" + offset;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        launch();
        android.content.res.AssetFileDescriptor asset = screen.getAssets().openFd("audio/low_tone.mp3");
        // Uses the same offset and length as the screen's own open of this asset, so the metadata
        // sits under the key the screen's lookup produces.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low Tone");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Signals");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Tones");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Rising Sweep");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");

        // a live stream's statistics, counting the listener this test is (first: the host's Activity
        // prepares a managed dialog only when it makes it, and the stream path reuses dialog 2)
        HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:8765/stream").openConnection();
        try {
            assertTrue(listener.getInputStream().read(new byte[100]) > 0);
            // Group 6 on row 3, the stream, opens the track-info path for a stream.
            contextAction(3, 6);
            finishLookup();
            assertTrue(dialogText(R.id.title_text), dialogText(R.id.title_text).startsWith("Stand-in Radio"));
            // The status line begins with the online text only if the statistics were fetched.
            assertTrue(dialogText(R.id.shoutcast_text), dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        } finally {
            listener.disconnect();
        }

        // Row 0, the bundled asset, goes through the wait dialog (id 3) while its tags are read.
        contextAction(0, 6);
        // (the host's Activity keeps the managed dialogs itself; removeDialog drops them there)
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        finishLookup();
        // The wait dialog is removed, not only hidden, once the lookup ends.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Low Tone", dialogText(R.id.title_text));
        assertEquals("Test Signals", dialogText(R.id.artist_text));
        assertEquals("Sample Tones", dialogText(R.id.album_text));
        assertEquals("2020", dialogText(R.id.year_text));
        // The description comes from the playlist entry, not from the retriever.
        assertEquals("A 440 Hz tone, bundled with the app", dialogText(R.id.description_text));

        contextAction(2, 6);
        finishLookup();
        assertEquals("Rising Sweep", dialogText(R.id.title_text));
        assertEquals("2021", dialogText(R.id.year_text));
        // No artist was registered for REMOTE, so the dialog hides that field.
        assertNull(dialogText(R.id.artist_text));

        // a remote file the retriever cannot read (as for a 404) ends in a toast, no info dialog
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE), new IllegalArgumentException("HTTP 404"));
        contextAction(2, 6);
        finishLookup();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** The host's grant of WRITE_SETTINGS, as the system settings screen gives or takes it. */
    private static void allowWriteSettings(boolean allowed) {
        Context app = RuntimeEnvironment.getApplication();
        // MODE_ERRORED withholds the grant, MODE_ALLOWED gives it; the screen checks this op
        // before its storage step.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void ringtoneAndAlarmTakeThePermissionStepsToSetRingtoneService() {
        // Mounted storage, so the flow reaches the storage permission step and does not stop
        // earlier.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        launch();
        // Group 1 on row 0 is the ringtone entry, for the bundled asset.
        contextAction(0, 1);
        // the write-settings step: the user agrees and the system settings screen opens
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        // The positive button sends the user to the system page for this app's write-settings
        // grant.
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        allowWriteSettings(true);
        // The grant is switched on before the result comes back, as after a real visit to the
        // settings page.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // the storage step: asked for, granted
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Nothing starts while the storage permission is still outstanding.
        assertNull(nextStarted());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is made in the shadow app and reported to the screen, as the system does after
        // the user answers.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent ringtone = nextStarted();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals(1, ringtone.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        // The item keeps its relative asset name; the folder "audio" travels in a separate extra.
        assertEquals("low_tone.mp3", ((AudioItem) ringtone.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).uri);
        assertEquals("audio", ringtone.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
        run();

        // with both grants held, the alarm goes straight to the service, as sound type 4
        contextAction(1, 3);
        Intent alarm = nextStarted();
        assertEquals(4, alarm.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals("two_tones.mp3", ((AudioItem) alarm.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).uri);
    }

    @Test
    public void shareATrackAndTheNowPlayingText() {
        launch();
        // Group 4 on row 2 shares that track; a remote track's text is its title, a space, then
        // its URI.
        contextAction(2, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(screen.getString(R.string.listening_to, "Rising Sweep (download) " + REMOTE), share.getStringExtra(Intent.EXTRA_TEXT));

        // the options menu shares what the service plays: the autoplayed first asset
        option(optionsMenu(), R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Text shared from the options menu names only the playing track's title, with no URI.
        assertEquals(screen.getString(R.string.listening_to, "Low Tone"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistWithASpinnerUntilItIsDone() {
        launch();
        managerSaid.clear();
        Menu menu = optionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // No action view before the refresh; the spinner is set as the item's action view while
        // EXPAND runs and removed on PLAYLIST_EXPANDED.
        assertNull(MenuItemCompat.getActionView(refresh));
        screen.onOptionsItemSelected(refresh);
        assertEquals(PM + "EXPAND", nextStarted().getAction());
        assertNotNull(MenuItemCompat.getActionView(refresh));
        run();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerSaid);
        assertNull(MenuItemCompat.getActionView(refresh));
        assertTrue(adapter().getItemCount() > 5);

        // a refresh that ends after the screen is left hands the expanded playlist to the service
        screen.onOptionsItemSelected(refresh);
        // The screen is gone before the EXPAND runs, so the result can reach only the service.
        controller.pause().stop().destroy();
        run();
        // assertSame: the service holds the very object the manager built, not a copy.
        assertSame(Audioplayer_1587560182_57afb383e8_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
    }

    /** The service connects only now, after the list is there: the system was slow to bind it. */
    private void connectLate() {
        // The newest bound connection belongs to the screen just launched; connecting it by hand
        // with the service's binder stands for the slow bind.
        List<ServiceConnection> bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections();
        bound.get(bound.size() - 1).onServiceConnected(new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(new Intent()));
        run();
    }

    @Test
    public void aLateConnectionLeavesTheTrackOfAnotherScreenPlaying() {
        ActivityController<Audioplayer_1587514227_1d06f7f851> songs = Robolectric.buildActivity(Audioplayer_1587514227_1d06f7f851.class).setup();
        run();
        // A screen's playlist id is its class name, which tells the two screens' playlists apart.
        assertEquals(Audioplayer_1587514227_1d06f7f851.class.getName(), service.getPlaylist().id);
        assertTrue(service.isPlaying());
        songs.pause().stop().destroy();
        // From here on bindService to AudioService does not connect by itself, so the next screen
        // waits for connectLate.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class));

        launch();
        assertTrue(adapter().getItemCount() > 5);
        connectLate();
        // A late connection leaves the other screen's playlist and playback as they were.
        assertEquals(Audioplayer_1587514227_1d06f7f851.class.getName(), service.getPlaylist().id);
        assertTrue(service.isPlaying());

        // the other way round: this screen's track plays, and "Songs" opens and connects late
        row(1).performClick();
        run();
        assertEquals("Two Tones", service.getCurrentItem().title);
        controller.pause().stop().destroy();
        songs = Robolectric.buildActivity(Audioplayer_1587514227_1d06f7f851.class).setup();
        run();
        connectLate();
        // The reverse holds too: Songs connecting late does not replace this screen's playing
        // playlist.
        assertEquals(Audioplayer_1587560182_57afb383e8.class.getName(), service.getPlaylist().id);
        assertEquals("Two Tones", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void goToCurrentTrackAndStopFromTheOptionsMenu() {
        launch();
        Menu menu = optionsMenu();
        option(menu, R.id.goto_current_track);
        // The toast appears while the service goes on playing; choosing the entry does not stop
        // playback.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        assertTrue(service.isPlaying());
        option(menu, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void recreationKeepsTheInfoDialogAndThePlaylistIsSavedOnStopAndLoadedOnTheNextStart() throws Exception {
        launch();
        contextAction(1, 6);
        finishLookup();
        // The info dialog of row 1 is open when the activity is recreated.
        controller.recreate();
        screen = controller.get();
        idle();
        // the framework shows the saved managed dialog 2 again; the host's Activity keeps its
        // dialogs to itself, so that step is done here, and the screen fills it from its state
        screen.showDialog(2);
        // The new screen instance fills the dialog from its saved state, not from a new lookup.
        assertEquals("Two Tones", dialogText(R.id.title_text));
        assertEquals("Two tones together, bundled with the app", dialogText(R.id.description_text));

        controller.pause().stop();
        // Stopping the screen starts a SAVE of the playlist.
        assertEquals(PM + "SAVE", nextStarted().getAction());
        run();
        controller.destroy();
        managerSaid.clear();
        launch();
        // With a saved file, LOAD succeeds and no expansion follows; the save after it comes from
        // the new screen.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerSaid);
        assertTrue(adapter().getItemCount() > 5);
    }

    @Test
    public void downloadFromTheRowGoesToTheAudioCacheService() {
        launch();
        // the cache service is never bound by the screen, so the handler starts it by intent
        Menu menu = new RoboMenu(screen);
        // Group 12 is download, and the item id carries the row position: 2 is the remote file, 3
        // the stream.
        screen.onContextItemSelected(menu.add(12, 2, 0, "download"));
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.ixlerel.dev470543.app690908.AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals(AudioCacheService.class.getName(), download.getComponent().getClassName());
        assertEquals(REMOTE, download.getStringExtra("com.ixlerel.dev470543.app690908.extra.FROM_URI"));
        // AUTOPLAY is sent as false, so the default of true in this read cannot pass by accident.
        assertFalse(download.getBooleanExtra("com.ixlerel.dev470543.app690908.extra.AUTOPLAY", true));
        // a live stream is not downloadable: nothing is started
        screen.onContextItemSelected(menu.add(12, 3, 0, "download"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void resetPauseAndRemoveFromTheRowGoThroughTheHandler() {
        launch();
        Menu menu = new RoboMenu(screen);
        // 18 takes the playing row back to the start; the seek bar follows the service's seek
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek is made on the service directly, and idle lets the seek bar pick up the new
        // position.
        service.seekTo(2000);
        idle();
        assertEquals(2000, seekBar.getProgress());
        // Group 18, row 0 (the playing row) puts the position back to 0.
        screen.onContextItemSelected(menu.add(18, 0, 0, "reset"));
        idle();
        assertEquals(0, seekBar.getProgress());
        // 16 pauses only the row the service plays
        screen.onContextItemSelected(menu.add(16, 1, 0, "pause"));
        // Row 1 is not the playing row, so pausing it starts nothing.
        assertNull(nextStarted());
        screen.onContextItemSelected(menu.add(16, 0, 0, "pause"));
        run();
        assertTrue(service.isPaused());
        // 19: with the cache service unbound, the handler starts it to delete the row's file
        screen.onContextItemSelected(menu.add(19, 2, 0, "remove"));
        Intent delete = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.ixlerel.dev470543.app690908.AudioCache.action.DELETE", delete.getAction());
        assertEquals(REMOTE, delete.getStringExtra("com.ixlerel.dev470543.app690908.extra.FROM_URI"));
    }
}
