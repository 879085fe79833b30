/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences. The static isExpanding-style checks read that
 * stored status, so other components can follow progress without a service instance. A loaded or
 * expanded playlist is kept in a static field, and later expand and save requests work on it, so a
 * load or expansion must succeed first. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the running loader or expander and stops the service.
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

public class Audioplayer_1587514227_1d06f7f851_PlaylistManager extends IntentService {
	// PlaylistManager status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Actions.
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	// Broadcasts.
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	// Extras.
	public static final String EXTRA_FILENAME = "com.ixlerel.dev470543.app690908.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev470543.app690908.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev470543.app690908.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev470543.app690908.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev470543.app690908.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev470543.app690908.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev470543.app690908.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev470543.app690908.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.ixlerel.dev470543.app690908.PlaylistManager.extra.STATUS";
	// Private members.
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Static, so the playlist outlives this service instance; it is set after a successful load or
	 * expansion and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled;

	// Used to name the worker thread, important only for debugging.
	public Audioplayer_1587514227_1d06f7f851_PlaylistManager() {
		super("Audioplayer_1587514227_1d06f7f851_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so this intent loads the file
	 * however old it is; without the extra, onHandleIntent would use one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587514227_1d06f7f851_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, too old, or the load was cancelled or
	 * failed. On cancel the status set by the caller is left as it is; content that is no
	 * playlist is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before open, so time spent reading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				if (playlistStore.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
					long age = now - playlistStore.lastModified;
					// Example: with the one-day default, a file last modified 30 hours ago has an
					// age above maxAgeMillis and gives STALE. A last-modified time later than now
					// gives a negative age, which is also STALE unless the limit is 0 or less.
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
						playlist = playlistStore.parse(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the LOADED broadcast goes out, while
						// currentPlaylist is only updated later in broadcastPlaylistLoaded.
						AudioService.onPlaylistLoaded(playlist);
					} else setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return "com.ixlerel.dev470543.app690908.Audioplayer_1587514227_1d06f7f851.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null or empty playlist or filename skips the write and falls through to ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.write(this, filename);
					saved = true;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field and the preference are written together, so the status seen by this instance and
	 * by the static getters agree once persistStatus returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String name, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences("com.ixlerel.dev470543.app690908.Audioplayer_1587514227_1d06f7f851.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// commit writes synchronously, so a receiver that queries getStatus after one of
				// the later broadcasts sees this value.
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String currentPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers must set the error status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (currentPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the preference rather than the field, which lets callers with only a Context see the
	 * status; before the first setStatus it reports UNKNOWN.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.ixlerel.dev470543.app690908.Audioplayer_1587514227_1d06f7f851.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is not marked cancelled, so a write in progress is
		// left alone.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isActive() || playlistStore.isPersisting())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isDone() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max age means one day; an explicit 0 or a negative value means no
				// limit.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after loading returns, because a cancel from
				// onStartCommand can arrive on the main thread at any point during the load. Any
				// of the three flags turns the result into CANCELLED_LOADING, even if a playlist
				// was parsed.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					// The not-loaded broadcast carries the status left by loadPlaylist, such as
					// STALE or NOT_FOUND, so receivers can tell why.
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				// Expansion needs a playlist held in the static field from an earlier load or
				// expansion.
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String currentPlaylistId = currentPlaylist.id;
				Playlist playlist = null;
				// Each of the four resource ids must be supplied; a missing extra reads as 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Seeds the expander with the source's own lists before the resource
							// arrays are applied.
							Playlist.PlaylistExpander expander = playlistExpander;
							expander.files = currentPlaylist.files;
							expander.descriptions = currentPlaylist.descriptions;
							expander.titles = currentPlaylist.titles;
							expander.trackTypes = currentPlaylist.trackTypes;
							// The resource arrays are applied only after the seeded fields are
							// set, and build produces the playlist that replaces the current one.
							playlist = expander.
									  expand(files, titles, descriptions, trackTypes).
									  build();
						}
					}
				}
				// A cancel that reached the expander during expand is caught here, and the built
				// playlist is discarded.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					// Saving runs after the EXPANDED broadcast, so the stored status moves on to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel is handled in onStartCommand().
			}
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is replaced only here and in broadcastPlaylistExpanded, just
			// before the broadcast is sent.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			// Runs on the main thread, unlike onHandleIntent, so it can flag a loader or expander
			// that the worker is still using. The cancel intent is still queued by
			// super.onStartCommand and reaches onHandleIntent, which does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
