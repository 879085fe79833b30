/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the current playlist with string-array resources, and saving a playlist to a file.
 * Callers start it with intents carrying the ACTION_ constants (createLoadIntent builds the load
 * request) and learn the results through local broadcasts, while AudioService is also called
 * directly after a load or an expansion. Every step records a PlaylistStatus both in a field and
 * in shared preferences, so the static isLoading, isSaving and isExpanding checks can read it from
 * any context. The last loaded or expanded playlist is kept in a static field that later expand
 * and save requests use.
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

public class Audioplayer_1587555392_6c3915036a_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX 						= "com.ixlerel.dev470543.app690908.Audioplayer_1587555392_6c3915036a.PlaylistManager.";
	private static final String PREFS_NAME 							= "com.ixlerel.dev470543.app690908.Audioplayer_1587555392_6c3915036a.PlaylistManager";
	private static final String PREFS_STATUS 						= "STATUS";
	private static final String ACTION_LOAD 						= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND 						= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE 						= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL						= ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME 		  				= "com.ixlerel.dev470543.app690908.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS 			= "com.ixlerel.dev470543.app690908.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID  				= "com.ixlerel.dev470543.app690908.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID  				= "com.ixlerel.dev470543.app690908.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID  			= "com.ixlerel.dev470543.app690908.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID  			= "com.ixlerel.dev470543.app690908.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_STATUS 						= "com.ixlerel.dev470543.app690908.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID 				  	= "com.ixlerel.dev470543.app690908.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING			= "com.ixlerel.dev470543.app690908.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_ACTION_PREFIX 			= ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED 			= BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED 		= BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED 		= BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED 			= BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR 					= BROADCAST_ACTION_PREFIX + "ERROR";
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
	 * read its name, so setStatus must be called before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Refer to this for interrupting loading
	private volatile boolean cancelled;
	/**
	 * Held in fields so that onStartCommand and onDestroy, which run on the main thread, can flag
	 * them as cancelled while the worker thread is using them; volatile for that cross-thread
	 * access.
	 */
	private volatile com.ixlerel.dev470543.app690908.Playlist.PlaylistLoader loader;
	private volatile com.ixlerel.dev470543.app690908.Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance and is shared by the expand and save requests
	 * that follow a load; it is set on a successful load or expansion, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1587555392_6c3915036a_PlaylistManager() {
		super("Audioplayer_1587555392_6c3915036a_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	public static String getActionPrefix() { return ACTION_PREFIX; }
    
    /**
     * Sends a maximum age of 0, which turns off the staleness check in loadPlaylist, so the file
     * is parsed however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587555392_6c3915036a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }

	static boolean isExpanding(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as loading here and also counts as saving in isSaving, since an expand
     * request can end with a save.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; the stored string is turned back into
     * the enum by name, so it must match a PlaylistStatus constant.
     */
    private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(PREFS_STATUS)) {
    			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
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
		// Stop any unfinished load (unless saving) or expansion
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isActive() || loader.isPersisting()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isDone()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, while
		// onHandleIntent handles queued intents one after another on the worker; handling cancel
		// here lets it reach a job that is already running instead of waiting behind it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state 		= Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The superclass still queues the cancel intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the extra is absent. createLoadIntent
				// always sends 0.
				final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename fails at once with ERROR_LOADING, and the error
				// broadcast then has no filename when it was null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
				// Checked after loading because the loader may stop early once flagged; the
				// expander check also sees an expander left over from an earlier expand request.
				if (cancelled || ( (loader != null) && loader.isCancelled() ) || ( (expander != null) && expander.isCancelled() ) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
	            	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	// Stored before the broadcast is sent, so receivers that call
	            	// getCurrentPlaylist get the new playlist.
	            	currentPlaylist = playlist;
	            	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
	            	broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					final Intent broadcastIntent = new Intent();
	            	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
	            	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	            	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            	broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistID = currentPlaylist.id;
				Playlist resultPlaylist = null;
				// A missing id extra gives 0, which names no resource, so getStringArray would
				// throw; callers must supply all four ids.
				final int filesResID 			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID 			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID 	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID 		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// True only when the boolean extra is set and the filename is not the empty
				// string; a missing filename still passes this check and then fails in
				// savePlaylist with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(intent.getStringExtra(EXTRA_FILENAME)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Start expanding
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new com.ixlerel.dev470543.app690908.Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResID);
							final String[] titles = res.getStringArray(titlesResID);
							final String[] descriptions = res.getStringArray(descriptionsResID);
							final String[] trackTypes = res.getStringArray(trackTypesResID);
							// The expander starts from the current playlist's own lists, expand
							// adds the resource arrays to them, and build then makes the new
							// playlist.
							expander.files = currentPlaylist.files;
							expander.descriptions		= currentPlaylist.descriptions;
							expander.titles		= currentPlaylist.titles;
							expander.trackTypes		= currentPlaylist.trackTypes;
							resultPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				if (resultPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
					return;
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded result, before currentPlaylist is replaced by it below.
					AudioService.onPlaylistExpanded(resultPlaylist);
					if (resultPlaylist != null) {
						final Intent broadcastIntent = new Intent();
		            	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	currentPlaylist = resultPlaylist;
		            	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
		            	broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Save the expanded playlist if requested
					if (saveAfterExpanding) {
						// savePlaylist moves the status on from EXPANDED to SAVING and then to
						// SAVED or ERROR_SAVING.
						savePlaylist(resultPlaylist, filename);
						return;
					} else {
						return;
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Write file
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; a null playlist, as before any load, gives
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Each status change is also committed to shared preferences, so callers on other threads see
	 * it through readStatus.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		savePlaylistStatus(PREFS_STATUS, status);
	}
	
	/**
	 * Returns null and leaves the reason in status: ERROR_LOADING, STALE or NOT_FOUND, or no new
	 * status if the loader was cancelled while opening.
	 */
	private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMillis) {
		Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age is now minus the file's lastModified. With a maximum of one day
				// (86,400,000 ms) and a file written two days ago, the age is 172,800,000, so the
				// status becomes STALE and nothing is parsed; a negative age, from a time in the
				// future, is also stale.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasError()) { // nothing to read
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long dateLastUpdated = loader.lastModified;
					final long playlistAgeMillis = now - dateLastUpdated;
					// A maximum of zero or less turns off the age check.
					if (maxPlaylistAgeMillis > 0) {
						if (playlistAgeMillis < 0L || playlistAgeMillis > maxPlaylistAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					playlist = loader.parse(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The loader is built around the playlist to write, and storing it in the field lets
		// onDestroy see it, although onDestroy skips cancelling while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistSaved(final String filename) {
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sends the current status name, plus the filename and playlist id when they are not null, so
	 * receivers can tell which request failed.
	 */
	private void broadcastError(final String filename, final String playlistID) {
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistID != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    	}
    	broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void savePlaylistStatus(final String saveStatusKey, final PlaylistStatus playlistStatus) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(saveStatusKey, playlistStatus.name());
				// commit writes synchronously on the calling thread, so the status is stored
				// before the next step runs.
				edit.commit();
			}
		}
	}
}
