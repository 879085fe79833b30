/*
 * Runs one screen that lists a fixed set of audio tracks above a control bar. Taps become start
 * intents for AudioService, and the service's local broadcasts flow back into the seek bar, the
 * time labels, the title and the row states. onCreate inflates and wires the controls, then either
 * builds the playlist at once from resource arrays or asks PlaylistManager for it; that answer
 * replaces the playlist field and is pushed to the service. onStart binds the player and registers
 * three receivers, onServiceConnected reconciles the two playlists and may auto-play, and onStop
 * saves, unbinds and unregisters. Per-row context actions cover track-info lookups shown in
 * managed dialogs 3 and 2, setting a ringtone, notification or alarm sound through a
 * write-settings then storage permission chain, sharing, and cache downloads, while shuffle and
 * repeat live in shared preferences and are copied onto every new playlist instance.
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
 * Screen that lists one playlist and drives playback through AudioService, which it binds in
 * onStart and unbinds in onStop. The activity keeps its own Playlist and adopts or pushes the
 * service's copy whenever the two share an id. Loading, expanding and saving the playlist run in
 * the PlaylistManager service, and results come back as local broadcasts.
 */
public class Audioplayer_1587559088_d8051e0b14
  extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener
{
  private static boolean firstRun = true;
  /**
   * Shared by every instance of the screen. isParentReachable asks it whether the material theme
   * is in use, and parent navigation depends on that answer.
   */
  private static AndromoActivity.ActivityHelper materialChecker = new AndromoActivity.ActivityHelper();
  /**
   * Swatch background color from onToolbarSwatchReady, also painted behind the music controls. It
   * stays at the int default of 0 until a swatch arrives.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, recorded even when the title view is missing. Several
   * checks compare it with the no_track placeholder to decide whether service text may replace it,
   * and it survives recreation under the "StatusText" key.
   */
  private String statusText;
  /**
   * Set in onServiceConnected and cleared only in onDestroy. Every use checks it for null, because
   * controls can be tapped and broadcasts can arrive before the bind has completed.
   */
  private AudioService audioService;
  /**
   * Each receiver field is non-null exactly while its receiver is registered. onStart registers
   * only when the field is null and onStop unregisters only when it is set, so neither step runs
   * twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True between the cache connection's connect and disconnect callbacks.
   */
  private boolean cacheBound;
  /**
   * When null, the download, download-and-play and delete actions fall back to starting
   * AudioCacheService with an intent. Cancelling a download has no such fallback and does nothing
   * without this reference.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * All three receivers register through this one instance, so their broadcasts stay inside this
   * app's process.
   */
  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and cleared in onStop, so a pass over the playlist does not keep running after the
   * screen has stopped.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll offset, so both depend on dialog 2 having been created at
   * least once.
   */
  private View trackInfoView;
  /**
   * Vertical offset of the info dialog's scroll view. 0 opens it at the top, and a value restored
   * from the saved state brings the text back to where the user left it before recreation.
   */
  int trackInfoScrollY;
  /**
   * The track-info fields hold the text of dialog 2. fillTrackInfo writes them, onPrepareDialog
   * shows only the non-empty ones, and onSaveInstanceState carries all of them across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is wanted. It is non-null from the moment a context-menu choice asks for info
   * until the lookup finishes, fails or is cancelled, and a saved non-null value makes the
   * restored wait dialog start the lookup again.
   */
  AudioItem pendingTrackItem;
  /**
   * The running lookup, kept so that cancelling the wait dialog or destroying the activity can
   * cancel it with interruption.
   */
  TrackInfoTask trackInfoTask;
  /**
   * volatile makes a write from a background thread visible to the main thread without any
   * locking.
   */
  volatile String lastBadStreamUri;
  /**
   * True when the track types include entries that PlaylistManager must expand. Only then is there
   * a refresh action, a save in onStop and an ad reload in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Set by onCreate on a fresh launch that did not come from the notification. It is consumed by
   * whichever of onServiceConnected and refreshPlaylistView first sees both a playlist and a bound
   * service.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  /**
   * Found in onCreate. Several methods call getAdapter on it without a null check, so they all
   * rely on onCreate having run first.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null before the options menu exists or after the refresh item was removed. showRefreshProgress
   * and hideRefreshProgress then touch only refreshSpinning.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshSpinning;
  /**
   * Whether the options menu keeps its refresh item, which holds only for an expandable playlist.
   * It is saved and restored with the instance state.
   */
  private boolean refreshNeeded;
  /**
   * True while dialog 2 is meant to be on screen. Its OK and cancel listeners clear it, and a
   * restored true value makes onCreate load the playlist with a max age of 0.
   */
  boolean showingTrackInfo;
  /**
   * The activity's playlist. It is replaced wholesale when PlaylistManager reports a load or an
   * expansion, and by the service's instance when both share an id, so no other code should keep a
   * reference to an earlier instance.
   */
  private Playlist playlist;
  private BoundServiceHolder cacheHelper;
  /**
   * seekBar, trackTitleView and the other view fields are looked up lazily on first use. onStop
   * clears seekBar and trackTitleView so they are found again after a restart.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate asks AppNameHelper for the id. The id feeds the fallback share text built
   * from the app name.
   */
  int appNameResId = -1;
  /**
   * Request type 1, 2 or 3 and the row waiting for a permission decision, with -1 meaning nothing
   * waits. Together they carry the user's choice across the confirm dialog, the settings screen
   * and the permission callback.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Read from PodcastPreferences on every onStart, so a changed preference applies after the
   * screen comes back.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created on first use by showToast and then reused for every later message.
   */
  private Toast toast = null;
  /**
   * Starting values only. applyThemeColors replaces them at the end of onCreate and again when
   * onToolbarSwatchReady runs.
   */
  private int defaultIconColor = -536870913;
  private int inactiveIconColor = -536870913;
  /**
   * serviceBound is true after onServiceConnected, and bindRequested is true from bindService
   * until onStop unbinds. onStop unbinds when either is set, because a bind that has not connected
   * yet still needs unbindService.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Feature switches for the context menu and the share action. Each one both hides its menu entry
   * and makes a selected entry do nothing, and all are on here.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareAsAction = true;
  /**
   * Phase of the elapsed-time blink: true means the next tick makes the label visible, false means
   * it hides it.
   */
  private boolean progressBlinkVisible = false;
  /**
   * Created when the activity is constructed on the main thread, so posted runnables run there.
   * Background lookups use it to reach the dialogs safely from their worker threads.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation of the default display, read once in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Row index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It takes priority
   * over autoPlayPending and is reset to -1 once it has been considered, whether or not it played.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * Connection for AudioService. Its callbacks run on the main thread, so they may touch views and
   * the playlist field directly.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder is expected to be a ServiceBinder whose serviceRef yields the AudioService; the
      // null checks that follow cover a reference that yields null.
      audioService = ((AudioService)((ServiceBinder)service).serviceRef.get());
      serviceBound = true;
      // Runs before the playlist reconciliation below, so the controls first show the service's
      // state as found on connection.
      refreshPlayerState();
      // A paused service playing this playlist makes the elapsed time blink, the same as on a
      // Paused broadcast.
      if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlayerState.Paused)) {
        startProgressBlink();
      }
      // Without a playlist yet, reconciliation and auto-play wait for the PlaylistManager
      // broadcast, whose handler calls refreshPlaylistView once the playlist arrives.
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          // A non-empty service playlist with the same id replaces the activity's one, so both
          // sides share one instance with the same current index and shuffle order. A non-empty
          // service playlist with a different id is left alone, so whatever the service is playing
          // keeps playing.
          if (playlist.hasSameId(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.resumePosition = 0;
            audioService.setResumeOnPrepare(false);
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // The service has no playlist or an empty one, so it gets the activity's playlist with
          // the resume offset cleared and resume-on-prepare turned off.
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setResumeOnPrepare(false);
        }
        // Auto-play is honoured only here and in refreshPlaylistView, whichever first sees both a
        // playlist and a service, and as there it never interrupts a playing service or resumes a
        // paused one on this same playlist. An explicit track index from the launching intent wins
        // over the default first track. Both markers are cleared, so a later reconnection does not
        // start playback again.
        boolean mayAutoPlay = (audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.hasSameId(audioService.getPlaylist())));
        if (autoPlayTrackIndex >= 0)
        {
          if (mayAutoPlay) {
            playTrackAt(autoPlayTrackIndex);
          }
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          if (mayAutoPlay) {
            playTrackAt(0);
          }
          autoPlayPending = false;
        }
      }
      // Runs whether or not a playlist exists, because getShuffleMode and getRepeatMode fall back
      // to the stored preferences.
      updateModeIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared here. audioService keeps its last reference until onDestroy drops
      // it.
      serviceBound = false;
    }
  };
  /**
   * Connection for AudioCacheService. While it is connected, the context-menu cache actions call
   * the service directly instead of sending intents.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // Same binder layout as the player connection: a ServiceBinder whose serviceRef yields the
      // service.
      audioCacheService = ((AudioCacheService)((ServiceBinder)service).serviceRef.get());
      cacheBound = true;
      // The shared cache file is selected before the activity-specific file is merged into it and
      // deleted, so the entries end up in the shared file.
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audioplayer_1587559088_d8051e0b14_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // The helper is dropped together with the flag, so nothing stays tied to the lost
      // connection.
      cacheBound = false;
      cacheHelper = null;
    }
  };
  /**
   * Each tick flips the elapsed-time label between VISIBLE and INVISIBLE. INVISIBLE keeps
   * the label's space, so the control row does not shift while it blinks.
   */
  private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // currentTimeView is set only after setCurrentTime has looked it up, so a tick before that
      // changes nothing and does not flip the phase either.
      if (Audioplayer_1587559088_d8051e0b14.this.currentTimeView != null)
      {
        if (Audioplayer_1587559088_d8051e0b14.this.progressBlinkVisible) {
          Audioplayer_1587559088_d8051e0b14.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audioplayer_1587559088_d8051e0b14.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        Audioplayer_1587559088_d8051e0b14.this.progressBlinkVisible = !Audioplayer_1587559088_d8051e0b14.this.progressBlinkVisible;
      }
    }
  });
  /**
   * Reposts itself every 1000 ms only while the service is playing, so the loop ends by itself on
   * pause or stop. When the position is -1 the bar gets -1, which ProgressBar clamps to its
   * minimum, and the label shows 0:00.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      // seekBar is null after onStop, so a tick posted earlier ends the loop here instead of
      // touching a view that was let go.
      if ((audioService != null) && (seekBar != null))
      {
        int currentPos = audioService.getCurrentPosition();
        if (currentPos != -1)
        {
          seekBar.setProgress(currentPos);
          setCurrentTime(TimeFormatter.format(currentPos));
        }
        else
        {
          seekBar.setProgress(currentPos);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };
  
  /**
   * -1 means no explicit color, and the toolbar theme's icon color is used. As an ARGB int, -1
   * equals opaque white, which therefore always takes the theme path. Without the theme attribute,
   * defaultIconColor keeps its earlier value.
   */
  private void applyThemeColors(int toolbarIconColor)
  {
    // Example: a swatch body color of 0xFF202020 is used as given, while the -1 that onCreate
    // passes takes the icon color computed from the toolbar theme's color.
    if (toolbarIconColor == -1)
    {
      int toolbarTheme = DisplayUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        toolbarIconColor = DisplayUtils.getIconColor(DisplayUtils.getToolbarColor(this, toolbarTheme));
        defaultIconColor = toolbarIconColor;
      }
    }
    else
    {
      defaultIconColor = toolbarIconColor;
    }
    // inactiveIconColor starts as the default and becomes the theme's inactive icon color when
    // the theme exists. Shuffle and repeat use it for their off states.
    inactiveIconColor = defaultIconColor;
    // The theme is resolved again, independent of the branch above, so an explicit swatch color
    // still gets a theme-derived inactive shade for the mode indicators.
    int toolbarTheme = DisplayUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      inactiveIconColor = DisplayUtils.getInactiveIconColor(DisplayUtils.getToolbarColor(this, toolbarTheme), defaultIconColor);
    }
    // Each control is tinted only when the inflated layout contains it. SRC_IN keeps the icon's
    // shape and replaces its color with the filter color.
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(defaultIconColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(defaultIconColor);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }
    // The mode indicators are reset to the inactive color here. They show the active color again
    // only after updateModeIndicators or a mode change runs.
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(defaultIconColor);
    }
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Builds "title (artist, album, year)" and leaves out absent parts. For example, title "Song"
   * with artist "A" and year "1999" gives "Song (A, 1999)", and year alone gives "Song (1999)".
   * Items with a link get a space and item.uri appended. An empty title falls back to the uri
   * alone. The result always passes through the listening_to format, even when the text stays
   * empty.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    // Stays empty for a null item and for an item with neither a title nor a uri; the listening_to
    // format still wraps it.
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Example: no artist, album "B" and year "2001" give "Song (B, 2001)", while artist "A"
        // with album "B" and no year gives "Song (A, B)".
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // Example: title "Song" on an item with a link and uri "u" gives "Song u". An item without
        // a link keeps the title alone.
        text = item.hasLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else if ((item.uri != null) && (item.uri.length() > 0))
      {
        text = item.uri;
      }
    }
    return getString(R.string.listening_to, text);
  }
  
  private static String buildEventName()
  {
    // Always yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * PHONE_TYPE_NONE is a device without a telephony radio. A missing
   * TelephonyManager is treated as able to take a ringtone.
   */
  private boolean canSetRingtone()
  {
    // "phone" is the name of Context.TELEPHONY_SERVICE.
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * Below API 23 the WRITE_SETTINGS grant is fixed at install time, so no runtime check is made.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * type uses the sound-type codes 1, 2 and 4, not the request codes 1 to 3 used by the menu and
   * the permission flow. Any other value throws, so callers must map alarm 3 to 4 first.
   */
  private String getSetTypeLabel(int type)
  {
    int labelId;
    switch (type)
    {
      case 1: 
        labelId = R.string.ringtone;
        break;
      case 2: 
        labelId = R.string.notification_sound;
        break;
      case 4: 
        labelId = R.string.alarm_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
    }
    return getString(labelId);
  }

  /**
   * A null uri never counts as different, so it never starts a metadata fetch. lastBadStreamUri holds
   * the last live-stream uri whose lookup failed, so that stream is not queried again until
   * another one fails.
   */
  private boolean isDifferentFromLastBad(String url)
  {
    return (url != null) && (!url.equals(lastBadStreamUri));
  }

  /**
   * False when the cache service is not bound or the name is empty. Only then is the path resolved
   * and checked on disk.
   */
  private boolean isCachedFileExisting(String fileName)
  {
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(audioCacheService.getCacheDirectory(), fileName).exists());
  }
  
  private static boolean isExternalStorageMounted()
  {
    // "mounted" is Environment.MEDIA_MOUNTED. Read-only, removed or shared storage gives another
    // state and counts as not mounted.
    String state = Environment.getExternalStorageState();
    return "mounted".equals(state);
  }

  /**
   * The player state is not checked. True whenever the service's playlist has this playlist's id,
   * so paused and stopped count too.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.hasSameId(audioService.getPlaylist()));
  }

  /**
   * The new index is set on the activity's playlist first, so the copy handed to the service
   * already points at the chosen track. The index also travels as an intent extra. With no
   * adapter, or no item at that row, only the local index moves.
   */
  private void playTrackAt(int position)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    // recyclerView is found in onCreate, which runs before any tap, service callback or broadcast
    // can reach this method.
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if ((item != null) && (audioService != null))
    {
      // The service receives the whole playlist each time, replacing whatever list it held, even
      // one from another screen.
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setResumeOnPrepare(false);
      // The play action and service class come from the bound instance, so the start intent goes
      // to the same service that is bound.
      Intent startWithIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      startWithIntent.putExtra("com.ixlerel.dev470543.app690908.extra.TRACK_INDEX", position);
      // Starting the service before binding keeps it alive after onStop unbinds, so playback
      // continues while the screen is hidden.
      startService(startWithIntent);
      // Clearing the cached title view makes refreshPlayerState take the service's new now-playing
      // text instead of keeping the old title.
      trackTitleView = null;
      if (!serviceBound)
      {
        bindRequested = true;
        // When not yet bound, the refresh happens in
        // onServiceConnected instead of below.
        bindService(startWithIntent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlayerState();
    }
  }
  
  /**
   * Looks up the seek bar again on every call because onStop clears it, and does nothing if the
   * layout has none. Controls are live only while the service holds this screen's playlist. In
   * every other case they reset to the "no track" state.
   */
  private void refreshPlayerState()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }
    // Example: a service playing another screen's playlist fails this test, so this screen shows
    // no_track with disabled controls even while audio is heard.
    if ((audioService != null) && (isPlayingCurrentPlaylist()))
    {
      seekBar.setEnabled(true);
      // Duration and position are read only once the service reports a prepared track. Before that
      // the bar is enabled but held at 0.
      if (audioService.isPrepared())
      {
        // The maximum equals the duration, so seek-bar progress and getCurrentPosition are in the
        // same unit and need no conversion.
        seekBar.setMax(audioService.getDuration());
        // The service text replaces the title only when nothing meaningful is shown yet: a cleared
        // view after onStop or playTrackAt, no text, or the "no track" placeholder. This keeps an
        // error message set by a broadcast on screen.
        if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int currentPos = audioService.getCurrentPosition();
        if (currentPos != -1)
        {
          seekBar.setProgress(currentPos);
          setCurrentTime(TimeFormatter.format(currentPos));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        // A duration of -1 shows "0:00" instead of a formatted negative value.
        int totalPos = audioService.getDuration();
        if (totalPos != -1) {
          setTotalTime(TimeFormatter.format(totalPos));
        } else {
          setTotalTime("0:00");
        }
        // Starts the one-second progress loop. The loop reposts itself only while the service
        // reports playing.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
      else
      {
        seekBar.setProgress(0);
      }
      // The listener is attached again on every refresh. Dragging moves the time label along with
      // the thumb and seeks the service immediately, not only on release.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          // fromUser is false for the setProgress calls from the progress loop and the broadcasts,
          // so those updates never send a seek back to the player.
          if ((fromUser) && (audioService != null))
          {
            // While the service holds another playlist, dragging only moves the label and leaves
            // that playback alone.
            if (isPlayingCurrentPlaylist()) {
              audioService.seekTo(progress);
            }
            Audioplayer_1587559088_d8051e0b14.this.setCurrentTime(TimeFormatter.format(progress));
          }
        }
        
        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {}
        
        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {}
      });
      updatePlayPauseButtons(audioService.isPlaying());
    }
    else
    {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopProgressBlink();
      // The row list is redrawn so no row keeps showing a playing or paused state for a playlist
      // the service no longer holds.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * settingType is 1 for ringtone, 2 for notification sound and 3 for alarm. It doubles as the
   * permission request code that onRequestPermissionsResult switches on. The pending fields are
   * set first so the rationale dialog and the result callback can still reach the track, and every
   * path that ends here clears them.
   */
  private void requestStorageForSetting(int settingType, int trackIndex)
  {
    pendingRequestType = settingType;
    pendingTrackIndex = trackIndex;
    // Without the grant, the work continues in
    // onRequestPermissionsResult, not here.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // True after the user has denied the permission once without asking never to be asked again.
      // The confirm dialog then explains the need before the system prompt appears.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // Any other button, like cancelling, drops the
            // pending request.
            case DialogInterface.BUTTON_POSITIVE: 
              ActivityCompat.requestPermissions(Audioplayer_1587559088_d8051e0b14.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
              return;
            default: 
              pendingRequestType = -1;
              pendingTrackIndex = -1;
              return;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(message, dialogClickListener, cancelListener);
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, settingType);
      return;
    }
    // Maps the request code to the sound type passed on: alarm request 3 becomes type 4, while 1
    // and 2 pass through unchanged.
    switch (settingType)
    {
    case 1: 
      setRingtoneOrSound(trackIndex, 1);
      break;
    case 2: 
      setRingtoneOrSound(trackIndex, 2);
      break;
    case 3: 
      setRingtoneOrSound(trackIndex, 4);
      break;
    default: 
      break;
    }
    // Reached only when the permission was already granted, so the request is finished here and
    // nothing stays pending.
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }
  
  /**
   * On API 23 and later, writing system sound settings needs a separate user grant through the
   * system settings screen. The type and track stay pending until onActivityResult with request
   * code 50 resumes the storage step.
   */
  private void requestWriteSettings(int settingType, int trackIndex)
  {
    pendingRequestType = settingType;
    pendingTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          // The package uri opens the write-settings page for this app rather than a general list
          // of apps.
          intent.setData(Uri.parse("package:com.ixlerel.dev470543.app690908"));
          // Request code 50 is the value that onActivityResult looks for when the settings screen
          // returns.
          startActivityForResult(intent, 50);
          return;
        default: 
          // The negative button drops the pending request, the same as cancelling the dialog.
          pendingRequestType = -1;
          pendingTrackIndex = -1;
          return;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(message, dialogClickListener, cancelListener);
  }
  
  private void setCurrentTime(String text)
  {
    // A layout without the label leaves the field null and the text is dropped. stopProgressBlink
    // also stays a no-op until this lookup has succeeded.
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  
  /**
   * Checks run in this order: external storage, playlist, valid index, not a live stream, then
   * telephony for ringtones only. Each failure shows a long toast. The
   * work is handed to SetRingtoneService together with the playlist folder that the item's uri is
   * relative to.
   */
  private void setRingtoneOrSound(int trackIndex, int type)
  {
    if (!isExternalStorageMounted())
    {
      // The label lookup takes the sound type, so type must already be 1, 2 or 4 here, or
      // getSetTypeLabel throws.
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem trackItem = null;
    // An out-of-range index, such as a row from a stale context menu, yields no item and ends in
    // the error toast.
    if (playlist.isValidIndex(trackIndex)) {
      trackItem = playlist.getItem(trackIndex);
    }
    if (trackItem == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (trackItem.type.isLiveStream())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
      return;
    }
    // Notification and alarm sounds are allowed on a device without telephony; only the ringtone
    // is refused there.
    if ((!canSetRingtone()) && (type == 1))
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    // AudioItem is Parcelable, as the putParcelable in onSaveInstanceState requires, so the whole
    // item travels to the service inside the intent.
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.ixlerel.dev470543.app690908.SetRingtoneService.AUDIO_ITEM", trackItem);
    intent.putExtra("com.ixlerel.dev470543.app690908.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.ixlerel.dev470543.app690908.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }

  /** Fills the track info fields from a live stream's metadata, or from the item alone. */
  private void fillTrackInfo(AudioItem item, LookupResult result)
  {
    // The song title goes after two line separators, for example "Station", a blank line, then
    // "Now Song". A non-zero status reads as online. Artist, album and year are cleared so values
    // from an earlier track do not show.
    String shoutcastText;
    if ((result != null) && (result != LookupResult.empty()))
    {
      String separator = System.getProperty("line.separator");
      trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;
      // Example: status 1 with 12 current, 10 unique, 40 peak and 100 maximum listeners at bitrate
      // 128 gives five lines built from the metadata strings in that order, the first reading
      // online.
      shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
        + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + separator
        + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + separator
        + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + separator
        + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    // The description comes from the item in both branches; the stream metadata is never used for
    // it.
    trackInfoDescription = item.description;
  }

  /**
   * The task and pending item are cleared at once, so onSaveInstanceState stops saving a lookup in
   * progress. The dialog swap goes through the handler so it runs on the main thread, whichever
   * thread reports the result. The wait dialog 3 is removed and the info dialog 2 opens scrolled
   * to the top.
   */
  void showTrackInfo(final AudioItem trackItem, final LookupResult result)
  {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          fillTrackInfo(trackItem, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // showingTrackInfo is set before showDialog(2) because onPrepareDialog fills the view
          // only while it is true.
          showDialog(2);
          isDifferentFromLastBad(trackItem.uri);
        }
      });
    }
  }

  /** The lookup is over: the task and pending item are cleared, so onSaveInstanceState stops saving it. */
  void hideLoadingIndicator()
  {
    trackInfoTask = null;
    pendingTrackItem = null;
  }

  /** The info dialog's views open scrolled to the top; onPrepareDialog fills them from the fields. */
  void refreshTrackInfoViews()
  {
    trackInfoScrollY = 0;
  }

  /** Dialog 2 is built anew for each track, so its view keeps nothing from the last one. */
  void prepareTrackInfoDialog()
  {
    removeDialog(2);
  }

  /** Hands the activity's playlist to the service, keeping the service's current track selected. */
  private void syncServicePlaylist(Playlist target)
  {
    // Nothing happens without a bound service or a target playlist.
    if ((audioService != null) && (target != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepareComparison();
        // The comparison uses the playlist field; the receivers pass that same field as target, so
        // it compares against target.
        if (!servicePlaylist.isEqualTo(playlist))
        {
          // A different id means the service is busy with another screen's list. It is left
          // untouched, and not even its player state is copied onto target.
          if (!servicePlaylist.hasSameId(target)) {
            return;
          }
          // The service's index is trusted only when it still points at the item the service is
          // playing. Otherwise the playing item is looked up in the target, first by item and then
          // by uri. An index of -1 fails isValidIndex, so the target keeps its own index.
          int currentIndex = servicePlaylist.getCurrentIndex();
          // Example: the service index 2 names item B but the service plays C. C is looked up in
          // target, found at 5, and target's index becomes 5; if C is found neither by item nor by
          // uri, the index is -1 and target keeps its own.
          if ((currentIndex == -1) || (!AudioItem.same(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              currentIndex = target.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = target.indexOf(currentItem.uri);
              }
            }
            else
            {
              currentIndex = -1;
            }
          }
          if (target.isValidIndex(currentIndex)) {
            target.setCurrentIndex(currentIndex);
          }
        }
        // The player state is copied even when the playlists are equal, so the rows can show
        // playing or paused on the new instance.
        target.playerState = audioService.getState();
      }
      // The service always ends up holding the target, including when it had no playlist.
      audioService.setPlaylist(target);
      // The resume offset is cleared, but unlike playTrackAt this leaves resume-on-prepare as the
      // service had it.
      audioService.resumePosition = 0;
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    // Activity title reported to analytics, the same string used for the toolbar title in
    // onCreate.
    return getString(R.string.Audioplayer_1587559088_d8051e0b14_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    // Screen type reported to analytics; buildEventName derives its event name from the same word.
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // Class names of the parent screens, read from a resource array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // Parent navigation is offered only when the shared helper finds the material theme on this
    // activity.
    return materialChecker.hasTheme(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Exactly one of play and pause is shown. Pause appears only while playing this screen's
   * playlist.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean paused = true;
    if ((isPlaying) && (isPlayingCurrentPlaylist())) {
      paused = false;
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null)
    {
      if (paused) {
        playButton.setVisibility(View.VISIBLE);
      } else {
        // GONE removes the hidden button from layout, so the visible one takes the same slot in
        // the control row.
        playButton.setVisibility(View.GONE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null)
    {
      if (paused) {
        pauseButton.setVisibility(View.GONE);
      } else {
        pauseButton.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * The intent carries only the file name. The playlist itself is handed over through the static
   * setCurrentPlaylist, which has to happen before the service starts.
   */
  private void savePlaylist()
  {
    // The SAVE action is scoped to this screen's PlaylistManager, and the file name must match the
    // LOAD in onCreate and the load intent built for download-and-play.
    Intent saveIntent = new Intent("com.ixlerel.dev470543.app690908.Audioplayer_1587559088_d8051e0b14.PlaylistManager.action.SAVE", null, this, Audioplayer_1587559088_d8051e0b14_PlaylistManager.class);
    saveIntent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.FILENAME", "Audioplayer_1587559088_d8051e0b14_playlist.json");
    Audioplayer_1587559088_d8051e0b14_PlaylistManager.setPlaylist(playlist);
    startService(saveIntent);
  }

  private void setTotalTime(String text)
  {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void setTrackTitle(String text)
  {
    // statusText is recorded before the view lookup, so later comparisons see the requested text
    // even when the layout has no title view.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    // OK and Cancel share one click listener and are told apart by the which argument. Back
    // presses and outside taps reach only cancelListener.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Before the options menu exists, the request is kept in refreshSpinning. onCreateOptionsMenu
   * replays it, and onSaveInstanceState keeps it across recreation.
   */
  private void showRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      // The refresh_progress layout replaces the item's icon with a spinner until
      // hideRefreshProgress clears the action view.
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      refreshSpinning = false;
    }
    else
    {
      refreshSpinning = true;
    }
  }

  private void startProgressBlink()
  {
    // The blinker keeps ticking until stopProgressBlink, which the Playing, Preparing and Stopped
    // broadcasts, the no-track refresh and onDestroy call.
    if (progressBlinker != null) {
      progressBlinker.start();
    }
  }
  
  /**
   * The blinker is stopped only once the time view has been looked up. The label is then left
   * visible, whatever phase the blink stopped in.
   */
  private void stopProgressBlink()
  {
    if ((progressBlinker != null) && (currentTimeView != null))
    {
      progressBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * The built playlist has only the key and modes. Its tracks come from the resource arrays named
   * in the extras. The service saves to the JSON file after expanding and answers with
   * PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist()
  {
    // Built with the application context; the intent keeps only the package and class name, not a
    // reference to this activity.
    Intent expandIntent = new Intent("com.ixlerel.dev470543.app690908.Audioplayer_1587559088_d8051e0b14.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1587559088_d8051e0b14_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    // The same key as onCreate's direct build, so both ways of building produce the same playlist
    // identity.
    builder.key = "Audioplayer_1587559088_d8051e0b14/playlist_3";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    // The empty playlist goes through PlaylistManager's static holder, which must be filled before
    // startService so the service finds it there.
    Audioplayer_1587559088_d8051e0b14_PlaylistManager.setPlaylist(builder.build());
    expandIntent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1587559088_d8051e0b14_track_files);
    expandIntent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1587559088_d8051e0b14_track_titles);
    expandIntent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1587559088_d8051e0b14_track_descriptions);
    expandIntent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1587559088_d8051e0b14_track_types);
    expandIntent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.FILENAME", "Audioplayer_1587559088_d8051e0b14_playlist.json");
    expandIntent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
    showRefreshProgress();
  }

  /**
   * Uses the activity-private preferences, where saveListPosition stored the first fully
   * visible row. Without a saved value the list starts at the top.
   */
  private void restoreListPosition()
  {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * A named preferences file, unlike getPreferences, which is private to this activity. The
   * shuffle and repeat modes are stored here.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.ixlerel.dev470543.app690908.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * loadSavedShuffleMode supplies SEQUENTIAL when nothing was saved. The playlist's and the
   * service's modes are therefore consulted only when no preferences object comes back.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else {
        shuffleMode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    // Same lookup order as getShuffleMode, with OFF as the value when nothing was saved.
    Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else {
        repeatMode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode loadSavedShuffleMode()
  {
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      // valueOf throws on a stored name that is no longer an enum constant, so renaming
      // ShuffleMode constants breaks saved values.
      return Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return null;
  }

  private Playlist.RepeatMode loadSavedRepeatMode()
  {
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      // valueOf throws on a stored name that is no longer an enum constant, so renaming RepeatMode
      // constants breaks saved values.
      return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return null;
  }

  /**
   * The first fully visible row is saved. -1, when no row is fully visible, is stored as 0. commit
   * writes synchronously, so the values are on disk before onPause returns.
   */
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (currentPosition == RecyclerView.NO_POSITION) {
        currentPosition = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", currentPosition);
          if (playlist != null)
          {
            // The player state and current index go into the activity's own preferences next to
            // the list position.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Shuffling the activity's playlist comes first. The service's copy is shuffled only when its
   * order differs afterwards. If both are one instance, adopted in onServiceConnected, the order
   * already matches, and a second shuffle would change it again.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist svcPlaylist = null;
    if (audioService != null) {
      svcPlaylist = audioService.getPlaylist();
    }
    if (svcPlaylist != null)
    {
      // The service's copy receives the new mode even when shuffle is being turned off.
      svcPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        boolean sameOrder = false;
        if (playlist != null) {
          sameOrder = svcPlaylist.hasSameOrder(playlist);
        }
        if (!sameOrder) {
          svcPlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    // Persisting the mode lets getShuffleMode prefer it over the playlist's own mode on later
    // starts.
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    // Menu callers pass null, so only taps on the indicator show a toast.
    if ((toastMsg != null) && (toastMsg.length() > 0)) {
      showToast(toastMsg);
    }
  }

  /**
   * SHUFFLE is drawn in the default icon color and SEQUENTIAL in inactiveIconColor, the muted
   * off-state color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    // Looked up on each call, so the method simply does nothing when the layout has no indicator.
    ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null)
    {
      int color;
      switch (shuffleMode)
      {
      case SEQUENTIAL: 
        // SEQUENTIAL resets the drawable and takes the muted color, while SHUFFLE keeps the
        // current drawable and takes the default color.
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = inactiveIconColor;
        break;
      case SHUFFLE: 
        color = defaultIconColor;
        break;
      default: 
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon. OFF uses inactiveIconColor, the muted off-state
   * color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      int color;
      switch (repeatMode)
      {
      case OFF: 
        // OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; only OFF
        // is drawn in the muted color.
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = inactiveIconColor;
        break;
      case ONE_TRACK: 
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = defaultIconColor;
        break;
      case ALL_TRACKS: 
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(DisplayUtils.resolveColor(this, R.attr.colorPrimary));
        color = defaultIconColor;
        break;
      default: 
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service is updated first, then the local playlist, then the stored preference that
   * getRepeatMode reads.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
  {
    if (audioService != null) {
      // The service is told through its setRepeatMode method, while the local playlist field is
      // written directly.
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((toastMsg != null) && (toastMsg.length() > 0)) {
      showToast(toastMsg);
    }
  }

  /**
   * One Toast is reused, so quick toggles replace the message instead of queuing several toasts.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      // Toast.makeText needs some text, so an empty toast is made once and only its text changes
      // afterwards.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void hideRefreshProgress()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    // Cleared even without a menu item, so a spin requested earlier is not replayed by the next
    // onCreateOptionsMenu.
    refreshSpinning = false;
  }

  /**
   * The adapter is created once. Later calls only swap in the current playlist, which keeps the
   * scroll state and the row views.
   */
  private void refreshPlaylistView()
  {
    // Before onCreate has found the list there is nowhere to show the playlist.
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      // The activity serves as context, item-click listener and context-menu listener for the
      // adapter.
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1587559088_d8051e0b14));
    }
    else
    {
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Runs on every refresh, so a new playlist from PlaylistManager opens at the position saved in
    // onPause or just before a refresh.
    restoreListPosition();
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrackIndex >= 0)
      {
        boolean playlistsMatch = playlist.hasSameId(audioService.getPlaylist());
        // Auto-play never interrupts a playing service or resumes a paused one on this same
        // playlist. It fires only when the service is stopped, or paused on a different playlist.
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistsMatch))) {
          playTrackAt(autoPlayTrackIndex);
        }
        // The explicit index is used up even when it did not fire, so a later refresh cannot
        // replay it.
        autoPlayTrackIndex = -1;
      }
      else
      {
        // Without a pending auto-play nothing more is done, and the flag below is left as it is.
        if (!autoPlayPending) {
          return;
        }
        boolean playlistsMatch = playlist.hasSameId(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistsMatch))) {
          playTrackAt(0);
        }
      }
      autoPlayPending = false;
    }
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    buildEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Request 50 comes back from the write-settings screen. The grant is read again with
   * canWriteSettings instead of trusting resultCode. Only a still-pending type and track move on
   * to the storage permission step.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
          requestStorageForSetting(pendingRequestType, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }
    // The base class still receives every result, including request 50.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play sends the playlist's current index to the service, and index 0 when there is no playlist.
   * Prev and next go to the service only while it holds this playlist. Otherwise they just move
   * the local selection and redraw the rows.
   */
  @Override
  public void onClick(View view)
  {
    Intent actionIntent = null;
    if (view == null) {
      return;
    }
    switch (view.getId())
    {
    case R.id.play: 
      if (audioService == null) {
        break;
      }
      // Play always pushes this screen's playlist, so it takes over a service that was playing
      // another screen's list.
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      // A null playlist is handed to the service as null and index 0 is sent.
      int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
      actionIntent.putExtra("com.ixlerel.dev470543.app690908.extra.TRACK_INDEX", trackIndex);
      actionIntent.putExtra("com.ixlerel.dev470543.app690908.extra.PLAYER_TYPE", 0);
      startService(actionIntent);
      buildEventName();
      getActivityTitleForAnalytics();
      break;
    case R.id.pause: 
      if (audioService == null) {
        break;
      }
      // Pause and stop are sent to the service even when it holds another screen's playlist.
      actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
      startService(actionIntent);
      break;
    case R.id.stop: 
      if (audioService == null) {
        break;
      }
      actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
      startService(actionIntent);
      break;
    case R.id.prev: 
      if (isPlayingCurrentPlaylist())
      {
        actionIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(actionIntent);
      }
      else if (playlist != null)
      {
        // Only the local index moves. The adapter redraw shows the new selection, and a later Play
        // starts from it.
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    case R.id.next: 
      if (isPlayingCurrentPlaylist())
      {
        actionIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(actionIntent);
      }
      else if (playlist != null)
      {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    case R.id.indicator_shuffle: 
      // The toggle starts from the stored mode, not from what the indicator currently shows.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
      {
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
      }
      break;
    // Each tap cycles repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
    case R.id.indicator_repeat: 
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode)
      {
      case OFF: 
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS: 
        repeatMode = Playlist.RepeatMode.OFF;
        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
        break;
      default: 
        break;
      }
      break;
    default: 
      break;
    }
  }

  /**
   * The menu item id carries the row position and the group id carries the action. 6 is track
   * info, 1, 2 and 3 are ringtone, notification and alarm, 4 is share, 11 is download and play,
   * and 12 is download. 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 resets the
   * saved position, and 19 deletes the cached file.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // An item id of -1 carries no row, so the base class handles it.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId())
    {
    // Track info stores the item and shows the wait dialog; onPrepareDialog for dialog 3 then
    // starts the lookup.
    case 6: 
    {
      if (playlist != null)
      {
        AudioItem trackItem = playlist.getItem(position);
        if (trackItem != null)
        {
          pendingTrackItem = trackItem;
          showDialog(3);
        }
      }
      return true;
    }
    case 1: 
      if (ringtoneEnabled)
      {
        // The write-settings grant is checked before the storage permission, so the storage step
        // can assume the first one.
        if (canWriteSettings()) {
          requestStorageForSetting(1, position);
        } else {
          requestWriteSettings(1, position);
        }
      }
      // The choice is consumed and returns true even when the feature is switched off.
      return true;
    case 2: 
      if (notificationEnabled)
      {
        if (canWriteSettings()) {
          requestStorageForSetting(2, position);
        } else {
          requestWriteSettings(2, position);
        }
      }
      return true;
    case 3: 
      if (alarmEnabled)
      {
        if (canWriteSettings()) {
          requestStorageForSetting(3, position);
        } else {
          requestWriteSettings(3, position);
        }
      }
      return true;
    case 4: 
    {
      if (!shareEnabled) {
        return true;
      }
      // shareIntent stays null on both error paths, so only the toast appears and no chooser
      // opens.
      Intent shareIntent = null;
      if (playlist != null)
      {
        AudioItem trackItem = playlist.getItem(position);
        if (trackItem != null)
        {
          String shareText = buildNowPlayingText(trackItem);
          if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
          }
          shareIntent = new Intent("android.intent.action.SEND");
          shareIntent.setType("text/plain");
          shareIntent.putExtra("android.intent.extra.TEXT", shareText);
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      if (shareIntent != null) {
        startActivity(shareIntent);
      }
      return true;
    }
    case 11: 
    {
      if (playlist == null) {
        return true;
      }
      AudioItem trackItem = playlist.getItem(position);
      // Live streams and items that cannot be downloaded are skipped without a message.
      if ((trackItem == null) || (!trackItem.isDownloadable()) || (trackItem.type.isLiveStream())) {
        return true;
      }
      // Each PendingIntent gets its own request code from NotificationIds. PendingIntents that
      // differ only in extras would otherwise be treated as the same one and overwrite each other.
      int notificationId = NotificationIds.next();
      Playlist localPlaylist = playlist;
      String title = trackItem.title;
      Intent playIntent = new Intent("com.ixlerel.dev470543.app690908.audio.action.PLAY", null, this, AudioService.class);
      // The play intent carries the row index, the playlist id, this screen's PlaylistManager
      // action prefix and the title, so it stands on its own when fired later.
      playIntent.putExtra("com.ixlerel.dev470543.app690908.extra.TRACK_INDEX", position);
      playIntent.putExtra("com.ixlerel.dev470543.app690908.extra.PLAYER_TYPE", 0);
      if (localPlaylist != null) {
        playIntent.putExtra("com.ixlerel.dev470543.app690908.extra.PLAYLIST_ID", localPlaylist.id);
      }
      playIntent.putExtra("com.ixlerel.dev470543.app690908.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1587559088_d8051e0b14_PlaylistManager.getActionPrefix());
      if ((title != null) && (!title.isEmpty())) {
        playIntent.putExtra("com.ixlerel.dev470543.app690908.extra.TITLE", title);
      }
      // The load intent for the saved JSON file is wrapped in its own PendingIntent with a fresh
      // request code and nested in the play intent, giving the service a way to load this screen's
      // playlist.
      Intent loadIntent = Audioplayer_1587559088_d8051e0b14_PlaylistManager.createLoadIntent(this, "Audioplayer_1587559088_d8051e0b14_playlist.json");
      playIntent.putExtra("com.ixlerel.dev470543.app690908.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
      PendingIntent pIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
      if (pIntent != null)
      {
        // When the cache service is bound it is called directly. Otherwise it is started with a
        // DOWNLOAD intent carrying the same uri and play-after-download intent.
        if (audioCacheService != null)
        {
          audioCacheService.download(trackItem.uri, false, true, pIntent);
        }
        else
        {
          // Unbound case: the same work is requested through the DOWNLOAD action, where AUTOPLAY
          // true together with the PendingIntent asks for playback once the file is in.
          Intent actionIntent = new Intent("com.ixlerel.dev470543.app690908.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          actionIntent.putExtra("com.ixlerel.dev470543.app690908.extra.FROM_URI", trackItem.uri);
          actionIntent.putExtra("com.ixlerel.dev470543.app690908.extra.AUTOPLAY", true);
          actionIntent.putExtra("com.ixlerel.dev470543.app690908.extra.AUTOPLAY_INTENT", pIntent);
          startService(actionIntent);
        }
        buildEventName();
        getActivityTitleForAnalytics();
      }
      else
      {
        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
      }
      return true;
    }
    case 12: 
    {
      if (playlist == null) {
        return true;
      }
      AudioItem trackItem = playlist.getItem(position);
      if ((trackItem == null) || (!trackItem.isDownloadable()) || (trackItem.type.isLiveStream())) {
        return true;
      }
      if (audioCacheService == null)
      {
        // Unbound case: AUTOPLAY false asks for the download alone.
        Intent actionIntent = new Intent("com.ixlerel.dev470543.app690908.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        actionIntent.putExtra("com.ixlerel.dev470543.app690908.extra.FROM_URI", trackItem.uri);
        actionIntent.putExtra("com.ixlerel.dev470543.app690908.extra.AUTOPLAY", false);
        startService(actionIntent);
      }
      else
      {
        audioCacheService.downloadFile(trackItem.uri);
      }
      return true;
    }
    case 13: 
    {
      // Cancelling needs the bound service; without it nothing is cancelled.
      if ((playlist != null) && (audioCacheService != null))
      {
        AudioItem trackItem = playlist.getItem(position);
        if (trackItem != null) {
          audioCacheService.cancelDownload(trackItem.uri);
        }
      }
      return true;
    }
    case 14: 
    case 15: 
      // Both play entries start the chosen row through playTrackAt.
      playTrackAt(position);
      buildEventName();
      getActivityTitleForAnalytics();
      return true;
    case 16: 
      // Pause and stop act only on the row that is the service's current track of this playlist.
      if ((audioService != null) && (playlist != null) && (playlist.hasSameId(audioService.getPlaylist())) && (playlist.isCurrent(position)))
      {
        audioService.resumePosition = 0;
        audioService.setResumeOnPrepare(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      return true;
    case 17: 
      if ((audioService != null) && (playlist != null) && (playlist.hasSameId(audioService.getPlaylist())) && (playlist.isCurrent(position)))
      {
        audioService.resumePosition = 0;
        audioService.setResumeOnPrepare(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      return true;
    case 18: 
    {
      if ((audioService == null) || (playlist == null)) {
        return true;
      }
      boolean dataChanged = false;
      // The saved position resets to 0 for any row while the cache service is bound. The player
      // also seeks to 0 when the row is the current track.
      if ((playlist.hasSameId(audioService.getPlaylist())) && (playlist.isCurrent(position)))
      {
        audioService.resumePosition = 0;
        audioService.setResumeOnPrepare(false);
        audioService.seekTo(0);
        if (audioCacheService != null) {
          audioCacheService.setItemSize(playlist.getUri(position), 0);
        }
        dataChanged = true;
      }
      else if (audioCacheService != null)
      {
        audioCacheService.setItemSize(playlist.getUri(position), 0);
        dataChanged = true;
      }
      if (dataChanged)
      {
        // Rows are redrawn only when something was reset.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      return true;
    }
    case 19: 
    {
      if (playlist == null) {
        return true;
      }
      AudioItem trackItem = playlist.getItem(position);
      if (trackItem == null) {
        return true;
      }
      if (audioCacheService == null)
      {
        // Unbound case: the DELETE action asks AudioCacheService to remove the cached file for
        // this uri.
        Intent actionIntent = new Intent("com.ixlerel.dev470543.app690908.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        actionIntent.putExtra("com.ixlerel.dev470543.app690908.extra.FROM_URI", trackItem.uri);
        startService(actionIntent);
      }
      else
      {
        audioCacheService.deleteCachedFile(trackItem.uri);
      }
      return true;
    }
    default: 
      return super.onContextItemSelected(item);
    }
  }

  /**
   * No menu at all for an invalid row. The item id is the row position, so onContextItemSelected
   * knows which track was chosen. The ringtone entry is left out on devices without telephony.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    if ((playlist == null) || (!playlist.isValidIndex(position))) {
      return;
    }
    AudioItem trackItem = playlist.getItem(position);
    if (trackItem != null)
    {
      menu.setHeaderTitle(trackItem.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      // Without an item there is no info entry, only the generic header title.
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if ((ringtoneEnabled) && (canSetRingtone())) {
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

  /**
   * Managed dialogs, the track-info fields and the refresh-spinner flags are restored before the
   * playlist is loaded. This is because the load's max age depends on whether a track-info dialog
   * is being restored.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Fetched first, because onStart registers every receiver through it.
    localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audioplayer_1587559088_d8051e0b14_activity_title);
    // The music controls are inflated from the stub before any findViewById for the play, pause,
    // prev, next, shuffle and repeat buttons. setInflatedId(View.NO_ID) keeps the id
    // that the inflated layout declares.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        // When inflation yields nothing the stub is hidden, and every later lookup of a control
        // returns null and is skipped.
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // setHasFixedSize tells RecyclerView that its own size does not depend on the adapter
    // contents, so content changes skip a full relayout.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // appNameResId starts at -1, so this lookup runs once per instance.
    if (appNameResId == -1) {
      appNameResId = AppNameHelper.getAppNameResId(this);
    }
    boolean restoredShowingInfo = false;
    if (savedInstanceState != null)
    {
      restoredShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoredShowingInfo;
      lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      // A saved in-progress lookup counts as showing track info. The wait dialog is restored with
      // the managed dialogs, and onPrepareDialog then starts the lookup again.
      if (pendingTrackItem != null) {
        restoredShowingInfo = true;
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
        // The restored status text is put back on the title at once, before any service state
        // arrives.
        setTrackTitle(statusText);
      }
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null)
    {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Only a fresh launch that is not from the notification auto-plays. Recreation after rotation
    // and returning from the notification leave playback as it is.
    autoPlayPending = (savedInstanceState == null) && (!fromNotification);
    // While PlaylistManager is still loading from an earlier instance, no second load is started.
    // The result arrives through PlaylistManagerReceiver once onStart registers it.
    if (!Audioplayer_1587559088_d8051e0b14_PlaylistManager.isLoading(this))
    {
      // Scans the type and file arrays for tracks that need expanding.
      playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audioplayer_1587559088_d8051e0b14_track_types, R.array.Audioplayer_1587559088_d8051e0b14_track_files);
      if (playlistExpandable)
      {
        // Any expandable playlist shows the refresh action.
        refreshNeeded = true;
        // One day, or 0 when a track-info dialog is shown or being restored.
        long maxAge = (!showingTrackInfo) && (!restoredShowingInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
        // The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
        // expandPlaylist.
        Intent loadIntent = new Intent("com.ixlerel.dev470543.app690908.Audioplayer_1587559088_d8051e0b14.PlaylistManager.action.LOAD", null, this, Audioplayer_1587559088_d8051e0b14_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.FILENAME", "Audioplayer_1587559088_d8051e0b14_playlist.json");
        loadIntent.putExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
      }
      else
      {
        // A playlist with no expandable tracks is built directly from the resource arrays, with
        // the saved shuffle and repeat modes. It needs no service round trip.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audioplayer_1587559088_d8051e0b14/playlist_3";
        Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audioplayer_1587559088_d8051e0b14_track_files, R.array.Audioplayer_1587559088_d8051e0b14_track_titles, R.array.Audioplayer_1587559088_d8051e0b14_track_descriptions, R.array.Audioplayer_1587559088_d8051e0b14_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        trackBuilder.ownerClassName = getClass().getName();
        playlist = trackBuilder.build();
        // audioService is still null in onCreate, so any auto-play here waits for
        // onServiceConnected.
        refreshPlaylistView();
      }
    }
    else
    {
      // On recreation these flags were already restored from the saved state, so they are only
      // recomputed on a fresh start.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audioplayer_1587559088_d8051e0b14_track_types, R.array.Audioplayer_1587559088_d8051e0b14_track_files);
        refreshNeeded = playlistExpandable;
      }
      // An expansion started by an earlier instance is still running, so the spinner is requested
      // again.
      if (Audioplayer_1587559088_d8051e0b14_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    // A content ad is placed into its layout slot; onDelayedAdLoad repeats this once the base
    // class reports a delayed load.
    AdHelper.showContentAd(this, adLayout);

    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // Runs last so the inflated control views exist when they are tinted. -1 asks for colors from
    // the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Dialog 2 is the track-info view and dialog 3 is the wait dialog shown during a lookup.
   * onPrepareDialog fills both each time they are shown. removeDialog(3) elsewhere makes the next
   * showDialog(3) build a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
    case 2: 
      // Inflated without a parent, so the dialog supplies the layout parameters when it adds the
      // view.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          // Clearing it stops onSaveInstanceState from restoring the dialog and lets the next
          // onCreate load with the normal one-day max age.
          showingTrackInfo = false;
        }
      };
      DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      };
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, dialogClickListener).setOnCancelListener(dialogCancelListener).create();
      break;
    case 3: 
      ProgressDialog waitDialog = new ProgressDialog(this);
      dialog = waitDialog;
      waitDialog.setMessage(getString(R.string.getting_track_info));
      // Indeterminate, because the lookups report no progress.
      waitDialog.setIndeterminate(true);
      // Cancelling the wait dialog cancels the running lookup, so its result never opens the info
      // dialog.
      waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Without a task there is nothing to cancel, and the dialog just closes.
          if (trackInfoTask != null)
          {
            // cancel(true) may interrupt the worker thread that runs the lookup.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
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

  /**
   * The refresh item exists only for an expandable
   * playlist. A spin requested before the menu existed is replayed here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // When share is shown as an action it always sits on the toolbar with its own icon; otherwise
    // the entry is removed from the menu.
    if (shareAsAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded)
    {
      // The item is kept so the spinner can be set on it later by showRefreshProgress.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        showRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // The ad is placed again once the base class has finished its delayed ad load.
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.showContentAd(this, adLayout);
  }

  /**
   * The running lookup is cancelled, the elapsed-time blink stopped and the service reference
   * dropped, so none outlives the activity.
   */
  @Override
  public void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    stopProgressBlink();

    super.onDestroy();
  }

  /**
   * Shuffle items leave handled false, so the superclass also receives them. Share prefers the
   * service's now-playing text, then the selected playlist item, then the app name.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.repeat_mode_all: 
      // Repeat entries need a playlist; without one they fall through to the base class.
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.goto_current_track: 
      // Always answers with the no_current_track toast.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.stop: 
      if (audioService != null)
      {
        Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(actionIntent);
      }
      handled = true;
      break;
    case R.id.refresh: 
      // The list position is saved first, so refreshPlaylistView brings the expanded list back to
      // the same row.
      saveListPosition();
      expandPlaylist();
      buildEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.share: 
      String shareText = "";
      // A prepared service's text is used even when the service holds another screen's playlist.
      if ((audioService != null) && (audioService.isPrepared()))
      {
        shareText = audioService.getNowPlayingText();
        // Example: service text "Song" becomes the listening_to text for "Song", and a linked
        // current item adds a space and its uri.
        if ((shareText == null) || (shareText.length() <= 0) || (shareText.equals(getString(R.string.no_track)))) {
          shareText = "";
        } else {
          shareText = getString(R.string.listening_to, shareText);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.hasLink()))
        {
          if (shareText.length() > 0) {
            shareText = shareText + " ";
          }
          shareText = shareText + currentItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        // Without a prepared service, the playlist's selected item is described instead.
        shareText = buildNowPlayingText(playlist.getCurrentItem());
      }
      if (shareText.length() == 0) {
        shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameResId));
      }
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      handled = true;
      break;
    default: 
      break;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Saved on every pause, so the position survives leaving the screen as well as a refresh.
    saveListPosition();
    retainingInstance = false;
  }

  /**
   * Dialog 3 chooses the lookup. A live stream gets metadata unless its uri failed last time, a
   * bundled asset is read from the APK, and anything else is fetched remotely. Without a pending
   * item, the wait dialog is only removed.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
    case 3: 
      if (pendingTrackItem != null)
      {
        final AudioItem trackItem = pendingTrackItem;
        if (trackItem.type.isLiveStream())
        {
          if (isDifferentFromLastBad(trackItem.uri))
          {
            pendingTrackItem = trackItem;
            MetadataFetchTask metadataTask = new MetadataFetchTask(new Audioplayer_1587559088_d8051e0b14$16(this, trackItem));
            trackInfoTask = metadataTask;
            // The stream uri is the task's single argument, and its listener reports back for this
            // track.
            metadataTask.execute(new String[] { trackItem.uri });
          }
          else
          {
            showTrackInfo(trackItem, LookupResult.empty());
          }
          return;
        }
        pendingTrackItem = trackItem;
        // One listener serves both the asset task and the remote task. It may run on a worker
        // thread, so it clears the task fields and posts the dialog work to the handler.
        TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener()
        {
          @Override
          public final void onResult(Object result)
          {
            final TrackTags tags = (TrackTags)result;
            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null) {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  new Audioplayer_1587559088_d8051e0b14$17(Audioplayer_1587559088_d8051e0b14.this, trackItem).onTrackInfo(tags);
                }
              });
            }
          }

          @Override
          public final void onError(String error)
          {
            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null) {
              handler.post(new Audioplayer_1587559088_d8051e0b14$19(Audioplayer_1587559088_d8051e0b14.this));
            }
          }
        };
        if (trackItem.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
          trackInfoTask = assetTask;
          try
          {
            String fileName = trackItem.uri;
            // Without a playlist the shared ASSET_FOLDER is used.
            String folder = (playlist != null) ? playlist.folder : Playlist.ASSET_FOLDER;
            // The asset path is "folder/uri" when the playlist has a folder, and the bare uri
            // otherwise.
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
            // openFd throws IOException when the asset is missing or stored compressed in the APK.
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
          }
          catch (IOException e)
          {
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackItem = null;
            // If the asset cannot be opened, the dialog still shows the item's own title and
            // description.
            if (handler != null) {
              handler.post(new Audioplayer_1587559088_d8051e0b14$18(this, trackItem));
            }
          }
          return;
        }
        RemoteInfoTask infoTask = new RemoteInfoTask(trackInfoListener);
        trackInfoTask = infoTask;
        infoTask.execute(new String[] { trackItem.uri });
      }
      else if (handler != null) {
        // The removal is posted so it runs after the current showDialog call has finished.
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audioplayer_1587559088_d8051e0b14.this.removeDialog(3);
          }
        });
      }
      break;
    case 2: 
      // Each section's heading, divider line and text are shown or hidden together, and only
      // non-empty values are shown.
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleView != null)
        {
          // An empty or missing title shows the track_has_no_title text.
          CharSequence msg = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
          titleView.setText(msg);
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView label = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (label != null)
          {
            label.setText(trackInfoArtist);
            label.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (label != null) {
            label.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        label = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (label != null)
          {
            label.setText(trackInfoAlbum);
            label.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (label != null) {
            label.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        label = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (label != null)
          {
            label.setText(trackInfoYear);
            label.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (label != null) {
            label.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        label = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (label != null)
          {
            label.setText(trackInfoShoutcast);
            label.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (label != null) {
            label.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        label = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (label != null)
          {
            label.setText(trackInfoDescription);
            label.setVisibility(View.VISIBLE);

            // Only when a description is shown is the saved scroll offset applied, and the method
            // returns right after that.
            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
              // The scroll is posted so it runs after layout, when the ScrollView knows its
              // content height.
              scroll.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (label != null) {
            label.setVisibility(View.GONE);
          }
        }
      }
      break;
    default: 
      break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // The checked radio entries follow the stored modes each time the menu opens.
    MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
    if (subMenuItem != null)
    {
      SubMenu subMenu = subMenuItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        subMenuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }
    subMenuItem = menu.findItem(R.id.repeat_mode);
    if (subMenuItem != null)
    {
      SubMenu subMenu = subMenuItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Starts at OFF, so any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
        int menuItemId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK: 
          menuItemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          menuItemId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        subMenuItem = subMenu.findItem(menuItemId);
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * requestCode is the setting type chosen in requestStorageForSetting, and alarm request 3
   * becomes sound type 4 here as well. grantResults can be empty when the request is interrupted,
   * hence the length check.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        // The row comes from pendingTrackIndex, because the permission callback carries no track.
        setRingtoneOrSound(pendingTrackIndex, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtoneOrSound(pendingTrackIndex, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtoneOrSound(pendingTrackIndex, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }

    // The pending request is dropped whatever the outcome, including codes handled by the
    // superclass.
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only screens with an expandable playlist reload ads when coming back to the foreground.
    if (playlistExpandable) {
      AdHelper.reload();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Set only while the instance is being retained across a configuration change, and cleared again
   * in onPause.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The keys must match the ones read in onCreate, including the exact spelling of "LastBad7Html".
   * The scroll offset is saved only while the info dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      // The item is saved only while a lookup is wanted, and onCreate treats its presence as a
      // lookup to resume.
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadStreamUri);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        // The offset is read from the live view, so the saved value matches where the user
        // scrolled.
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
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * bindRequested stops a second bind while one is still pending. Receivers register here and
   * unregister in onStop, each only when its field is null. The final refresh can only show "no
   * track" until onServiceConnected runs.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    // Read on each start so a changed preference applies after returning to the screen.
    playerType = PodcastPreferences.getPlayerType(this);
    if ((!serviceBound) && (!bindRequested))
    {
      bindRequested = true;
      // Bound with BIND_AUTO_CREATE only: the service is created for this bind and, unless
      // something else also started it, it ends when onStop unbinds.
      Intent startWithIntent = new Intent("com.ixlerel.dev470543.app690908.audio.action.START", null, this, AudioService.class);
      startWithIntent.putExtra("com.ixlerel.dev470543.app690908.extra.PLAYER_TYPE", 0);
      bindService(startWithIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    IntentFilter audioFilter;
    if (audioServiceReceiver == null)
    {
      audioFilter = new IntentFilter("com.ixlerel.dev470543.app690908.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.ixlerel.dev470543.app690908.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.ixlerel.dev470543.app690908.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.ixlerel.dev470543.app690908.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.ixlerel.dev470543.app690908.broadcast.ERROR");
      // Broadcasts carrying the DEFAULT category, or carrying no category at all, match this
      // filter.
      audioFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
      }
    }
    if (ringtoneReceiver == null)
    {
      audioFilter = new IntentFilter("com.ixlerel.dev470543.app690908.SetRingtoneService.RINGTONE_SET");
      audioFilter.addAction("com.ixlerel.dev470543.app690908.SetRingtoneService.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, audioFilter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      audioFilter = new IntentFilter("com.ixlerel.dev470543.app690908.Audioplayer_1587559088_d8051e0b14.PlaylistManager.broadcast.PLAYLIST_LOADED");
      audioFilter.addAction("com.ixlerel.dev470543.app690908.Audioplayer_1587559088_d8051e0b14.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      audioFilter.addAction("com.ixlerel.dev470543.app690908.Audioplayer_1587559088_d8051e0b14.PlaylistManager.broadcast.PLAYLIST_SAVED");
      audioFilter.addAction("com.ixlerel.dev470543.app690908.Audioplayer_1587559088_d8051e0b14.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      audioFilter.addAction("com.ixlerel.dev470543.app690908.Audioplayer_1587559088_d8051e0b14.PlaylistManager.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, audioFilter);
      }
    }
    refreshPlayerState();
  }

  /**
   * The playlist is saved unless a save is already running. A completed or requested connection
   * is unbound. The title view and seek bar are cleared so they are looked up again after a
   * restart.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    // Skipped while a save from an earlier stop is still running.
    if ((playlistExpandable) && (!Audioplayer_1587559088_d8051e0b14_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if ((serviceBound) || (bindRequested))
    {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    // Clears the spinner and refreshSpinning, so a menu created after the restart starts without
    // it.
    hideRefreshProgress();
  }

  /**
   * A background of -1 means no swatch color. The body text color goes to applyThemeColors, where
   * -1 again means use the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor)
  {
    if (backgroundColor != -1)
    {
      // The swatch color is kept and painted behind the controls, so the control bar matches the
      // toolbar.
      toolbarColor = backgroundColor;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(bodyTextColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    // Layout for this screen's content view.
    setContentView(R.layout.audio_main);
  }

  /**
   * Receiver for SetRingtoneService results, registered from onStart to onStop. Both result
   * actions return without changing the screen.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.ixlerel.dev470543.app690908.SetRingtoneService.RINGTONE_SET".equals(action)) {
        return;
      }
      if ("com.ixlerel.dev470543.app690908.SetRingtoneService.ERROR".equals(action)) {
        return;
      }
    }
  }

  /**
   * Receiver for PlaylistManager results, registered from onStart to onStop, so a result that
   * arrives while the screen is stopped is not delivered here.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.ixlerel.dev470543.app690908.Audioplayer_1587559088_d8051e0b14.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist field is replaced, so it compares against the old playlist.
        // It is true also when the service has no playlist.
        boolean serviceIsPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().hasSameId(playlist)));
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        // The loaded playlist is taken from PlaylistManager's static holder, the same handoff used
        // for saving and expanding.
        Playlist loadedPlaylist = Audioplayer_1587559088_d8051e0b14_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null)
        {
          // The saved shuffle and repeat modes override the ones in the loaded file.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          // refreshPlaylistView also runs any pending auto-play now that a playlist exists.
          refreshPlaylistView();
          updateModeIndicators();
          // The list is saved again right after loading, now with the stored modes applied.
          savePlaylist();
          if (serviceIsPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          // Controls are refreshed against the new instance, and a paused service on this list
          // restarts the blink.
          refreshPlayerState();
          if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlayerState.Paused)) {
            startProgressBlink();
          }
        }
        return;
      }
      if ("com.ixlerel.dev470543.app690908.Audioplayer_1587559088_d8051e0b14.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // With no stored playlist, it is rebuilt from the resource arrays.
        expandPlaylist();
        return;
      }
      if ("com.ixlerel.dev470543.app690908.Audioplayer_1587559088_d8051e0b14.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same steps as for a load, without the save and the player refresh; the spinner is hidden
        // afterwards.
        boolean serviceIsPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().hasSameId(playlist)));
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist loadedPlaylist = Audioplayer_1587559088_d8051e0b14_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          // No save here, because expansion was requested with SAVE_AFTER_EXPANDING.
          if (serviceIsPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        hideRefreshProgress();
        return;
      }
      // Only ERROR passes this test; PLAYLIST_SAVED needs no handling.
      if ((!"com.ixlerel.dev470543.app690908.Audioplayer_1587559088_d8051e0b14.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        && ("com.ixlerel.dev470543.app690908.Audioplayer_1587559088_d8051e0b14.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusCode = intent.getStringExtra("com.ixlerel.dev470543.app690908.PlaylistManager.extra.STATUS");
        if (statusCode != null)
        {
          // valueOf throws on a status name that is not a PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
          switch (status)
          {
          case ERROR_EXPANDING: 
            // An expansion failure stops the spinner; other error statuses change nothing on
            // screen.
            hideRefreshProgress();
            break;
          default: 
            break;
          }
        }
      }
    }
  }

  /**
   * Receiver for AudioService broadcasts, registered from onStart to onStop.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts about a playlist other than this screen's are ignored.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.ixlerel.dev470543.app690908.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.STATE");
        intent.getIntExtra("com.ixlerel.dev470543.app690908.extra.PLAYER_TYPE", 0);
        // valueOf throws when STATE is missing or unknown, so every STATE_CHANGED broadcast must
        // carry a valid name.
        AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
        switch (playerState)
        {
        case Playing: 
          // Playing goes through refreshPlayerState, which also restarts the one-second progress
          // loop.
          refreshPlayerState();
          updatePlayPauseButtons(true);
          stopProgressBlink();
          break;
        case Paused: 
          updatePlayPauseButtons(false);
          startProgressBlink();
          break;
        case Preparing: 
          if (audioService != null) {
            // Preparing shows the new track's text and resets the position while the service loads
            // the track.
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopProgressBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        case Stopped: 
          if (seekBar == null) {
            // The seek bar is looked up again if onStop cleared it.
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          updatePlayPauseButtons(false);
          stopProgressBlink();
          // Stopping blanks the title unless it already shows the "no track" placeholder.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        default: 
          break;
        }
        // Every state change redraws the rows, so their playing or paused marks follow the new
        // player state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.ixlerel.dev470543.app690908.broadcast.POSITION_CHANGED".equals(action))
      {
        // Ignored while the seek bar has not been looked up.
        if (seekBar != null)
        {
          // A missing SEEK_POSITION counts as 0.
          int seekPos = intent.getIntExtra("com.ixlerel.dev470543.app690908.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTime(TimeFormatter.format(seekPos));
        }
      }
      else if ("com.ixlerel.dev470543.app690908.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String msg = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.NOW_PLAYING_TEXT");
        // Empty text shows the placeholder. Any other text is blanked while the service is stopped
        // and the title is not the placeholder.
        if ((msg == null) || (msg.length() == 0))
        {
          msg = getString(R.string.no_track);
        }
        else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
          msg = "";
        }
        setTrackTitle(msg);
      }
      else if ("com.ixlerel.dev470543.app690908.broadcast.TRACK_CHANGED".equals(action)) {}
      else if ("com.ixlerel.dev470543.app690908.broadcast.ERROR".equals(action))
      {
        String msg = intent.getStringExtra("com.ixlerel.dev470543.app690908.extra.ERROR_MESSAGE");
        // A null message leaves the title as it was.
        if (msg != null) {
          setTrackTitle(msg);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /** Brings the cache states of the playlist's tracks in line with the files on disk and the player. */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Must be assigned before execute, since doInBackground reads the playlist, both services and
     * their states through it on a worker thread.
     */
    Audioplayer_1587559088_d8051e0b14 activity;

    @Override
    protected final Object doInBackground(Object[] args)
    {
      boolean changed = false;
      // Nothing is checked without both a playlist and a bound cache service.
      if ((activity.playlist == null) || (activity.audioCacheService == null))
      {
        if (activity.playlist != null) {
          AudioCacheService audioCacheService = activity.audioCacheService;
        }
      }
      else
      {
        // Both cache preferences are read once per pass.
        boolean keepCacheFiles = CachePrefs.isKeepFilesEnabled();
        boolean autoDownload = CachePrefs.isQueueDownloadEnabled();
        if (activity.audioService != null)
        {
          boolean currentPlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
          // Outside this screen's playlist the placeholder from AudioItem.empty() stands in for
          // the current track, and trackIsCurrent is only acted on together with currentPlaylist.
          AudioItem currentTrack = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int itemCount = activity.playlist.size();
          // The loop stops early once the task is cancelled.
          for (int i = 0; (i < itemCount) && (!isCancelled()); i++)
          {
            AudioItem trackItem = activity.playlist.getItem(i);
            if (trackItem != null)
            {
              String url = trackItem.uri;
              boolean trackIsCurrent = trackItem.isSameAs(currentTrack);
              if (activity.audioCacheService.hasItem(url))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                // A downloaded flag stays only when keeping files is enabled and the file still
                // exists. A DOWNLOADED state without the flag is either confirmed or reset to
                // NONE.
                if (cacheItem.downloaded)
                {
                  // Example: a downloaded item whose file was deleted, or any downloaded item
                  // while keeping files is off, loses its downloaded flag.
                  boolean keepFile = (keepCacheFiles) && (activity.isCachedFileExisting(cacheItem.fileName));
                  if (!keepFile)
                  {
                    changed = true;
                    activity.audioCacheService.setItemFlag(url, false);
                  }
                }
                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                {
                  boolean keepFile = (keepCacheFiles) && (activity.isCachedFileExisting(cacheItem.fileName));
                  if (keepFile)
                  {
                    activity.audioCacheService.setItemFlag(url, true);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                  }
                  changed = true;
                }
                CacheItem.Status status = cacheItem.status;
                // When queued downloading is enabled, queued downloadable non-stream tracks are
                // queued again. Otherwise a playing or streaming mark on anything but the current
                // track becomes STOPPED.
                if ((autoDownload) && (status == CacheItem.Status.QUEUED))
                {
                  if ((trackItem.isDownloadable()) && (!trackItem.type.isLiveStream())) {
                    // The download is requested again for the queued track.
                    activity.audioCacheService.downloadFile(trackItem.uri);
                  }
                }
                else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) && ((!currentPlaylist) || (!trackIsCurrent)))
                {
                  // Example: the previous track still marked PLAYING after the service moved to
                  // the next one is set to STOPPED.
                  changed = true;
                  activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                }
              }
              // The current track gets STREAMING, PLAYING or PAUSED from the live player state. A
              // stopped player leaves its state unchanged.
              if ((currentPlaylist) && (trackIsCurrent))
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                  }
                  changed = true;
                }
                else if (activity.audioService.isPaused())
                {
                  changed = true;
                  activity.audioCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                }
              }
            }
          }
        }
        else
        {
          // Without a player connection, only the download flags are checked against the files on
          // disk.
          int itemCount = activity.playlist.size();
          // Same flag and status checks as in the branch above, with no player states touched.
          for (int i = 0; (i < itemCount) && (!isCancelled()); i++)
          {
            AudioItem trackItem = activity.playlist.getItem(i);
            if (trackItem != null)
            {
              String url = trackItem.uri;
              if (activity.audioCacheService.hasItem(url))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.downloaded)
                {
                  boolean keepFile = (keepCacheFiles) && (activity.isCachedFileExisting(cacheItem.fileName));
                  if (!keepFile)
                  {
                    changed = true;
                    activity.audioCacheService.setItemFlag(url, false);
                  }
                }
                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                {
                  boolean keepFile = (keepCacheFiles) && (activity.isCachedFileExisting(cacheItem.fileName));
                  if (keepFile)
                  {
                    activity.audioCacheService.setItemFlag(url, true);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      // Reports whether anything changed, so onPostExecute redraws the rows only then.
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      // doInBackground always returns a Boolean, so the cast holds.
      boolean cacheChanged = ((Boolean)result).booleanValue();
      // Checked again here because the task may have been cancelled after doInBackground returned.
      if ((!isCancelled()) && (cacheChanged) && (activity.recyclerView != null))
      {
        // The rows read the cache states when they are drawn, so redrawing shows the updated
        // states.
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
