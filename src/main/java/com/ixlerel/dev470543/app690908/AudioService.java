/*
 * Plays one playlist at a time through a single MediaPlayer and reports every change to the
 * screens as local broadcasts. Intents reaching onStartCommand drive play, pause, stop and track
 * changes, while a bound screen can also hand over a playlist, seek and read state directly
 * through the getters. setState is the single point where a state change is broadcast and where
 * the foreground notification is shown, kept or removed. A PLAY that carries a load PendingIntent
 * waits for a PlaylistManager. The playlist arrives on the manager's worker thread through the
 * static callbacks, and the manager's PLAYLIST_LOADED broadcast on the main thread then starts the
 * track.
 */
package com.ixlerel.dev470543.app690908;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Started and bound service that plays the playlist it holds with a MediaPlayer on the music
 * stream: asset files under the playlist's folder, remote files (or their downloaded copy from the
 * audio cache) and live streams. Screens send it PLAY, PAUSE, STOP, NEXT and PREVIOUS intents and
 * hear back through local broadcasts; while it plays it shows a notification that opens the
 * playlist's owner screen.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The states a screen reads; STATE_CHANGED carries their names. */
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Every action, extra and broadcast name starts with this prefix. The screens spell the same
     * full strings as literals, so a renamed constant here must be renamed in their code too.
     */
    private static final String PREFIX = "com.ixlerel.dev470543.app690908.";
    private static final String ACTION_START = PREFIX + "audio.action.START";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    /**
     * A playlist index. onStartCommand reads -1 when it is missing, which play treats as "no track
     * named": it resumes a paused track or falls back to the current or first one.
     */
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    /**
     * Holds a PendingIntent that asks a PlaylistManager to load a playlist file. Its presence is
     * what marks a PLAY as coming from a finished download.
     */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /** The managers' broadcasts carry the playlist id under their own key, not EXTRA_PLAYLIST_ID. */
    private static final String EXTRA_MANAGER_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MANAGER_STATUS = PREFIX + "PlaylistManager.extra.STATUS";

    /**
     * newBroadcast adds CATEGORY_DEFAULT to each of these, and the screens' filters add the same
     * category, so the names and the category must match on both sides.
     */
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL = "audio_player";
    /** The cache file the screens select in AudioCacheService. */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";

    /**
     * The running instance, for the static playlist callbacks that the managers call on their
     * worker threads. Set and cleared on the main thread.
     */
    private static volatile AudioService instance;
    /**
     * Static, so that handOver, which runs on a manager's worker thread with no service of its
     * own, can post work to the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** A resume offset in ms, applied when the next track is prepared if resume-on-prepare is on. */
    public int resumePosition;
    /**
     * onPrepared applies resumePosition only when this is true. The screens turn it off and clear
     * the offset before each play they start, so tracks normally begin at 0.
     */
    private boolean resumeOnPrepare;

    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Guards every MediaPlayer query. getDuration, getCurrentPosition and seekTo touch the player
     * only after onPrepared has set this flag, and releasePlayer clears it again.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * The item loaded into the player, kept apart from the playlist's index so that play and
     * takePlaylist can tell whether the playlist still points at the track that is actually
     * playing.
     */
    private AudioItem currentItem;
    /**
     * Copied from each PLAY intent and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;

    /** A PLAY from a finished download waits here while its playlist is loaded by its manager. */
    private volatile String pendingPlaylistId;
    /**
     * Read and written on the main thread only, unlike the id and the loaded playlist, which
     * handOver reads or writes from a manager's thread and which are therefore volatile.
     */
    private int pendingTrackIndex;
    private String pendingTitle;
    private volatile Playlist loadedPlaylist;
    /**
     * Non-null only while a download play waits for its manager. loadAndPlay registers it and
     * clearPendingLoad unregisters it.
     */
    private BroadcastReceiver managerReceiver;

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder. The screens take the service back out of it through
        // serviceRef.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind when the screens bind again after onStop.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first, so a manager callback that comes in while the service exists can reach
        // it.
        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Below that, the channel id passed to the
        // builder has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance shows the notification without a sound.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The player is released before the notification goes, and the pending load's receiver is
        // unregistered, so neither outlives the service.
        releasePlayer();
        stopForeground(true);
        clearPendingLoad();
        // Cleared only while the static field still points at this instance, so a newer instance
        // that has already taken the slot keeps it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * START only binds, so it is no command. Every intent the screens start the service with has
     * an action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action matches none of the branches below and only
        // returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Any earlier wait for a manager is dropped, so the newest PLAY always wins over a
            // download play whose playlist is still loading.
            clearPendingLoad();
            if (loadIntent == null) {
                play(trackIndex);
            } else {
                // A PLAY from a finished download: the playlist it names is played if held,
                // otherwise its manager loads it first.
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                if ((playlist != null) && (playlistId != null) && (playlistId.equals(playlist.id))) {
                    // playTrack, not play, so a download play always starts its track from the
                    // beginning, even when that track is paused.
                    playTrack(trackIndex);
                } else {
                    loadAndPlay(playlistId, trackIndex, intent.getStringExtra(EXTRA_TITLE),
                            intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent);
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // The wait ends before the stop, so a late PLAYLIST_LOADED cannot start playback after
            // the user stopped it.
            clearPendingLoad();
            stop();
            // Ends the started state. Screens that are still bound keep the service alive until
            // they unbind.
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // The playlist moves its own index according to its modes, and changeTrack then
                // decides whether the new index is played.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                changeTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                changeTrack();
            }
        }
        // Not sticky: the system does not restart the service on its own after the process is
        // killed.
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces only the reference. The track in the player keeps playing until the next
        // playTrack, and takePlaylist is not involved.
        this.playlist = playlist;
    }

    public void setResumeOnPrepare(boolean resumeOnPrepare) {
        this.resumeOnPrepare = resumeOnPrepare;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True once the current track is prepared, while it plays or is paused. */
    public boolean isPrepared() {
        return prepared;
    }

    /** True when the current track comes from the network, false for an asset or a cached copy. */
    public boolean isStreaming() {
        return streaming;
    }

    /** In ms; -1 when nothing is prepared (a live stream reports what the player reports). */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /** In ms; -1 when nothing is prepared. */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // The position broadcast goes out as soon as the seek is requested, not when
            // MediaPlayer finishes it, so the screens move their bar at once.
            mediaPlayer.seekTo(position);
            Intent broadcast = newBroadcast(BROADCAST_POSITION_CHANGED);
            broadcast.putExtra(EXTRA_SEEK_POSITION, position);
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * The title of the track in the player, or of the track a finished download is about to
     * play, or the "no track" text.
     */
    public String getNowPlayingText() {
        if (currentItem != null) {
            // A null or empty title falls back to the item's uri.
            return (currentItem.title != null) && (currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
        }
        if (pendingTitle != null) {
            return pendingTitle;
        }
        return getString(R.string.no_track);
    }

    /** The track in the player; null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Shuffle lives in the playlist, which the screens shuffle themselves. */
    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // With no playlist held, the mode is simply dropped. The screens keep their own copy
            // in preferences and pass it on with the next playlist.
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Called by the PlaylistManagers on their worker thread for every playlist read fresh from its
     * file. The running service takes it on its main thread if it waits for that playlist or holds
     * one with the same id.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        handOver(loaded);
    }

    /**
     * Called by the PlaylistManagers on their worker thread after an expansion, with the playlist
     * that the expansion built. Taken on the same terms as a loaded one.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist received) {
        // Read once into a local, so an onDestroy clearing the static field cannot make it null
        // between the checks below.
        AudioService service = instance;
        if ((received == null) || (service == null)) {
            return;
        }
        // A waiting download play takes its playlist here, on the manager's thread, so that it is
        // set before the manager's PLAYLIST_LOADED reaches the main thread. The screens' empty
        // shells (no tracks yet) are not it.
        if ((received.id != null) && (received.id.equals(service.pendingPlaylistId)) && (received.size() > 0)) {
            service.loadedPlaylist = received;
            return;
        }
        // Any other playlist is posted to the main thread, where takePlaylist compares it with the
        // live player state. The static field is read again there because the service may be gone
        // by then.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.takePlaylist(received);
                }
            }
        });
    }

    /**
     * A waiting download play keeps the playlist (taken in handOver) until its manager confirms
     * the load with PLAYLIST_LOADED (a load can still be cancelled after the hand-over). A held
     * playlist with the same id is replaced, with the track in the player kept current; one that
     * does not hold that track is not taken while a track is in the player.
     */
    private void takePlaylist(Playlist received) {
        // Nothing is taken with no playlist held, when it is the very same object, when the ids
        // differ, or when the received playlist is empty.
        if ((playlist == null) || (playlist == received) || (!playlist.hasSameId(received)) || (received.size() == 0)) {
            return;
        }
        if (currentItem != null) {
            // The track in the player is found first as an item, then by its uri. If it sits at
            // index 3 of the received playlist, that becomes the current index. If it is missing,
            // the held playlist stays.
            int index = received.indexOf(currentItem);
            if (index == -1) {
                index = received.indexOf(currentItem.uri);
            }
            if (!received.isValidIndex(index)) {
                return;
            }
            received.setCurrentIndex(index);
        }
        // The screen's shuffle and repeat choices live in the held playlist and carry over.
        received.shuffleMode = playlist.shuffleMode;
        received.repeatMode = playlist.repeatMode;
        // The received playlist takes the live player state, so its rows show playing or paused at
        // once.
        received.playerState = state;
        playlist = received;
    }

    /**
     * Sends the manager's LOAD and listens for its answer under the prefix it was given; the
     * playlist itself arrives through onPlaylistLoaded.
     */
    private void loadAndPlay(String playlistId, int trackIndex, String title, String managerPrefix, PendingIntent loadIntent) {
        // Without an id or a manager prefix there is nothing to wait for, so the PLAY is dropped
        // without a message.
        if ((playlistId == null) || (managerPrefix == null)) {
            return;
        }
        pendingPlaylistId = playlistId;
        pendingTrackIndex = trackIndex;
        pendingTitle = title;
        // The manager's broadcasts are named by its prefix plus broadcast.PLAYLIST_LOADED,
        // PLAYLIST_NOT_LOADED and ERROR, the same suffixes the screen's own receiver listens for.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        // An intent matches only if each of its categories is in the filter, so this lets
        // broadcasts that carry CATEGORY_DEFAULT, as this service's own do, match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final String loadedAction = managerPrefix + "broadcast.PLAYLIST_LOADED";
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (loadedAction.equals(intent.getAction())) {
                    // A load of another playlist by the same manager is not the answer.
                    if (!pendingPlaylistId.equals(intent.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID))) {
                        return;
                    }
                    // Both values are copied first because clearPendingLoad wipes the pending
                    // fields.
                    Playlist loaded = loadedPlaylist;
                    int index = pendingTrackIndex;
                    clearPendingLoad();
                    // If the confirmation came but no non-empty playlist with that id was handed
                    // over, control falls through to the error below.
                    if (loaded != null) {
                        playlist = loaded;
                        playTrack(index);
                        return;
                    }
                } else {
                    // Only a failed load ends the wait; a stale file or a failed save or
                    // expansion is the screen's business.
                    String status = intent.getStringExtra(EXTRA_MANAGER_STATUS);
                    if (!PlaylistStatus.NOT_FOUND.name().equals(status) && !PlaylistStatus.ERROR_LOADING.name().equals(status)
                            && !PlaylistStatus.CANCELLED_LOADING.name().equals(status)) {
                        return;
                    }
                }
                // The error names the track title when the PLAY carried one, and the playlist id
                // otherwise.
                String name = pendingTitle != null ? pendingTitle : pendingPlaylistId;
                clearPendingLoad();
                sendError(getString(R.string.audio_player_playlist_not_loaded, name));
            }
        };
        // The receiver is registered before the load is sent, so an answer that comes quickly
        // cannot be missed.
        localBroadcastManager.registerReceiver(managerReceiver, filter);
        // With a track still in the player, the text names that track. Otherwise it names the
        // pending title, so the screens show what is about to play.
        sendNowPlayingText();
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearPendingLoad();
            sendError(getString(R.string.audio_player_playlist_not_loaded, title != null ? title : playlistId));
        }
    }

    private void clearPendingLoad() {
        // Can be called repeatedly. With no receiver registered, only the fields are cleared.
        if (managerReceiver != null) {
            localBroadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
        pendingPlaylistId = null;
        pendingTitle = null;
        loadedPlaylist = null;
    }

    /**
     * A paused track resumes when PLAY names no other track; otherwise the named track, or the
     * playlist's current one, or the first, plays from the start.
     */
    private void play(int trackIndex) {
        if (playlist == null) {
            return;
        }
        // The resume path. For example, paused on index 2, a PLAY with -1 or with 2 resumes,
        // provided the playlist's current item is still the one in the player.
        if ((state == PlayerState.Paused) && ((trackIndex == -1) || (trackIndex == playlist.getCurrentIndex()))
                && (AudioItem.same(playlist.getCurrentItem(), currentItem))) {
            // A track paused while preparing starts once prepared.
            if (prepared) {
                mediaPlayer.start();
                setState(PlayerState.Playing);
            } else {
                setState(PlayerState.Preparing);
            }
            return;
        }
        // The fallback chain: a missing or out-of-range index becomes the playlist's current
        // index, and if that is invalid too, the index becomes 0.
        if (!playlist.isValidIndex(trackIndex)) {
            trackIndex = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(trackIndex)) {
            trackIndex = 0;
        }
        // playTrack checks the index again, so an empty playlist plays nothing.
        playTrack(trackIndex);
    }

    private void playTrack(int trackIndex) {
        if ((playlist == null) || (!playlist.isValidIndex(trackIndex))) {
            return;
        }
        // Set first so that getCurrentItem returns the chosen track.
        playlist.setCurrentIndex(trackIndex);
        AudioItem item = playlist.getCurrentItem();
        // The old player is released before currentItem changes. releasePlayer also clears
        // prepared and streaming for the new track.
        releasePlayer();
        currentItem = item;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while the screen is off. The app needs the
        // WAKE_LOCK permission for this.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            // A downloadable item plays its downloaded copy whenever one exists on disk.
            String cachedPath = item.isDownloadable() ? getCachedPath(item.uri) : null;
            if (item.isAsset()) {
                // Assets are addressed relative to the playlist's folder. For example, folder
                // "music" and uri "a.mp3" open "music/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (cachedPath != null) {
                mediaPlayer.setDataSource(cachedPath);
            } else {
                mediaPlayer.setDataSource(item.uri);
                // Only a network source counts as streaming. An asset or a cached file leaves the
                // flag false.
                streaming = true;
            }
        } catch (IOException e) {
            // currentItem is already set here, so the error message names the track that failed to
            // open.
            fail();
            return;
        }
        // Preparing is broadcast before prepareAsync, so the screens show it before onPrepared can
        // arrive.
        setState(PlayerState.Preparing);
        localBroadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        sendNowPlayingText();
        // Asynchronous, so the main thread never blocks on a network source. Either onPrepared or
        // onError follows.
        mediaPlayer.prepareAsync();
    }

    /**
     * The downloaded copy, if the screens' audio cache has the uri flagged downloaded and its file
     * is on disk. While AudioCacheService has no cache file selected (nothing registered under
     * that name), its downloads still go to the path the cache map gives a uri, and a file there
     * is complete, since the downloader writes to a ".part" file beside it until done. Also the
     * copy SetRingtoneService uses.
     */
    static String getCachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILE);
        String path;
        if (cache != null) {
            path = cache.isCached(uri) ? cache.getFilePath(uri) : null;
        } else {
            path = AudioCacheMap.emptyMap.getDownloadPath(uri);
        }
        // A null or empty path, or a file not on disk, counts as not cached, and playTrack then
        // streams the uri.
        if ((path != null) && (path.length() > 0) && (new File(path).exists())) {
            return path;
        }
        return null;
    }

    /**
     * After NEXT or PREVIOUS moved the index: the new track plays unless the player is stopped;
     * then the unchanged state is broadcast again, so that the screens redraw the current row.
     */
    private void changeTrack() {
        if ((state == PlayerState.Stopped) || (!playlist.isValidIndex(playlist.getCurrentIndex()))) {
            localBroadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
            setState(state);
            return;
        }
        playTrack(playlist.getCurrentIndex());
    }

    /** The screens count Preparing as playing, so a pause then keeps the track from starting. */
    private void pause() {
        if (state == PlayerState.Playing) {
            // Only a started player is paused. A player that is still preparing has nothing to
            // pause, and onPrepared sees Paused and does not start it.
            mediaPlayer.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Cleared before the broadcast, so the now-playing text falls back to the pending title or
        // the "no track" text.
        currentItem = null;
        // A stop while already stopped sends nothing.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
            sendNowPlayingText();
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Nulled so that the getters never touch a released player and playTrack always builds
            // a new one.
            mediaPlayer = null;
        }
        prepared = false;
        streaming = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // For example, resumePosition 90000 with resume on seeks to 1:30 and then resets to 0, so
        // the next track starts at the top.
        if ((resumeOnPrepare) && (resumePosition > 0)) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        // A pause during preparation leaves the track prepared but not started. A later PLAY
        // resumes it through play.
        if (state == PlayerState.Paused) {
            return;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * The playlist picks what follows from its repeat and shuffle modes; with no valid index left
     * the player stops and the service no longer needs to stay started.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            // COMPLETED tells the playlist that the track ended by itself, unlike the MANUAL
            // reason that NEXT passes.
            playlist.next(Playlist.AdvanceReason.COMPLETED);
            if (playlist.isValidIndex(playlist.getCurrentIndex())) {
                playTrack(playlist.getCurrentIndex());
                return;
            }
        }
        stop();
        stopSelf();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail() {
        // The name is read before stop clears currentItem.
        String name = currentItem != null ? getNowPlayingText() : "";
        stop();
        sendError(getString(R.string.audio_player_error, name));
    }

    private void sendError(String message) {
        Intent broadcast = newBroadcast(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void sendNowPlayingText() {
        Intent broadcast = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /** Broadcasts the new state and shows, keeps or removes the notification to match. */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the state so the screens' rows can draw it.
            playlist.playerState = newState;
        }
        Intent broadcast = newBroadcast(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, newState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        localBroadcastManager.sendBroadcast(broadcast);
        if ((newState == PlayerState.Playing) || (newState == PlayerState.Preparing)) {
            // Called for every Playing or Preparing state. With the same id, startForeground only
            // updates the notification that is already shown.
            startForeground(R.id.audio_player_notification, buildNotification());
        } else if (newState == PlayerState.Paused) {
            // Paused leaves the foreground but keeps the notification, which is then no longer
            // ongoing and can be swiped away.
            stopForeground(false);
            notificationManager.notify(R.id.audio_player_notification, buildNotification());
        } else {
            // Stopped removes the notification together with the foreground state.
            stopForeground(true);
        }
    }

    /** Its content intent opens the playlist's owner screen, marked as coming from here. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(state == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOnlyAlertOnce(true)
                .setOngoing(state != PlayerState.Paused);
        if ((playlist != null) && (playlist.id != null)) {
            Intent intent = new Intent();
            // The playlist id is used as the class name of the activity to open.
            intent.setClassName(this, playlist.id);
            intent.putExtra("fromNotification", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private static Intent newBroadcast(String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }
}
