/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught on the main thread in onStartCommand. The playlist that was
 * loaded or expanded is kept in a static field that the save and expand paths read and that
 * package code reaches through the static getters. Every status change goes through setStatus,
 * which updates both the volatile field and a SharedPreferences entry, so the static isLoading,
 * isSaving and isExpanding checks work without a service instance. Each outcome is reported as a
 * local broadcast that carries the status name, the filename or the playlist id.
 */
package com.ixlerel.dev470543.app690908;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587558152_b4d6bbc285_PlaylistManager extends IntentService {
    /**
     * Actions handled in onHandleIntent; CANCEL is acted on earlier, in onStartCommand, so it can
     * interrupt work already running on the worker thread.
     */
    private static final String ACTION_LOAD = "com.ixlerel.dev470543.app690908.Audioplayer_1587558152_b4d6bbc285.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.ixlerel.dev470543.app690908.Audioplayer_1587558152_b4d6bbc285.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.ixlerel.dev470543.app690908.Audioplayer_1587558152_b4d6bbc285.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.ixlerel.dev470543.app690908.Audioplayer_1587558152_b4d6bbc285.PlaylistManager.action.CANCEL";

    /**
     * Name of the private SharedPreferences file that holds the last status under PREF_STATUS;
     * readStatus opens it from any ContextWrapper.
     */
    private static final String PREFS = "com.ixlerel.dev470543.app690908.Audioplayer_1587558152_b4d6bbc285.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * All of these are sent through LocalBroadcastManager, so only receivers in this process get
     * them; PLAYLIST_SAVED is private, unlike the others.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev470543.app690908.Audioplayer_1587558152_b4d6bbc285.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev470543.app690908.Audioplayer_1587558152_b4d6bbc285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev470543.app690908.Audioplayer_1587558152_b4d6bbc285.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev470543.app690908.Audioplayer_1587558152_b4d6bbc285.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev470543.app690908.Audioplayer_1587558152_b4d6bbc285.PlaylistManager.broadcast.ERROR";

    /**
     * ACTION_ and BROADCAST_ values share one prefix, but these extra keys use a different one.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev470543.app690908.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev470543.app690908.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev470543.app690908.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev470543.app690908.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev470543.app690908.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev470543.app690908.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev470543.app690908.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev470543.app690908.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries status.name() in PLAYLIST_NOT_LOADED and ERROR broadcasts; receivers can turn it
     * back into the enum with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.ixlerel.dev470543.app690908.PlaylistManager.extra.STATUS";

    /**
     * Set in onCreate, before any intent reaches onHandleIntent, and used by every broadcast
     * method.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because these are assigned on the worker thread and read on the main thread by
     * onStartCommand and onDestroy to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Mirrors the persisted status; broadcastError and the NOT_LOADED broadcast read it, so it
     * must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Once set by a cancel intent it stays true for the rest of this instance's life, so later
     * LOAD and EXPAND intents handled by the same instance report cancellation.
     */
    private volatile boolean cancelled = false;

    /**
     * Static, so it outlives the service instance and is shared by every instance and by package
     * code through the getters.
     */
    private static Playlist currentPlaylist;

    /**
     * The name passed to super is used for the worker thread.
     */
    public Audioplayer_1587558152_b4d6bbc285_PlaylistManager() {super("Audioplayer_1587558152_b4d6bbc285_PlaylistManager");}

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel intent is still passed to super below, so it is queued too and later reaches
        // onHandleIntent, where it does nothing.
        if (null != intent
                && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (playlistExpander != null)
                playlistExpander.cancel();

            // Stopping the service leads to onDestroy, which cancels the expander and, unless
            // saving, the loader.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader's state is left alone; otherwise an active or persisting loader
        // is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null
                    && (playlistLoader.isActive() || playlistLoader.isPersisting()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isDone()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;

            if (ACTION_LOAD.equals(action)) {
                // The <code>PlaylistManager</code> IntentService has been started with the intent of loading a playlist.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is one day; createLoadIntent sets 0, which turns the age
                // check in loadPlaylist off.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                playlist = null;

                // A null or empty filename never reaches the loader; a null filename also leaves
                // the filename extra out of the error broadcast.
                if (null == filename
                        || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // The result is published only if no cancel arrived, the loader is not
                    // cancelled, and no expander was cancelled. Otherwise it is reported as
                    // CANCELLED_LOADING.
                    if (!cancelled
                            && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled()))
                    {
                        // Non-null result: the playlist becomes current before the broadcast, so a
                        // receiver that calls getCurrentPlaylist sees the new one.
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                setCurrentPlaylist(playlist);

                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                localBroadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        }
                        else
                        {
                            // Null result without cancellation: status holds the reason
                            // loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING, and it
                            // is sent as EXTRA_STATUS.
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                            localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // The <code>PlaylistManager</code> IntentService has been started with the intent of expanding
                // the playlist currently in memory (if any).
                setStatus(PlaylistStatus.EXPANDING);

                playlist = null;

                Playlist loadedPlaylist = getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing, and each one is
                    // passed to getStringArray, so the caller must supply all four.
                    int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: an empty filename forces false; a null filename makes the test
                    // true, so the extra is used, and savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) ?
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    // A cancel that arrived before expansion starts reports CANCELLED_EXPANDING
                    // and returns, leaving the current playlist as it was.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        String[] filesArray;
                        String[] titlesArray;
                        String[] descriptionsArray;
                        String[] trackTypesArray;

                        if (resources != null) {
                            // Stored in the field first so that onStartCommand or onDestroy can
                            // cancel it while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (playlistExpander != null) {
                                filesArray = resources.getStringArray(filesArrayResId);
                                titlesArray = resources.getStringArray(titlesArrayResId);
                                descriptionsArray = resources.getStringArray(descriptionsArrayResId);
                                trackTypesArray = resources.getStringArray(trackTypesArrayResId);
                                // The expander takes files, descriptions, titles and trackTypes
                                // from the loaded playlist before the resource arrays are
                                // applied.
                                playlistExpander.files = loadedPlaylist.files;
                                playlistExpander.descriptions = loadedPlaylist.descriptions;
                                playlistExpander.titles = loadedPlaylist.titles;
                                playlistExpander.trackTypes = loadedPlaylist.trackTypes;
                                playlist = playlistExpander
                                        .expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                        .build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion is not
                    // published even if build returned a playlist.
                    if (playlistExpander != null
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist. The current playlist is
                        // replaced with it just below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist becomes current before the EXPANDED broadcast
                            // goes out.
                            setCurrentPlaylist(playlist);

                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            localBroadcastManager.sendBroadcast(playlistExpandedIntent);
                        }

                        // The save runs on the same worker thread straight after, moving status
                        // from EXPANDED to SAVING and then SAVED or ERROR_SAVING, so a SAVED or
                        // ERROR broadcast follows the EXPANDED one.
                        if (saveAfterExpanding) {
                            // The expanded playlist is then saved to the given file.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        // No playlist and no cancel: expansion failed, and the error carries the
                        // id of the playlist it started from.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // The <code>PlaylistManager</code> IntentService has been started with the intent of saving
                // the playlist currently in memory (if any) to a file.
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; if none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * The max age of 0 turns off the staleness check, so an existing file is parsed however old it
     * is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587558152_b4d6bbc285_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the parsed playlist or null, with status left at FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING, or unchanged if the loader was cancelled; the loader is kept in the field so
     * cancel paths can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The current time is taken before open, so the time spent opening the file does
                // not count toward its age.
                long now = System.currentTimeMillis();
                long lastModified;
                playlistLoader.open(this, filename);

                // If the loader is cancelled or has an error after load, the playlist stays null;
                // an error is ERROR_LOADING, a cancel leaves the status unchanged.
                if (playlistLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
                    lastModified = playlistLoader.lastModified;
                    boolean timeLimitExceeded = false;
                    // Example: with a one-day limit of 86,400,000 ms and a file modified
                    // 90,000,000 ms ago, elapsed exceeds the limit and the file is STALE; a
                    // negative elapsed time, meaning a modification time in the future, is also
                    // STALE, and a limit of 0 or less skips the check.
                    long elapsedMilliSecs = now - lastModified;
                    if ((maxAgeMilliSecs > 0)
                            && ((elapsedMilliSecs < 0)
                            || (elapsedMilliSecs > maxAgeMilliSecs))) {
                        timeLimitExceeded = true;
                    }
                    if (timeLimitExceeded) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.parse(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every ACTION_ and BROADCAST_ value begins with this prefix; the EXTRA_ keys do not.
     */
    public static String getActionPrefix() { return "com.ixlerel.dev470543.app690908.Audioplayer_1587558152_b4d6bbc285.PlaylistManager."; }

    /**
     * Static and not synchronized; it is written on the worker thread and read from callers in the
     * package.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty filename, then wraps the playlist in a new
     * loader, which replaces the field, and writes it out.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist
                || null == filename
                || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }
        // Set again here because the expand path arrives with status EXPANDED; while SAVING,
        // onDestroy does not cancel the loader.
        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null)
            return;

        try {
            playlistLoader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Field and stored copy change together; commit writes synchronously, so readStatus sees the
     * new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String tag, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(tag, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so every caller sets the status first; filename and id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Reads the persisted status, so these checks work without a running service and reflect the
     * last value written, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING makes both isLoading and isSaving true, since an expansion may end in a save.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored; the stored string is always written by
     * setStatus with name(), so valueOf can map it back.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains(PREF_STATUS))) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
}
