/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and keeps the result
 * in a static field that other code reads through getCurrentPlaylist and setCurrentPlaylist.
 * onHandleIntent picks the work by the intent's action. Progress sits in a volatile status field,
 * and setStatus also writes it to SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks read the stored value instead of a service instance. Results go out as local
 * broadcasts: loaded, not loaded, expanded, saved or error. Cancel intents are caught earlier, in
 * onStartCommand on the main thread, so a running handler can see them.
 */
package com.ixlerel.dev470543.app690908;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * </p>
 */
public class Audioplayer_1587560182_57afb383e8_PlaylistManager extends IntentService {

    /**
     * These two fields and the flags below are volatile because onStartCommand and onDestroy touch
     * them on the main thread while onHandleIntent uses them on the worker thread.
     */
    volatile private Playlist.PlaylistLoader loader;
    volatile private Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance's life.
     */
    volatile private boolean cancelled;
    /**
     * This instance's copy of the last status; every broadcast that carries EXTRA_STATUS reads its
     * name from here.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance; expand and save requests both work on whatever
     * playlist it holds.
     */
    private static Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;

    private static final String ACTION_PREFIX = "com.ixlerel.dev470543.app690908.Audioplayer_1587560182_57afb383e8.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.ixlerel.dev470543.app690908.";
    private static final String PREFS_NAME = "com.ixlerel.dev470543.app690908.Audioplayer_1587560182_57afb383e8.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";

    /**
     * EXPANDING counts as loading, and isSaving counts it as saving too, because an expand request
     * may end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
     * falls back to one day instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1587560182_57afb383e8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1587560182_57afb383e8_PlaylistManager() {
        super("Audioplayer_1587560182_57afb383e8_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while the status is SAVING, so teardown does not flag
        // a write that is under way.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isActive() || loader.isPersisting())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled both while running and once done.
        if (expander != null && (expander.isRunning() || expander.isDone())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Missing extra means DAY_IN_MILLIS; zero or less skips the age check.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist resultingPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Any of the three cancel signals wins over the load result, so a playlist that
                // finished loading after a cancel is still reported as CANCELLED_LOADING and not
                // stored.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null result comes with STALE, NOT_FOUND or ERROR_LOADING status; the
                    // status name is sent so receivers can tell these apart.
                    if (resultingPlaylist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(resultingPlaylist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, resultingPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Taken once, so this request expands one playlist even if the static field is
            // replaced meanwhile.
            Playlist source = playlist;
            Playlist resultingPlaylist = null;
            String sourcePlaylistId = null;

            if (source != null) {
                sourcePlaylistId = source.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the boolean extra, and an empty filename turns it off; a null
                // filename passes here and is turned down later by savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that came before this point stops the request before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (expander != null) {
                            String filesArray[] = resources.getStringArray(filesResId);
                            String titlesArray[] = resources.getStringArray(titlesResId);
                            String descriptionsArray[] = resources.getStringArray(descriptionsResId);
                            String trackTypesArray[] = resources.getStringArray(trackTypesArrayResId);

                            // The expander starts from the source playlist's lists; expand merges
                            // in the four resource arrays and build returns the new playlist.
                            expander.files = source.files;
                            expander.descriptions = source.descriptions;
                            expander.titles = source.titles;
                            expander.trackTypes = source.trackTypes;
                            resultingPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }

                // Cancellation is checked before the null result, so a cancelled expand reports
                // CANCELLED_EXPANDING and not ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else if (resultingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded result, not the source playlist.
                    AudioService.onPlaylistExpanded(resultingPlaylist);
                    if (resultingPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The result becomes the current playlist, so a later save or expand
                        // request works on it.
                        setCurrentPlaylist(resultingPlaylist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, resultingPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        // This moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        savePlaylist(resultingPlaylist, saveFilename);
                    }
                }

            } else {
                // Expanding needs a current playlist from an earlier load or setCurrentPlaylist;
                // with none, the error broadcast has no playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylistId);
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves the static current playlist; if none is set, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    static Playlist getCurrentPlaylist() {
        return playlist;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet. valueOf gets only names that persistStatus
     * wrote from the enum.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS_KEY)) {
                res = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return res;
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes at once, so a readStatus call from another component right after
                // setStatus sees the new value.
                prefsEditor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the job that is running now instead of waiting behind it. The cancel intent
            // is still passed to super and later reaches onHandleIntent, which does nothing with
            // it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1587560182_57afb383e8_PlaylistManager.playlist = playlist;
    }

    /**
     * Carries the current status name so receivers can tell what failed; filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Keeps the field and the stored preference in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREFS_STATUS_KEY, status);
    }

    /**
     * On a successful write it returns right after SAVED; an IOException falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets a cancel or onDestroy reach this writer.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the parsed playlist only on success, with status FRESH. Cancel, a loader error, a
     * stale file, a missing file or an IOException all return null, each leaving its own status (a
     * cancel leaves LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist res = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return res;
        }

        try {
            long now = System.currentTimeMillis();

            loader.open(this, filename);

            if (loader.isCancelled() || loader.hasError()) {
                // Content that is no playlist is an error of loading; a cancel is the caller's to
                // report.
                if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return res;
            }

            // Example with the one-day default of 86,400,000 ms: a file changed two days ago is
            // 172,800,000 ms old, which is more than the limit, so it is STALE. A negative age,
            // meaning a time ahead of now, is stale too.
            long fileAge = now - loader.lastModified;
            if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return res;
            }

            res = loader.parse(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the parsed playlist before the caller stores it as current.
            AudioService.onPlaylistLoaded(res);
        }  catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return res;
    }
}
