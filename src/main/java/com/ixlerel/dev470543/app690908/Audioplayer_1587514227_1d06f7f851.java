package com.ixlerel.dev470543.app690908;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1587514227_1d06f7f851 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    private static boolean enabledFlag = true;

    /**
     * Shared by every instance; isParentReachable asks it whether this activity uses the material
     * theme.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Last non-white toolbar background reported to onToolbarSwatchReady, painted onto the music
     * control bar.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is compared
     * with the no_track string to decide whether newer service text may replace it, and it is
     * saved in and restored from the instance state.
     */
    private String statusText;

    /**
     * Player service instance taken from the binder in onServiceConnected. It is null until the
     * first connection and after onDestroy, so nearly every method checks it before use.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;

    /**
     * Cache service instance from cacheConnection, or null. Context menu download, delete and
     * cancel actions call it directly when present and otherwise send intents to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background pass that realigns cache states with files and the player; onStop cancels it and
     * clears the field.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog for id 2 and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * Scroll offset and texts for the track info dialog. They are written by fillTrackInfo or the
     * tag lookup callback, read by onPrepareDialog, and round-tripped through the saved instance
     * state so the dialog shows the same content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info lookup is under way. It is non-null only between the context menu request
     * and the lookup result, and onSaveInstanceState stores it so onCreate can tell that a lookup
     * was pending.
     */
    AudioItem trackInfoItem;

    /**
     * Running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask activeTask;

    /**
     * Uri of the last live stream whose metadata query failed. onPrepareDialog skips the query for
     * that uri and shows the dialog without statistics.
     */
    volatile String lastBadStreamUri;

    /**
     * True when the track resource arrays contain expandable tracks. It decides whether the
     * playlist comes from the playlist manager, whether onStop saves it and whether onRestart
     * reloads ads.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification, and cleared once
     * refreshList or onServiceConnected had the chance to start track 0.
     */
    private boolean autoPlayOnLaunch;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action of the options menu, or null while the menu is not built or the action was
     * removed because needRefresh is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was requested before refreshMenuItem existed; onCreateOptionsMenu
     * then shows it. Saved across recreation.
     */
    private boolean progressStarted;
    /**
     * Whether the options menu keeps the refresh action; set when the playlist is expandable.
     */
    private boolean needRefresh;

    /**
     * True while the track info dialog is meant to be visible; both of its buttons clear it, and
     * onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;

    /**
     * Playlist this activity shows. It may be a different object from the service's playlist; the
     * two are compared with hasSameId, and onServiceConnected replaces this one with the service's
     * when the ids match.
     */
    private Playlist currentPlaylist;

    private BoundServiceHolder serviceHolder;

    /**
     * Views looked up lazily on first use. onStop nulls seekBar and trackTitleView so they are
     * looked up again, and a null trackTitleView lets refreshPlaybackUi overwrite the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id of the app name for share texts, -1 until onCreate resolves it.
     */
    int appNameRes = -1;
    /**
     * Pending sound request across a permission dialog or the system settings screen: type 1
     * ringtone, 2 notification, 3 alarm, and the list position. -1 in both means nothing is
     * pending; every exit path resets them.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackPosition = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One reused Toast, so a new message replaces the text of the visible one instead of queueing
     * another.
     */
    private Toast toast = null;

    /**
     * Colors for active and inactive control icons; applyColors overwrites both from the toolbar
     * theme or accent color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound follows the connection callbacks; bindRequested is set as soon as bindService
     * is called, so onStart does not bind a second time before the connection arrives, and onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches that decide which context menu entries appear and which actions are carried
     * out; showShareAction decides whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Visibility phase of the current time while paused, flipped on each blink tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so the runnables posted from lookup callbacks run on the thread
     * that built the activity and can touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index requested by the launch intent extra AutoPlayTrack, -1 when none. It takes
     * priority over autoPlayOnLaunch and is cleared after its one chance to play.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the player. On connect it redraws the control bar, restarts blinking for a
     * paused track of this playlist, reconciles playlists, and runs pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object; the cast assumes it is an
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // With no playlist of ours nothing is handed over here; refreshList does the auto-play
            // later once the playlist exists.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same id means the service already plays this list, so its object replaces
                    // ours and the current index and shuffle order shown follow what is playing. A
                    // different id leaves both untouched so another screen's playback continues.
                    if (currentPlaylist.hasSameId(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        // The resume position and resume-on-prepare flag are reset whenever this
                        // activity hands over or adopts a playlist.
                        audioService.resumePosition = 0;
                        audioService.setResumeOnPrepare(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // No playlist in service - give it our playlist
                    audioService.setPlaylist(currentPlaylist);
                    audioService.resumePosition = 0;
                    audioService.setResumeOnPrepare(false);
                }

                // A track requested by the launching intent wins over launch auto-play, and as in
                // refreshList neither interrupts playback. Both flags are cleared so the start
                // happens once, even though refreshList checks them too.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.hasSameId(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnLaunch = false;
                } else if (autoPlayOnLaunch) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnLaunch = false;
                }
            }

            // Update shuffle/repeat icons
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Connection to the cache service. On connect it selects the shared cache file first and then
     * passes this activity's own cache file name to mergeAndDelete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1587514227_1d06f7f851_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and serviceHolder; audioCacheService keeps its last value.
            cacheServiceBound = false;
            serviceHolder = null;
        }

    };

    /**
     * Blinks the current time while paused: each tick shows the view when blinkOn is set and hides
     * it otherwise, then flips blinkOn, so two ticks make one blink. startBlinking and
     * stopBlinking drive the timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and current time once per second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position; the bar gets that
                    // value and the text falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reposts itself only while playing, so the loop ends on its own when playback
                    // pauses or stops; refreshPlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" and skips empty parts, e.g. title "Song", artist
     * "A" and album "B" give "Song (A, B)". Web links get their uri appended. Without a title the
     * uri alone is used. The text is always wrapped in listening_to, and a null item gives an
     * empty argument.
     */
    private String describeNowPlaying(AudioItem item) {
        String result = "";

        if (item != null) {
            String nowPlayingText;
            // A missing or empty title drops artist, album, year and link and uses the uri alone.
            if (item.title != null && item.title.length() > 0) {

                nowPlayingText = item.title;

                // The three slots are the item's artist, album and year, in that order.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parts are joined with ", " only between present parts, e.g. no artist, album "B"
                // and year "1999" give "Song (B, 1999)", and year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";

                    if (hasArtist) {
                        nowPlayingText += artist;

                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        // Album or year must exist, otherwise we wouldn't get here
                        if (hasAlbum) {
                            nowPlayingText += album;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlayingText += year;
                            }
                        }
                    }

                    nowPlayingText += ")";
                }

                // A linked item gets a space and its uri after the title, e.g. "Song (A) "
                // followed by the uri.
                if (item.hasLink()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            } else {
                String text = item.uri;
                if (text != null && text.length() > 0) {
                    nowPlayingText = item.uri;
                } else {
                    nowPlayingText = "";
                }
            }

            result = nowPlayingText;
        }

        // The result is always wrapped in listening_to, so even a null item yields that string
        // with an empty argument.
        return getString(R.string.listening_to, result);
    }

    /**
     * Asks for storage permission before a sound is set. The request is stored first because the
     * permission callback carries only the request code, not the list position; with permission
     * already held, the sound is set at once.
     */
    private void requestSetSound(int requestType, int position) {

        pendingPermissionRequest = requestType;
        pendingTrackPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, a dialog explains and only its OK button
            // asks for the permission; Cancel, other buttons or dismissal drop the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request type doubles as the permission request code,
                                // so onRequestPermissionsResult can tell ringtone, notification
                                // and alarm apart.
                                ActivityCompat.requestPermissions(Audioplayer_1587514227_1d06f7f851.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                    }
                };
                showMessageDialog(message, clickListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }

        // Permission already granted, so onRequestPermissionsResult won't be called
        switch (requestType) {
            case 1:
                setSound(position, 1);
                break;
            case 2:
                setSound(position, 2);
                break;
            case 3:
                setSound(position, 4);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Result path of a live stream lookup or any failed lookup. The pending markers are cleared at
     * once so onSaveInstanceState stops saving the lookup, and the dialog work is posted to the
     * handler, where the progress dialog is removed before the info dialog opens.
     */
    private void showTrackInfo(final AudioItem item, final LookupResult result) {
        activeTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog texts from a stream lookup. A null result or the object returned by
     * LookupResult.empty() leaves only the item's title and description, and artist, album and
     * year are emptied because a stream result carries none.
     */
    private void fillTrackInfo(AudioItem item, LookupResult result) {
        String shoutcast;
        if (result != null && result != LookupResult.empty()) {
            String nl = System.getProperty("line.separator");
            // A found song title goes below the item title after a blank line, e.g. "Radio X",
            // blank line, "Some Song".
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + nl + nl + result.getSongTitle() : item.title;
            // status 0 means offline and any other value online. Each listener figure and
            // the bitrate get a line of their own.
            shoutcast = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(nl)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(nl)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(nl)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(nl)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color and SHUFFLE keeps the drawable but
     * tints it active; any other mode resets to the inactive icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, redraws the icon,
     * stores the mode under PLAYLIST_MODE and shows the toast text if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is shuffled only when its order differs from ours; when both
            // fields hold the same object, the shuffle above already changed it and a second
            // shuffle is skipped.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so currentShuffleMode sees the new mode right away.
                editor.commit();
            }
        }

        // Menu actions pass null here, so only button taps show a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * active color, and ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color;
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(DisplayUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on this playlist, redraws the icon and stores the
     * mode under REPEAT_MODE, the key currentRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * a tap outside goes to the cancel listener instead.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the player runs and plays this
     * activity's playlist, so playback started from another screen leaves the play button here.
     */
    private void updatePlayPauseButtons(boolean playerIsRunning) {
        boolean playing = playerIsRunning && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the cache entry path through the cache service and checks that the file exists;
     * false when the service is missing or the path is null or empty.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * False for a null uri and for the uri that last failed, true otherwise.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Asks the user to grant write-settings access, which from Android M on needs the system
     * settings page. OK opens the page for this package with request code 50, and onActivityResult
     * resumes the stored request when access was granted.
     */
    private void requestWriteSettings(int requestType, int position) {

        pendingPermissionRequest = requestType;
        pendingTrackPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show the app's WRITE_SETTINGS page
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev470543.app690908"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        };
        showMessageDialog(message, clickListener, cancelListener);
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // The check compares with currentPlaylist, which every caller shown passes as the
                // argument. An equal playlist keeps its index; a different one with another id is
                // left with the service untouched.
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.hasSameId(playlist)) {
                        return;
                    }
                    // The service's current index is kept while it still points at the item the
                    // service plays; otherwise the playing item is looked up in the new playlist,
                    // first as an item and then by uri. E.g. index 3 whose item moved to slot 5
                    // after a reload finds 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new playlist's own current index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the list shows the right state for the playing
                // row.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Ignores null or empty text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Colors the control bar. Color.WHITE means no color was chosen, so the active color comes
     * from the toolbar theme, or keeps its previous value when the theme attribute is unset. The
     * inactive color is derived from the toolbar color and the active one, or equals the active
     * one without a theme.
     */
    private void applyColors(int requestedColor) {

        if (requestedColor == Color.WHITE) {
            // Determine default color
            int toolbarTheme = DisplayUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = DisplayUtils.getIconColor(DisplayUtils.getToolbarColor(this, toolbarTheme));
            }
        } else {
            activeColor = requestedColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = DisplayUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = DisplayUtils.getInactiveIconColor(DisplayUtils.getToolbarColor(this, toolbarTheme), activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(activeColor);
        }

        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(activeColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start inactive here; updateModeIcons retints whichever mode is on.
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        label = (TextView) findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(activeColor);
        }
    }

    /**
     * Hands one track to SetRingtoneService after checks in this order: external storage mounted,
     * a playlist, a valid item at the position, not a live stream, and for a ringtone (type 1) a
     * phone radio. Each failed check shows its own toast and stops.
     */
    private void setSound(int position, int ringtoneType) {

        if (isExternalStorageMounted()) {

            if (currentPlaylist != null) {

                AudioItem item = null;
                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                }
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.ixlerel.dev470543.app690908.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.ixlerel.dev470543.app690908.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    ringtoneIntent.putExtra("com.ixlerel.dev470543.app690908.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Plays a list position. The playlist's index is set first so the service receives the
     * playlist already pointing at the track; nothing is sent when the adapter has no item there
     * or no service is known.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.resumePosition = 0;
            audioService.setResumeOnPrepare(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev470543.app690908.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached title view lets refreshPlaybackUi replace whatever title is
            // shown with the new track's text.
            trackTitleView = null;
            // Without a live connection the play intent is also used to bind; onServiceConnected
            // then redraws, so the refresh here is skipped.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Lower-cases the type name and appends a suffix, giving "audio_event".
     */
    private static String trackEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types to their display names: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Any other value throws, so request type 3 must be mapped to 4 before it gets here.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameRes;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameRes = R.string.ringtone;
                    break;
                case 2:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    /**
     * The text is stored before the view lookup, so statusText stays current even while the view
     * is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays. An
     * empty playlist with the key, current modes and owner class is registered with the manager
     * before the intent goes out, and the manager is told to save the result to the playlist file.
     * The result comes back as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent actionIntent = new Intent("com.ixlerel.dev470543.app690908.Audioplayer_1587514227_1d06f7f851.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1587514227_1d06f7f851_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.key = "Audioplayer_1587514227_1d06f7f851/playlist_0";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1587514227_1d06f7f851_PlaylistManager.setCurrentPlaylist(expander.build());

        actionIntent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1587514227_1d06f7f851_track_files);
        actionIntent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1587514227_1d06f7f851_track_titles);
        actionIntent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1587514227_1d06f7f851_track_descriptions);
        actionIntent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1587514227_1d06f7f851_track_types);
        actionIntent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.FILENAME", "Audioplayer_1587514227_1d06f7f851_playlist.json");
        actionIntent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(actionIntent);

        showRefreshProgress();
    }

    /**
     * Shows currentPlaylist in the list, creating the adapter the first time and swapping its
     * playlist afterwards, then restores the saved scroll position and runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audioplayer_1587514227_1d06f7f851));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListIndex();

        // Auto-play waits until both the playlist and the service exist; with the service still
        // missing, both flags stay set for onServiceConnected.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean selectedIsServiceSelected = currentPlaylist.hasSameId(audioService.getPlaylist());
                // Playback starts only when the player is stopped, or paused on another playlist;
                // e.g. a track already playing is never interrupted. autoPlayTrack is cleared
                // either way.
                if (audioService.isStopped() || (audioService.isPaused() && !selectedIsServiceSelected)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnLaunch) {
                    return;
                }

                boolean selectedIsServiceSelected = currentPlaylist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !selectedIsServiceSelected)) {
                    playTrack(0);
                }
            }

            autoPlayOnLaunch = false;
        }
    }

    /**
     * A fixed file name shared by every caller that uses it, unlike getPreferences below, which is
     * private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev470543.app690908.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. storedRepeatMode falls back to OFF itself whenever preferences exist,
     * so the playlist, the service and OFF are consulted only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = storedRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = storedShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode storedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a constant name of the
        // enum.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode storedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the position saveListState stored under listIndex, or to the top when none was
     * stored.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, plus the playlist's
     * player state and current track, in this activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == RecyclerView.NO_POSITION) {
                topPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Core check for most UI updates: the service exists and plays a playlist with the same id as
     * the one shown here.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.hasSameId(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M no runtime approval is needed, so it counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE rules it out.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh action with a progress view when the menu exists; otherwise
     * progressStarted records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // Menu not ready yet, start the progress once it is
            pending = true;
        }
        progressStarted = pending;
    }

    /**
     * Restores the refresh action and drops any deferred progress request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressStarted = false;
    }

    /**
     * Redraws the whole control bar from the service. While the service plays this playlist it
     * enables seeking, and once the player is prepared fills max, position, times and possibly the
     * title and starts the progress loop. Otherwise it resets to the no-track state and redraws
     * the list.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view was not cached,
                    // nothing was shown yet, or the placeholder is shown, so text already shown,
                    // such as an error message, is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
                    setTotalTime(duration != -1 ? formatTime(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the code arrive with
                        // fromUser false and are ignored. The time text follows the drag even when
                        // the service plays another playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers currentPlaylist with the playlist manager, then asks it to write the playlist
     * file; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent actionIntent = new Intent("com.ixlerel.dev470543.app690908.Audioplayer_1587514227_1d06f7f851.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1587514227_1d06f7f851_PlaylistManager.class);
        actionIntent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.FILENAME", "Audioplayer_1587514227_1d06f7f851_playlist.json");
        Audioplayer_1587514227_1d06f7f851_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(actionIntent);
    }

    /**
     * Both icons follow the stored modes first, as currentShuffleMode and currentRepeatMode
     * decide.
     */
    private void updateModeIcons() {
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    private void stopBlinking() {
        // The time view is made visible again because the timer may stop in its hidden phase.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        trackEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Group ids tell onContextItemSelected which action was picked (6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share), and each item id carries the list position.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio as well as the switch; the other entries
            // depend on their switch alone.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1587514227_1d06f7f851_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent can be reached only under the material theme, as the shared helper reports.
        return activityHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Return from the write-settings page opened by requestWriteSettings. With access granted
        // the stored request continues through requestSetSound, which still checks storage
        // permission; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackPosition != -1) {
                    requestSetSound(pendingPermissionRequest, pendingTrackPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or 0 when there is no playlist; pause and stop are only forwarded to the service.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.resumePosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixlerel.dev470543.app690908.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                playIntent.putExtra("com.ixlerel.dev470543.app690908.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                trackEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next go to the service; otherwise
            // only the highlighted row moves and the list is redrawn, with nothing played.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes with a toast for the new one.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentMode = currentRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its
            // own toast.
            switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateTrackContextMenu. -1 goes to the
        // superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 records the item and opens the progress dialog; onPrepareDialog for id 3 starts
        // the lookup.
        if (groupId == 6) {
            if (currentPlaylist != null) {
                AudioItem selectedItem = currentPlaylist.getItem(position);
                if (selectedItem != null) {
                    trackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Cases that need a plain service call fill serviceIntent, which is started once after the
        // switch; cases that count for analytics set trackEvent.
        Intent serviceIntent = null;
        boolean trackEvent = false;

        switch (groupId) {
            // Setting a sound needs write-settings access first and storage permission second;
            // without the first, the request waits for the settings page.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;

                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(position);
                        if (selectedItem != null) {
                            String description = describeNowPlaying(selectedItem);
                            // The shared text falls back to the app name when the item's
                            // description comes out empty.
                            String sharedText = description.length() == 0
                                    ? getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameRes))
                                    : description;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and then play: a play intent with the track index, playlist id, manager
            // action prefix, optional title and a pending load of the saved playlist file is
            // wrapped in a PendingIntent and given to the cache service's download, directly or
            // through a DOWNLOAD intent with AUTOPLAY set.
            case 11:
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    // Live streams and items that are not downloadable are skipped without a
                    // message.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {

                        // Each PendingIntent gets its own request code from
                        // NotificationIds.next().
                        int requestCode = NotificationIds.next();
                        Playlist playlist = currentPlaylist;
                        String title = selectedItem.title;

                        Intent autoPlayIntent = new Intent("com.ixlerel.dev470543.app690908.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.ixlerel.dev470543.app690908.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.ixlerel.dev470543.app690908.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.ixlerel.dev470543.app690908.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoPlayIntent.putExtra("com.ixlerel.dev470543.app690908.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1587514227_1d06f7f851_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.ixlerel.dev470543.app690908.extra.TITLE", title);
                        }

                        Intent loadIntent = Audioplayer_1587514227_1d06f7f851_PlaylistManager.createLoadIntent(this, "Audioplayer_1587514227_1d06f7f851_playlist.json");
                        autoPlayIntent.putExtra("com.ixlerel.dev470543.app690908.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev470543.app690908.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev470543.app690908.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev470543.app690908.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev470543.app690908.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download only, without playing
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            serviceIntent = new Intent("com.ixlerel.dev470543.app690908.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ixlerel.dev470543.app690908.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("com.ixlerel.dev470543.app690908.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.downloadFile(selectedItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one the action does nothing.
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                trackEvent = true;
                break;
            case 16:
                // Pause and stop act only on the row the service is playing from this playlist;
                // the resume settings are reset before the command is sent.
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.hasSameId(audioService.getPlaylist()) && currentPlaylist.isCurrent(position)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeOnPrepare(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;
            case 17:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.hasSameId(audioService.getPlaylist()) && currentPlaylist.isCurrent(position)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeOnPrepare(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;
            case 18:
                // The playing row of this playlist is rewound to 0 and its cache size set to 0;
                // any other row only has its cache size set to 0, which needs a bound cache
                // service. The list is redrawn when either happened.
                if (audioService != null && currentPlaylist != null) {
                    boolean didSkip = false;
                    if (currentPlaylist.hasSameId(audioService.getPlaylist()) && currentPlaylist.isCurrent(position)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeOnPrepare(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(currentPlaylist.getUri(position), 0);
                        }
                        didSkip = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(currentPlaylist.getUri(position), 0);
                        didSkip = true;
                    }
                    if (didSkip) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the item's cached file directly, or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            serviceIntent = new Intent("com.ixlerel.dev470543.app690908.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ixlerel.dev470543.app690908.extra.FROM_URI", selectedItem.uri);
                        } else {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (serviceIntent != null) {
            startService(serviceIntent);
        }

        if (trackEvent) {
            trackEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Sets up the screen in this order: toolbar title, control bar inflation and button wiring,
     * list, saved state, launch intent, then the playlist source. Saved values must be read before
     * the playlist branch, which uses showingTrackInfo and restoringTrackInfo to pick the cache
     * age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1587514227_1d06f7f851_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated bar keep the id given in its layout.
            // onToolbarSwatchReady looks up R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            // When inflation yields nothing, the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppNameHelper.getAppNameResId(this);
        }

        // True when the info dialog was showing or a lookup was pending before recreation.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            // The key is read as it stands; onSaveInstanceState writes lastBadStreamUri under the
            // same key.
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // autoPlayTrack is -1 unless the launch intent asks for a track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Only a fresh launch that did not come from a notification auto-plays; e.g. a rotation
        // brings a saved state and turns it off.
        autoPlayOnLaunch = (savedInstanceState == null) && !fromNotification;

        // With the manager idle, an expandable playlist is requested from it (LOAD, answered by
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED) and a plain one is built from the resource
        // arrays and shown at once.
        if (!Audioplayer_1587514227_1d06f7f851_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audioplayer_1587514227_1d06f7f851_track_types, R.array.Audioplayer_1587514227_1d06f7f851_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Cached playlist may be up to a day old unless track info is being shown
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                Intent loadIntent = new Intent("com.ixlerel.dev470543.app690908.Audioplayer_1587514227_1d06f7f851.PlaylistManager.action.LOAD", null, this, Audioplayer_1587514227_1d06f7f851_PlaylistManager.class);
                loadIntent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.FILENAME", "Audioplayer_1587514227_1d06f7f851_playlist.json");
                loadIntent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.key = "Audioplayer_1587514227_1d06f7f851/playlist_0";
                Playlist.PlaylistBuilder filledExpander = expander.addTracks(this, R.array.Audioplayer_1587514227_1d06f7f851_track_files, R.array.Audioplayer_1587514227_1d06f7f851_track_titles, R.array.Audioplayer_1587514227_1d06f7f851_track_descriptions, R.array.Audioplayer_1587514227_1d06f7f851_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = currentShuffleMode();
                filledExpander.repeatMode = currentRepeatMode();
                filledExpander.ownerClassName = getClass().getName();
                currentPlaylist = filledExpander.build();
                refreshList();
            }
        } else {

            // With the manager busy, its pending broadcast delivers the playlist; the flags come
            // from saved state, or are computed afresh on a new launch, and progress is shown
            // while an expansion runs.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audioplayer_1587514227_1d06f7f851_track_types, R.array.Audioplayer_1587514227_1d06f7f851_track_files);
            }

            if (Audioplayer_1587514227_1d06f7f851_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Associate hardware volume controls with audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE asks applyColors to take its colors from the toolbar theme.
        applyColors(Color.WHITE);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 an indeterminate progress dialog shown during
     * a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and removes the dialog, so
                // the next showDialog(3) builds it anew and onPrepareDialog starts a fresh lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action stays only when a refresh is possible, and a progress request made
        // before the menu existed is shown now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference and pending item so no callback
     * works on a destroyed screen; blinking stops as well.
     */
    @Override
    public void onDestroy() {
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        stopBlinking();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This action always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                // The scroll position is saved first so the list returns to it after the rebuilt
                // playlist arrives.
                expandPlaylist();

                trackEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                handled = (currentPlaylist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                handled = (currentPlaylist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                handled = (currentPlaylist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            // Sharing prefers the service's now-playing text plus a link uri when the player is
            // prepared, then the selected row's description, then the app name.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem playerItem = audioService.getCurrentItem();
                    if (playerItem != null && playerItem.hasLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += playerItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    shareText = describeNowPlaying(currentPlaylist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the list position and player state each time the screen leaves the foreground.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills the dialogs each time they are shown. Id 2 copies the stored texts into the info view;
     * id 3 starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView infoTextView;
        View heading;

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {

                    // An empty title shows track_has_no_title.
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each of the artist, album, year, stream and description sections shows or
                    // hides its heading, divider and text together, depending on whether its text
                    // is empty.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoArtist);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoAlbum);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoYear);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoShoutcast);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoDescription);
                            infoTextView.setVisibility(View.VISIBLE);

                            // The scroll offset is restored after layout, and only when a
                            // description is present.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Three lookups: live streams query stream metadata, assets read tags from the
                // bundled file, and other items read tags from the uri; a null item only removes
                // the progress dialog.
                final AudioItem item = trackInfoItem;
                if (item != null) {

                    if (item.type.isLiveStream()) {

                        // A live stream is looked up only when its uri is not lastBadStreamUri.
                        // Otherwise dialog 2 opens with LookupResult.empty(), which fillTrackInfo
                        // treats as no stream data.
                        if (isDifferentFromLastBad(item.uri)) {

                            trackInfoItem = item;

                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onResult(Object result) {
                                    showTrackInfo(item, (LookupResult) result);
                                }

                                @Override
                                public void onError(String errorMessage) {
                                    // The failed stream is remembered, so the next request shows
                                    // it without statistics and without a new query.
                                    lastBadStreamUri = item.uri;
                                    showTrackInfo(item, LookupResult.empty());
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            activeTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, LookupResult.empty());
                        }
                        break;
                    }

                    trackInfoItem = item;

                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onResult(Object result) {
                            // A file's tags fill title, artist, album and year. A file without a
                            // title tag keeps the item's title.
                            final TrackTags tags = (TrackTags) result;
                            // Cleared before posting, as in showTrackInfo, so a save in between
                            // does not restart the lookup.
                            activeTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0 ? tags.title : item.title;
                                        trackInfoArtist = tags != null ? tags.artist : "";
                                        trackInfoAlbum = tags != null ? tags.album : "";
                                        trackInfoYear = tags != null ? tags.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            // A failed file lookup shows the item's own title and description.
                            showTrackInfo(item, LookupResult.empty());
                        }
                    };

                    // Asset lookups open the file descriptor here, so a missing file fails at once
                    // instead of inside the task.
                    if (item.isAsset()) {

                        AssetInfoTask task = new AssetInfoTask(callback);
                        activeTask = task;
                        try {
                            String assetFile = item.uri;
                            // The asset path joins the playlist folder and the item uri, e.g.
                            // "audio" and "a.mp3" give "audio/a.mp3"; a null or empty folder
                            // leaves the uri alone.
                            String assetPath = currentPlaylist != null ? currentPlaylist.folder : Playlist.ASSET_FOLDER;
                            String path = assetPath != null && !"".equals(assetPath) ? assetPath + "/" + assetFile : assetFile;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            activeTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        fillTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    activeTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the current modes; a repeat mode
     * other than ONE_TRACK or ALL_TRACKS ticks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem subMenuItem = shuffleMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subMenuItem = repeatMenu.findItem(menuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 come from requestSetSound; 3 sets ringtone type 4. The position comes from
     * pendingTrackPosition because the result carries none, and the pending fields are cleared
     * afterwards whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reload();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back under the same keys. The pending lookup item is stored only
     * when one exists, and the scroll offset is read from the live view only while the info dialog
     * shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type preference reread each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action once per visible period; bindRequested keeps a second
        // onStart from binding again before the connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev470543.app690908.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev470543.app690908.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null, and onStop unregisters and nulls
        // it, so each is registered once between onStart and onStop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev470543.app690908.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev470543.app690908.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev470543.app690908.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev470543.app690908.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev470543.app690908.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev470543.app690908.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev470543.app690908.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev470543.app690908.Audioplayer_1587514227_1d06f7f851.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev470543.app690908.Audioplayer_1587514227_1d06f7f851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev470543.app690908.Audioplayer_1587514227_1d06f7f851.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev470543.app690908.Audioplayer_1587514227_1d06f7f851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev470543.app690908.Audioplayer_1587514227_1d06f7f851.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the connection arrives when the service is not yet known, showing the
        // no-track state until onServiceConnected redraws.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audioplayer_1587514227_1d06f7f851_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinds when bound or when a bind is still pending, and resets both flags so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these makes the next refreshPlaybackUi look them up again and take the title
        // from the service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        // A white background is ignored; the accent color is applied in any case, and a white
        // accent makes applyColors use theme colors.
        if (backgroundColor != Color.WHITE) {
            toolbarColor = backgroundColor;

            LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev470543.app690908.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev470543.app690908.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes playlists from the playlist manager: loaded or expanded playlists replace
     * currentPlaylist, a failed load starts an expansion, and an expansion error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev470543.app690908.Audioplayer_1587514227_1d06f7f851.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Evaluated before currentPlaylist is replaced: the service gets the new playlist
                // only when it has none or plays one with the old playlist's id, e.g. no service
                // gives false and a null service playlist gives true.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().hasSameId(currentPlaylist)) {
                    updateService = false;
                }
                // Stored modes override whatever the loaded playlist carries.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist playlist = Audioplayer_1587514227_1d06f7f851_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateModeIcons();
                    // A loaded playlist is written back through the manager and the control bar
                    // redrawn; the expanded case skips both because the expansion intent already
                    // asks for a save.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.ixlerel.dev470543.app690908.Audioplayer_1587514227_1d06f7f851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.ixlerel.dev470543.app690908.Audioplayer_1587514227_1d06f7f851.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().hasSameId(currentPlaylist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist playlist = Audioplayer_1587514227_1d06f7f851_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumePosition = 0;
                    }
                }
                // Progress is hidden even when the manager returned no playlist.
                hideRefreshProgress();
                return;
            }
            if (!"com.ixlerel.dev470543.app690908.Audioplayer_1587514227_1d06f7f851.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev470543.app690908.Audioplayer_1587514227_1d06f7f851.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status changes the UI; PLAYLIST_SAVED needs no action.
                String status = intent.getStringExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts into the control bar. Everything is ignored unless the service
     * plays this activity's playlist, so playback from another screen leaves this one as it is.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev470543.app690908.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev470543.app690908.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title with a zeroed bar, Stopped resets the bar and
                // blanks a real title, Playing redraws everything and Paused swaps the buttons and
                // starts blinking; the list is then redrawn so rows show the new state.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlerel.dev470543.app690908.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev470543.app690908.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                }
                return;
            }
            if ("com.ixlerel.dev470543.app690908.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track placeholder; a real text arriving while stopped
                // and a real title is shown is replaced by an empty one.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED needs no handling here; only ERROR changes the title, to the error
            // message when one is given.
            if (!"com.ixlerel.dev470543.app690908.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev470543.app690908.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Activity whose playlist and services the pass reads.
         */
        Audioplayer_1587514227_1d06f7f851 activity;

        /**
         * Walks every item of the playlist until cancelled and returns whether any cache entry
         * changed. With a player known it also sets playing states and queues downloads; without
         * one it only matches the downloaded flag against files on disk.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isKeepFilesEnabled();
                boolean autoDownload = CachePrefs.isQueueDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.currentPlaylist.hasSameId(activity.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item takes the place
                    // of the current one.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded flag is cleared when keeping files is off or the
                                // file is gone; a DOWNLOADED status without the flag either gets
                                // the flag or falls back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued items start downloading only with queue downloads on and
                                // when downloadable and not a live stream; play states left on
                                // rows that are not current become STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change otherwise.
                            if (samePlaylist && isCurrent) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
