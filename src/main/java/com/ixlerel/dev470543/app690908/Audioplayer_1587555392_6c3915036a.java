/*
 * Shows a list of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives a bound AudioService by sending it action intents. At creation it
 * either builds the playlist straight from resource arrays or asks the playlist manager service to
 * load a saved one; the manager's local broadcasts later swap in the loaded or expanded playlist
 * and hand it to the audio service. Between onStart and onStop it binds to AudioService and
 * registers three local broadcast receivers, so code that uses the service has to cope with
 * audioService being null. Context-menu entries set a track as ringtone, notification or alarm
 * sound after storage and system-settings permission checks, share a track, manage cached
 * downloads, or show a track-info dialog filled by background lookup tasks.
 */
package com.ixlerel.dev470543.app690908;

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

/**
 * Acts as its own listener three ways: View clicks come from the control buttons registered in
 * onCreate, item clicks come from the AudioListAdapter rows and start playback, and context-menu
 * creation is delegated here by the adapter so the menu can carry the track position.
 */
public class Audioplayer_1587555392_6c3915036a extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    /**
     * Ids for the managed dialogs; showDialog passes them to onCreateDialog once and to
     * onPrepareDialog on every show, until removeDialog discards the cached instance.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request codes 1 to 3 serve both as runtime-permission request codes and as the value kept in
     * pendingRequestCode, so onRequestPermissionsResult and onActivityResult can tell which set-as
     * action to resume.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen; onActivityResult
     * checks for it before resuming a pending set-as request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Values sent to SetRingtoneService as the ringtone type; getAudioTypeName accepts only these
     * three and throws for any other value.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;
    /**
     * Context-menu group ids: onCreateTrackContextMenu adds items with the track position as item
     * id and one of these as group, and onContextItemSelected switches on the group.
     */
    private static final int MENU_ITEM_TRACK_INFO = 6;
    private static final int MENU_ITEM_CACHE_AND_PLAY = 11;
    private static final int MENU_ITEM_CACHE = 12;
    private static final int MENU_ITEM_STOP_CACHE = 13;
    private static final int MENU_ITEM_PLAY = 14;
    private static final int MENU_ITEM_STREAM = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_RESET_STREAM_SIZE = 18;
    private static final int MENU_ITEM_REMOVE_FROM_CACHE = 19;

    /**
     * Track-info texts written by setTrackInfo, read by onPrepareDialog to fill the info dialog,
     * and saved and restored across recreation under the matching bundle keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 marks the app-name resource as not yet resolved; onCreate fills it in, and the share
     * paths use it for their fallback text.
     */
    int appNameRes = -1;
    /**
     * Vertical scroll offset of the info dialog's description; onSaveInstanceState captures it
     * from the live view and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private static boolean sEnabled = true;
    /**
     * Remember which set-as action and which track position wait on a permission; both are -1 when
     * nothing is pending and are reset on grant, denial or a cancelled dialog.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    private int toolbarColor;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text put in the title view, kept even when the view is absent so that
     * onSaveInstanceState can store it as "StatusText".
     */
    private String currentTitle;
    /**
     * A single Toast is reused by showToast so that quick successive messages replace each other
     * instead of queueing.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyTheme; activeColor tints the transport controls and time
     * texts, inactiveColor the shuffle and repeat indicators when their mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private boolean cacheBound;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called; onStart skips binding if either is set and onStop unbinds if
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Null until the connection delivers the service, and reset in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Switches for the set-as and share context-menu entries; onCreateTrackContextMenu adds an
     * entry only when its flag is set, and onContextItemSelected checks the same flag again.
     */
    private boolean ringtoneMenu = true;
    private boolean notificationMenu = true;
    private boolean alarmMenu = true;
    private boolean shareMenu = true;
    private boolean showShareAction = true;
    /**
     * Reconciliation task over the cache records; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean blinkVisible = false;
    private View trackInfoView;
    /**
     * The playlist shown in the list; replaced when the manager broadcasts a loaded or expanded
     * playlist, or in onServiceConnected when the service already holds a playlist with the same
     * id.
     */
    private Playlist currentPlaylist;
    /**
     * Running track-info lookup; cancelled by the progress dialog's cancel listener and in
     * onDestroy, and cleared by every result, error and showTrackInfo path.
     */
    private TrackInfoTask currentTask;
    /**
     * A live-stream URI for which the metadata lookup is skipped; volatile because it is read
     * where lookups start and may be written from other threads.
     */
    volatile String lastBadStreamUri;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private BoundServiceHolder boundServiceHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * True when the track arrays contain expandable entries; then the playlist comes from the
     * manager service, is saved on stop, and the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; the first auto-play
     * decision clears it so playback is started at most once.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, -1 when none; reset
     * to -1 once acted on.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int lastRotation = -1;
    /**
     * Refresh action captured in onCreateOptionsMenu; null before the menu exists or when the
     * refresh action is removed, in which case startRefreshing only records progressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner was requested before the menu existed, so onCreateOptionsMenu can
     * start it; saved across recreation.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be visible; both its OK button and cancel clear it, and it
     * is saved so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being looked up; onContextItemSelected sets it before showing the
     * progress dialog, and it is saved as a parcelable so a recreated activity knows a lookup was
     * in flight.
     */
    AudioItem pendingTrackItem;
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's result is handled here; every other request code goes
        // straight to the superclass below.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // On return from the system screen, a granted write permission resumes the pending
                // set-as request through requestSetAudio, which still has to clear the storage
                // permission; a refusal drops the pending request.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                        requestSetAudio(pendingRequestCode, pendingTrackPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Obtained before onStart, which registers all receivers with this manager, and onStop
        // unregisters them with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1587555392_6c3915036a_activity_title);

        // The controls layout is inflated into the stub; with NO_ID the inflated root keeps
        // whatever id its own layout gives it rather than taking a new one from the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each control may be missing from the layout, so every lookup is null-checked; play and
        // pause are kept in fields because updatePlayPauseButtons toggles them repeatedly.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Fixed size tells RecyclerView that adapter changes do not alter its own size, so
        // notifyDataSetChanged calls elsewhere avoid a full relayout of the parent.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppNameHelper.getAppNameResId(this);
        }

        // True when the dialog was showing or a lookup was pending at save time; it forces a max
        // age of zero for a saved playlist load.
        boolean restoringTrackInfo;
        if (savedState != null) {
            restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadStreamUri = savedState.getString("LastBad7Html");
            // A saved pending item means a lookup was running at save time, which counts as
            // restoring track info even if the dialog flag was false.
            pendingTrackItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            currentTitle = savedState.getString("StatusText");
            // The title is pushed to the view at once so the restored screen does not show an
            // empty title before the service reconnects.
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }
            progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent startIntent = getIntent();
        boolean fromNotification;
        if (startIntent != null) {
            // For example a fresh launch with "AutoPlayTrack" 2 and no "fromNotification" extra
            // gives autoPlayTrack 2 and autoPlayOnStart true; any recreation with a saved bundle
            // gives autoPlayOnStart false.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        autoPlayOnStart = savedState == null && !fromNotification;

        // When the manager is not already loading, this decides between a saved or expanded
        // playlist and a playlist built directly from resources; otherwise a load started earlier
        // is in progress and its broadcast will deliver the playlist.
        if (!Audioplayer_1587555392_6c3915036a_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audioplayer_1587555392_6c3915036a_track_types, R.array.Audioplayer_1587555392_6c3915036a_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a saved playlist is reused for one day unless track info is being restored
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
                // second triggers expandPlaylist, and both are received only between onStart and
                // onStop when playlistReceiver is registered.
                Intent loadIntent = new Intent("com.ixlerel.dev470543.app690908.Audioplayer_1587555392_6c3915036a.PlaylistManager.action.LOAD", null, this, Audioplayer_1587555392_6c3915036a_PlaylistManager.class);
                loadIntent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.FILENAME", "Audioplayer_1587555392_6c3915036a_playlist.json");
                loadIntent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // For plain tracks the playlist is built here from the four resource arrays under
                // a fixed key, with the saved shuffle and repeat modes applied.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audioplayer_1587555392_6c3915036a/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audioplayer_1587555392_6c3915036a_track_files,
                        R.array.Audioplayer_1587555392_6c3915036a_track_titles,
                        R.array.Audioplayer_1587555392_6c3915036a_track_descriptions,
                        R.array.Audioplayer_1587555392_6c3915036a_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                currentPlaylist = resourceBuilder.build();
                // audioService is still null this early, so refreshList only sets up the adapter
                // and the auto-play decision is left to onServiceConnected.
                refreshList();
            }
        } else {
            // Only a fresh creation recomputes the flags; a recreation keeps the values restored
            // from the bundle above.
            if (savedState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audioplayer_1587555392_6c3915036a_track_types, R.array.Audioplayer_1587555392_6c3915036a_track_files);
            }
            if (Audioplayer_1587555392_6c3915036a_PlaylistManager.isExpanding(this)) {
                // refreshItem is null before the menu exists, so this only sets progressWhenReady
                // and the spinner starts in onCreateOptionsMenu.
                startRefreshing();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The starting rotation is recorded here.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyTheme to derive the active color from the toolbar theme attribute instead
        // of a given color.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog can fill its children
                // and onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag so a later recreation does not reopen
                        // a dialog the user closed.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the lookup and removes the dialog, so the
                // next showDialog builds a fresh one and onPrepareDialog starts a new lookup; with
                // no task running the cancel does nothing further.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon when enabled, and removed from
        // the menu otherwise.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeping a reference to the refresh item lets startRefreshing swap in a spinner later; a
        // refresh requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the pending item dropped; onSaveInstanceState has already
        // stored the item when the activity is being recreated.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;

        // Dropping the service reference and stopping the blink timer means no later callback
        // touches this activity through them.
        audioService = null;
        resetBlink();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always answers with a toast and reports the item as handled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is stored first so refreshList can restore it once the
                // expanded playlist arrives; expandPlaylist also shows the spinner.
                saveScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat changes need a playlist; without one the item is reported unhandled and
                // passed to the superclass.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareText = "";
                // share the text of the current stream
                if (audioService != null && audioService.isPrepared()) {
                    String track = audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared as a track name.
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, track);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    shareText = listeningText(currentPlaylist.getCurrentItem());
                }
                // If neither source produced any text, the app name is shared instead, so the sent
                // text is never empty.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Both shuffle entries report false after switching, so the superclass's
                // onOptionsItemSelected also sees the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as an intent to the service's own class, so the service handles
                    // it in its command path.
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
        super.onPause();

        // Storing the scroll position here means a later refreshList, in this or a new instance,
        // returns to the same row.
        saveScroll();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Each optional section (artist, album, year, shoutcast, description) is shown
                // with its heading and divider only when its text is non-empty, and hidden
                // entirely otherwise; the title falls back to a fixed string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out its
                            // content; before that the ScrollView has no measured child to scroll
                            // within.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // With a pending item a lookup is started and the method returns early; the
                // progress dialog stays until the lookup's result or error path removes it.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // Live streams get server metadata unless this URI equals lastBadStreamUri, in
                    // which case an empty result is shown at once.
                    if (item.type.isLiveStream()) {
                        // For a live stream whose URI differs from lastBadStreamUri, server
                        // metadata is fetched in the background with the URI as the only argument.
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingTrackItem = item;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new Audioplayer_1587555392_6c3915036a$16(this, item));
                            currentTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, LookupResult.empty());
                        return;
                    }
                    pendingTrackItem = item;
                    // File tracks share this callback: both the result and error paths clear the
                    // task and pending item first, then post their UI work to the handler so it
                    // runs on the main thread.
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onResult(Object result) {
                            final TrackTags tags = (TrackTags) result;
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new Audioplayer_1587555392_6c3915036a$17(Audioplayer_1587555392_6c3915036a.this, item).onTrackInfo(tags);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audioplayer_1587555392_6c3915036a$19(Audioplayer_1587555392_6c3915036a.this));
                            }
                        }
                    };
                    // Assets are read through a file descriptor; the path joins the playlist
                    // folder and the item URI, for example folder "music" and URI "a.mp3" give
                    // "music/a.mp3", while a null or empty folder leaves "a.mp3" unchanged.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        currentTask = assetTask;
                        try {
                            String uri = item.uri;
                            String dir = currentPlaylist != null ? currentPlaylist.folder : Playlist.ASSET_FOLDER;
                            String path = dir != null && !"".equals(dir) ? dir + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audioplayer_1587555392_6c3915036a$18(this, item));
                            }
                            return;
                        }
                    }
                    // Any other track is looked up remotely by its URI.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                    currentTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }
                // Nothing is pending, for example after a cancelled lookup, so the stale progress
                // dialog is removed on the next turn of the message loop instead of during its own
                // preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio entries are re-checked on every menu open from the current modes; for example
        // repeat mode ONE_TRACK checks repeat_mode_single, and any mode not listed checks
        // repeat_mode_off.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleSubMenu = subMenu.findItem(menuId);
                if (shuffleSubMenu != null) {
                    shuffleSubMenu.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatSubMenu = subMenu.findItem(menuId);
                if (repeatSubMenu != null) {
                    repeatSubMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant for codes 1 to 3 resumes setAudioAs with the stored track position; a denial or
        // empty result just ends the request.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackPosition, TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackPosition, TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackPosition, TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including codes passed on to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only screens with an expandable playlist reload ads when the activity comes back from
        // being stopped.
        if (playlistExpandable) {
            AdHelper.reload();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause sets it back
        // to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every key written here matches a key read in onCreate; the pending item is written only
        // when a lookup is in flight, so its absence there means none was.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is saved unchanged.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTitle);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read from preferences each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.ixlerel.dev470543.app690908.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.ixlerel.dev470543.app690908.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if absent and is nulled by onStop after unregistering,
        // so start and stop pairs never register a receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev470543.app690908.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev470543.app690908.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev470543.app690908.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev470543.app690908.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev470543.app690908.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev470543.app690908.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev470543.app690908.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results (loaded, not loaded, saved, expanded, error) reach
        // PlaylistManagerReceiver only while this registration is active.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev470543.app690908.Audioplayer_1587555392_6c3915036a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev470543.app690908.Audioplayer_1587555392_6c3915036a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev470543.app690908.Audioplayer_1587555392_6c3915036a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev470543.app690908.Audioplayer_1587555392_6c3915036a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev470543.app690908.Audioplayer_1587555392_6c3915036a.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The service connection may not have arrived yet, in which case this shows the idle state
        // and onServiceConnected refreshes it.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written to its file on every stop unless the manager is
        // already saving.
        if (playlistExpandable) {
            if (!Audioplayer_1587555392_6c3915036a_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbind the service
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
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
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached view references are dropped so later updates look the views up again.
        titleView = null;
        seekBar = null;

        // Any refresh spinner is removed and progressWhenReady cleared, so a stopped screen does
        // not restart it when the menu is rebuilt.
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int fallbackColor) {
        // -1 means no toolbar color was found; then only the fallback color is passed on to
        // applyTheme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(fallbackColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1587555392_6c3915036a_activity_title);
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
        // Up navigation to the parent is offered only for activities using the material theme.
        return activityHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items carry the track position as their id and the action as their group; an id
        // of -1 goes to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            Intent intent;
            switch (group) {
                case 1:
                    // Each set-as action first needs system write-settings permission; if it is
                    // missing, the user is sent to the settings screen and the request resumes in
                    // onActivityResult.
                    if (ringtoneMenu) {
                        if (canWriteSettings()) {
                            requestSetAudio(REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenu) {
                        if (canWriteSettings()) {
                            requestSetAudio(REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenu) {
                        if (canWriteSettings()) {
                            requestSetAudio(REQUEST_ALARM, position);
                        } else {
                            requestWriteSettings(REQUEST_ALARM, position);
                        }
                    }
                    break;
                case 4:
                    // Share.
                    if (shareMenu) {
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(position);
                            if (audioItem != null) {
                                String shareText = listeningText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                intent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_ITEM_TRACK_INFO:
                    // Setting pendingTrackItem before showDialog is what makes onPrepareDialog
                    // start the lookup for this track.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                // Play and stream both go through playTrack, which gives the service this playlist
                // and the position.
                case MENU_ITEM_PLAY:
                case MENU_ITEM_STREAM:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_ITEM_PAUSE:
                    // Pause and stop act only when the service is playing this playlist and the
                    // chosen row is its current track.
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.hasSameId(audioService.getPlaylist()) && currentPlaylist.isCurrent(position)) {
                        // Whenever this screen drives the service, resumePosition is reset to 0 and
                        // play-on-load is switched off, so the explicit track index in the intent
                        // decides what plays.
                        audioService.resumePosition = 0;
                        audioService.setResumeOnPrepare(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_ITEM_STOP:
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.hasSameId(audioService.getPlaylist()) && currentPlaylist.isCurrent(position)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeOnPrepare(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_ITEM_RESET_STREAM_SIZE:
                    // For the current track the service is rewound to zero and the cache size
                    // reset; for other tracks only the cache size is reset, and only when the
                    // cache service is bound.
                    if (audioService != null && currentPlaylist != null) {
                        boolean refreshList = false;
                        if (currentPlaylist.hasSameId(audioService.getPlaylist()) && currentPlaylist.isCurrent(position)) {
                            audioService.resumePosition = 0;
                            audioService.setResumeOnPrepare(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(currentPlaylist.getUri(position), 0);
                            }
                            refreshList = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(currentPlaylist.getUri(position), 0);
                            refreshList = true;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_ITEM_CACHE:
                    // Only downloadable, non-live tracks are cached; the bound cache service is
                    // called directly, otherwise a DOWNLOAD intent with autoplay off starts the
                    // service.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlerel.dev470543.app690908.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev470543.app690908.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ixlerel.dev470543.app690908.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case MENU_ITEM_CACHE_AND_PLAY:
                    // A PLAY intent for this track is wrapped in a PendingIntent and handed to the
                    // cache service so playback can start after the download finishes.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code; PendingIntents that
                            // differ only in extras would otherwise match an existing one and keep
                            // its old extras under flag 0.
                            int requestCode = NotificationIds.next();
                            Playlist playlist = currentPlaylist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.ixlerel.dev470543.app690908.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev470543.app690908.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ixlerel.dev470543.app690908.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.ixlerel.dev470543.app690908.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.ixlerel.dev470543.app690908.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1587555392_6c3915036a_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev470543.app690908.extra.TITLE", title);
                            }
                            // The nested load intent lets the service reload the saved playlist
                            // file when the play intent fires.
                            intent = Audioplayer_1587555392_6c3915036a_PlaylistManager.createLoadIntent(this, "Audioplayer_1587555392_6c3915036a_playlist.json");
                            playIntent.putExtra("com.ixlerel.dev470543.app690908.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), intent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.ixlerel.dev470543.app690908.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlerel.dev470543.app690908.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.ixlerel.dev470543.app690908.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlerel.dev470543.app690908.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Removal goes to the bound cache service when there is one, else a DELETE intent
                // starts the service.
                case MENU_ITEM_REMOVE_FROM_CACHE:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlerel.dev470543.app690908.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev470543.app690908.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case MENU_ITEM_STOP_CACHE:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);

            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Entries are offered only for a valid position; the header shows the track title, and the
        // track-info entry appears only when the item exists.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, as judged by hasPhone.
            if (ringtoneMenu && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean canWriteSettings() {
        // Below Android M there is no runtime write-settings check, so permission is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The playlist handed to the manager through its static setter has only key, modes and owner;
     * the manager fills in tracks from the resource ids and answers with PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev470543.app690908.Audioplayer_1587555392_6c3915036a.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1587555392_6c3915036a_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audioplayer_1587555392_6c3915036a/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1587555392_6c3915036a_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1587555392_6c3915036a_track_files);
        intent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1587555392_6c3915036a_track_titles);
        intent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1587555392_6c3915036a_track_descriptions);
        intent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1587555392_6c3915036a_track_types);
        intent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.FILENAME", "Audioplayer_1587555392_6c3915036a_playlist.json");
        // Saving after expansion is requested here, which is why the PLAYLIST_EXPANDED branch of
        // the receiver does not save the file itself.
        intent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Maps a ringtone type to its display name for error toasts; for example 4 gives the
     * alarm_sound string, while 3 throws IllegalArgumentException.
     */
    private String getAudioTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The stored preference wins; getSavedRepeatMode defaults to OFF when the key is missing, so
     * the playlist and service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences lPrefs = getPrefs();
        if (lPrefs != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored text is not a constant
            // name.
            mode = Playlist.RepeatMode.valueOf(lPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Same precedence as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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

    /**
     * With -1 the active color comes from the toolbar theme's icon color; if the theme attribute
     * does not resolve, the previous activeColor stays, initially 0xdfffffff.
     */
    private void applyTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = DisplayUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = DisplayUtils.getIconColor(DisplayUtils.getToolbarColor(this, toolbarTheme));
                activeColor = toolbarColor;
            }
        } else {
            activeColor = toolbarColor;
        }

        // inactiveColor equals activeColor unless the theme provides a toolbar color to derive a
        // dimmer one from.
        inactiveColor = activeColor;

        int toolbarTheme = DisplayUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = DisplayUtils.getInactiveIconColor(DisplayUtils.getToolbarColor(this, toolbarTheme), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in the inactive color; updateShuffleIcon and updateRepeatIcon
        // recolor them once a mode is known.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
        // none.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean hasCachedFile(String path) {
        // True only with a bound cache service, a non-empty path, and an existing file at the path
        // the service maps it to.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private SharedPreferences getPrefs() {
        // Modes are stored in a fixed-name preference file, separate from the activity-scoped file
        // used by saveScroll and restoreScroll.
        return getSharedPreferences("com.ixlerel.dev470543.app690908.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean isPlayingCurrent() {
        // "Current" means the service holds a playlist with the same id as the one shown; a
        // different playlist or no service gives false.
        return audioService != null && currentPlaylist != null && currentPlaylist.hasSameId(audioService.getPlaylist());
    }

    /**
     * True for any non-null path other than lastBadStreamUri; a null path is never new.
     */
    private boolean isDifferentFromLastBad(String path) {
        return path != null && !path.equals(lastBadStreamUri);
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call and afterwards only given the new playlist, so
        // the list keeps its adapter across playlist swaps.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audioplayer_1587555392_6c3915036a));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreScroll();
        // Without a playlist or service nothing is decided and the auto-play flags stay set for
        // onServiceConnected.
        if (currentPlaylist != null && audioService != null) {
            // Auto-play never interrupts playback: with a stopped service and autoPlayTrack 3,
            // track 3 plays; with the service playing another playlist nothing plays; a paused
            // service is replaced only when its playlist differs.
            if (autoPlayTrack >= 0) {
                boolean lPlayingCurrent = currentPlaylist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !lPlayingCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean lPlayingCurrent = currentPlaylist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !lPlayingCurrent)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * The pending request is recorded first so permission callbacks and dialog listeners can
     * resume or clear it.
     */
    private void requestSetAudio(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the user sees an explanation first; OK then
            // requests the permission with the stored code, and cancel or dismissal clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1587555392_6c3915036a.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                // The request code returns in onRequestPermissionsResult, which clears the pending
                // fields, so they are left set here.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }
        } else {
            // With storage permission already granted the track is set at once and the pending
            // request cleared.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAudioAs(position, TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAudioAs(position, TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAudioAs(position, TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * OK opens the system write-settings screen for this package with code 50; its result arrives
     * in onActivityResult, and any other button or a dismissal clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent lIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                lIntent.setData(Uri.parse("package:com.ixlerel.dev470543.app690908"));
                                startActivityForResult(lIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    private void resetBlink() {
        // Stopping the timer can leave the time text invisible mid-blink, so it is made visible
        // again; nothing happens until the time view has been looked up.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Clears the seek bar to zero, looking it up first if needed, and shows "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored row index defaults to 0, so a first visit starts at the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.ixlerel.dev470543.app690908.Audioplayer_1587555392_6c3915036a.PlaylistManager.action.SAVE", null, this, Audioplayer_1587555392_6c3915036a_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.FILENAME", "Audioplayer_1587555392_6c3915036a_playlist.json");
        // The manager reads the playlist through its static setter, so it must be set before the
        // SAVE intent starts the service.
        Audioplayer_1587555392_6c3915036a_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private void saveScroll() {
        if (layoutManager != null) {
            int firstComplVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example when no row is fully visible, is stored as 0.
            if (firstComplVisibleItem == RecyclerView.NO_POSITION) {
                firstComplVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstComplVisibleItem);
                    // Player state and current track index are stored along with the scroll row;
                    // commit writes synchronously before returning.
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid item, not a live stream, and
     * a phone for ringtones; each failure shows its own toast.
     */
    private void setAudioAs(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getAudioTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && ringtoneType == TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, its playlist folder and the type go to SetRingtoneService, whose
                    // result or error broadcast is received by SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev470543.app690908.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev470543.app690908.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.ixlerel.dev470543.app690908.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getAudioTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The new mode is applied to the service and the playlist, shown on the indicator, persisted
     * for getRepeatMode, and announced only when a non-empty message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the local playlist; the service copy is reshuffled only when
     * hasSameOrder reports that its order differs from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameItems = false;
                if (currentPlaylist != null) {
                    sameItems = servicePlaylist.hasSameOrder(currentPlaylist);
                }
                if (!sameItems) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Persisting the mode makes getShuffleMode return it from now on, since the stored
                // preference takes precedence.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // The title is stored even when its view is absent so saved state and later checks see the
        // latest text.
        currentTitle = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; callers tell them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void playTrack(int position) {
        if (currentPlaylist != null) {
            // The local current index moves even when the service is missing, so the list can
            // still mark the chosen row.
            currentPlaylist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        // Playback starts only when the adapter has an item at this position and the service is
        // known.
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.resumePosition = 0;
            audioService.setResumeOnPrepare(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev470543.app690908.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            // If the connection has been lost, the same play intent is used to bind again;
            // updateSeekBar then runs from onServiceConnected instead of here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The empty lookup result is compared by reference. For a real result the title gets the
     * song title after a blank line: title "Radio" and song "Srv" give "Radio", an empty line,
     * then "Srv". The shoutcast row holds five lines: status, current and unique listeners, peak,
     * maximum, bitrate.
     */
    private void setTrackInfo(AudioItem item, LookupResult result) {
        String shoutcast;
        if (result != null && result != LookupResult.empty()) {
            // Artist, album and year are cleared, so onPrepareDialog hides those sections for
            // looked-up tracks; the description always comes from the item.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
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

    void showTrackInfo(final AudioItem item, final LookupResult result) {
        // The lookup state is cleared right away, before the posted runnable, so a recreation in
        // between does not restart the lookup.
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, and the
                    // scroll offset reset so the new description opens at the top.
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /** The lookup is over: the task and pending item are cleared, so onSaveInstanceState stops saving it. */
    void hideLoadingIndicator() {
        currentTask = null;
        pendingTrackItem = null;
    }

    /** The info dialog's views open scrolled to the top; onPrepareDialog fills them from the fields. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Dialog 2 is built anew for each track, so its view keeps nothing from the last one. */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // When the service's playlist equals the shown one, the new playlist is handed
                // over without index changes; a playlist with another id leaves the service
                // untouched.
                Playlist.prepareComparison();
                if (!oldPlaylist.isEqualTo(currentPlaylist)) {
                    if (!oldPlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service's current item is located in the new playlist; for example an
                    // item at index 5 in the old list that now sits at index 7 makes 7 current,
                    // matching first by item and then by URI.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            index = newPlaylist.indexOf(oldItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(oldItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new playlist shows the service's actual state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void startRefreshing() {
        // With no refresh item yet, only the wish is recorded; for example a call from onCreate
        // sets progressWhenReady true and the spinner appears when the menu is built.
        progressWhenReady = refreshItem == null;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    private void stopRefreshing() {
        // Removes the spinner and forgets any pending spinner request.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing service counts only if it plays this playlist; for example playing another
        // playlist shows the play button here, not pause.
        boolean visible = playing;
        if (playing) {
            visible = isPlayingCurrent();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            // OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
            // ALL_TRACKS the repeat icon, both in the active color.
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(DisplayUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            // SEQUENTIAL resets the shuffle icon in the inactive color; SHUFFLE keeps the current
            // drawable and only recolors it.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private String listeningText(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            String item_title = item.title;
            if (item_title != null && item_title.length() > 0) {
                String item_album = item.album;
                String item_artist = item.artist;
                String item_year = item.year;
                boolean hasAlbum = item_album != null && item_album.length() > 0;
                boolean hasArtist = item_artist != null && item_artist.length() > 0;
                boolean hasYear = item_year != null && item_year.length() > 0;
                // Artist, album and year are joined in that order inside parentheses; for example
                // title "T", artist "A", no album and year "Y" give "T (A, Y)", while only an
                // album "B" gives "T (B)".
                if (hasAlbum || hasArtist || hasYear) {
                    item_title += " (";
                    if (hasArtist) {
                        item_title += item_artist;
                        if (hasAlbum) {
                            item_title += ", " + item_album;
                        }
                        if (hasYear) {
                            item_title += ", " + item_year;
                        }
                    } else if (hasAlbum) {
                        item_title += item_album;
                        if (hasYear) {
                            item_title += ", " + item_year;
                        }
                    } else if (hasYear) {
                        item_title += item_year;
                    }
                    item_title += ")";
                }
                // A track with a link gets its URI appended after a space.
                if (item.hasLink()) {
                    if (item_title.length() > 0) {
                        item_title += " ";
                    }
                    item_title += item.uri;
                }
                itemTitle = item_title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    itemTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemTitle);
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call since onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                // The maximum is the service's duration in the units getCurrentPosition uses, so
                // progress and position map one to one.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no title is known,
                    // or the placeholder is showing, so a more specific text set by a broadcast is
                    // not overwritten.
                    if (titleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Display the initial values
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Progress updates start only while playing; progressRunnable keeps
                    // rescheduling itself once per second from here.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist;
                        // programmatic progress updates pass through without seeking.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else { // nothing is playing
                // Nothing of this playlist is playing, so every control is reset, blinking stops
                // and the list is redrawn to clear row indicators.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs once a second while the service plays; when playback stops it does not
            // reschedule, and updateSeekBar starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        // A position of -1 is clamped by the SeekBar to its minimum, and the time
                        // text shows "0:00".
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The play button resumes from the playlist's current index, or 0 when no
                    // playlist is known, after handing the playlist to the service.
                    int trackIndex = 0;
                    if (currentPlaylist != null) {
                        trackIndex = currentPlaylist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.ixlerel.dev470543.app690908.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ixlerel.dev470543.app690908.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return;
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the local current index moves and the list is redrawn.
                if (isPlayingCurrent()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                    return;
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                    return;
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle is based on getShuffleMode, so it flips the stored mode rather than
                // the button's appearance.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            } else {
                return;
            }
        }
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Registered in onStart for the set-ringtone service's result and error actions.
     */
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
     * Turns playlist manager broadcasts into list and service updates; it exists only between
     * onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev470543.app690908.Audioplayer_1587555392_6c3915036a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to hand the new playlist to the service is judged against the old
                // playlist, before currentPlaylist is replaced below.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist lPlaylist = Audioplayer_1587555392_6c3915036a_PlaylistManager.getCurrentPlaylist();
                if (lPlaylist != null) {
                    currentPlaylist = lPlaylist;
                    // The saved shuffle and repeat preferences override whatever modes the loaded
                    // playlist carried.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateModeIcons();
                    // The loaded playlist is saved back to its file and the transport controls
                    // refreshed; a paused service playing it makes the time text blink.
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            } else if ("com.ixlerel.dev470543.app690908.Audioplayer_1587555392_6c3915036a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so the playlist is built by expansion instead.
                expandPlaylist();
                return;
            } else if ("com.ixlerel.dev470543.app690908.Audioplayer_1587555392_6c3915036a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, without saving, since the expand request
                // already asked the manager to save; the spinner stops either way.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist lPlaylist = Audioplayer_1587555392_6c3915036a_PlaylistManager.getCurrentPlaylist();
                if (lPlaylist != null) {
                    currentPlaylist = lPlaylist;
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
                stopRefreshing();
                return;
            } else if ("com.ixlerel.dev470543.app690908.Audioplayer_1587555392_6c3915036a.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error affects the screen, by stopping the spinner; other
                // statuses are ignored.
                String status = intent.getStringExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so a service playing something else
            // does not change this screen.
            if (!isPlayingCurrent()) {
                return;
            }
            if ("com.ixlerel.dev470543.app690908.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev470543.app690908.extra.PLAYER_TYPE", 0);
                // The state text must be a PlayerState constant name, as Enum.valueOf throws
                // otherwise.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    // Preparing shows the new title, the pause button and a zeroed position;
                    // Stopped resets position and buttons and blanks a real title; Playing
                    // restarts progress updates; Paused shows play and starts blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.ixlerel.dev470543.app690908.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.ixlerel.dev470543.app690908.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            } else if ("com.ixlerel.dev470543.app690908.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder; a non-empty text is blanked while the
                // service is stopped and a real title is showing, so a stopped player does not
                // show stale track text.
                if (text != null && text.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped) {
                            if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            } else if ("com.ixlerel.dev470543.app690908.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.ixlerel.dev470543.app690908.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with its message when one is given.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                    return;
                }
                return;
            }
            return;
        }
    }

    /**
     * Background reconciliation of cache records against the current playlist; doInBackground
     * returns whether any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1587555392_6c3915036a activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean keepCached = CachePrefs.isKeepFilesEnabled();
                boolean autoDownload = CachePrefs.isQueueDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playing = activity.currentPlaylist.hasSameId(activity.audioService.getPlaylist());
                    AudioItem item = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    // Each item is checked once per run, stopping early if the task is cancelled.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem playlistItem = activity.currentPlaylist.getItem(index);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameAs(item);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record flagged as downloaded keeps its flag only with
                                // keep-files enabled and the file present; a record with status
                                // DOWNLOADED but no flag gets the flag in that case, else status
                                // NONE.
                                if (cacheItem.downloaded) {
                                    if (!(keepCached && activity.hasCachedFile(cacheItem.filePath))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (keepCached && activity.hasCachedFile(cacheItem.filePath)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status cacheState = cacheItem.status;
                                // Queued downloadable non-live items start downloading when
                                // auto-download is enabled; PLAYING or STREAMING status on
                                // anything but the service's current item becomes STOPPED.
                                if (autoDownload && cacheState == CacheItem.Status.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING) && (!playing || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left unchanged when neither.
                            if (playing && isCurrentItem) {
                                AudioCacheService audioCacheService;
                                CacheItem.Status cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        audioCacheService = activity.cacheService;
                                        cacheState = CacheItem.Status.STREAMING;
                                    } else {
                                        audioCacheService = activity.cacheService;
                                        cacheState = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = activity.cacheService;
                                    cacheState = CacheItem.Status.PAUSED;
                                }
                                audioCacheService.setItemStatus(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-flag and file reconciliation runs,
                    // with the same keep-files rule as above.
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem playlistItem = activity.currentPlaylist.getItem(index);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (keepCached && activity.hasCachedFile(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.hasCachedFile(cacheItem.filePath)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // INVISIBLE rather than GONE keeps the time text's space, so the layout does not
                // shift on each tick.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service; serviceBound is set before any playlist
            // work so later calls see the bound state.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            // Reconnecting to a paused service that plays this playlist resumes the blinking time
            // display.
            if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // A non-empty service playlist with the same id replaces the local one, so screen
                // and service share one object; a null or empty one is replaced by the local
                // playlist instead.
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (currentPlaylist.hasSameId(newPlaylist)) {
                        currentPlaylist = newPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setResumeOnPrepare(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.resumePosition = 0;
                    audioService.setResumeOnPrepare(false);
                }
                // Same autoplay rule as refreshList: playback is never interrupted.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.hasSameId(audioService.getPlaylist()));
                // For example autoPlayTrack 2 with a stopped service plays track 2; both auto-play
                // flags are then cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // Mode icons are refreshed last, once the playlist and service are settled.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; bindRequested stays as it is, so onStop still unbinds.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is switched to the shared cache file, and records from this
            // screen's own file are merged into it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audioplayer_1587555392_6c3915036a_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the holder when the cache service goes away.
            cacheBound = false;
            boundServiceHolder = null;
        }
    };
}
