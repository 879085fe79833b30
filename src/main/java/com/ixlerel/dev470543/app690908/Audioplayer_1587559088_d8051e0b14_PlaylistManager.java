/*
 * An IntentService that loads, saves and expands playlists one intent at a time on its worker
 * thread and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a field and in SharedPreferences, so the static isLoading, isSaving and isExpanding
 * checks work from any component, even when the service is not running. The playlist in use is
 * held in the static currentPlaylist: a load or setPlaylist must set it before a save or an
 * expand, because both act on it. A cancel intent is handled on the main thread in onStartCommand,
 * which marks the volatile loader, expander and cancelled flag; the worker checks these after a
 * load or an expansion finishes.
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

public class Audioplayer_1587559088_d8051e0b14_PlaylistManager extends IntentService {
   /**
    * SharedPreferences file that holds the last status, stored under the key "STATUS" as the enum
    * constant's name.
    */
   private static final String PREFS_NAME = "com.ixlerel.dev470543.app690908.Audioplayer_1587559088_d8051e0b14.PlaylistManager";
   /**
    * Actions and broadcasts share this prefix, and getActionPrefix exposes it so receivers can
    * build matching filters.
    */
   private static final String PREFIX = "com.ixlerel.dev470543.app690908.Audioplayer_1587559088_d8051e0b14.PlaylistManager.";
   private static final String ACTION_LOAD = PREFIX + "action.LOAD";
   private static final String ACTION_SAVE = PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
   private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
   private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
   // Extras use a shorter prefix than actions and broadcasts
   private static final String EXTRA_PREFIX = "com.ixlerel.dev470543.app690908.PlaylistManager.";
   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
   private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

   /**
    * Static, so it outlives any one service instance and is shared with callers of getPlaylist and
    * setPlaylist. Loads and expansions write it on the worker thread, and saves and expansions
    * read it.
    */
   private static Playlist currentPlaylist;
   private LocalBroadcastManager broadcastManager;
   /**
    * The volatile fields are written on the worker thread and read on the main thread by
    * onStartCommand and onDestroy, so each thread sees the other's latest value.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set to true only by a cancel intent. It is checked before an expansion and after a load.
    */
   private volatile boolean cancelled;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audioplayer_1587559088_d8051e0b14_PlaylistManager() {
      super("Audioplayer_1587559088_d8051e0b14_PlaylistManager");
   }

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist; an intent sent without this
    * extra gets one day instead.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587559088_d8051e0b14_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, fileName);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   static void setPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Reads the stored status rather than the field, so the answer is the last status written,
    * whether or not the service is alive.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      return getStoredStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static Playlist getPlaylist() {
      return currentPlaylist;
   }

   /**
    * EXPANDING counts as loading here and as saving in isSaving, because an expansion may end in a
    * save.
    */
   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus storedStatus = getStoredStatus(wrapper);
      return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus storedStatus = getStoredStatus(wrapper);
      return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
   }

   public static String getActionPrefix() {
      return PREFIX;
   }

   /**
    * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
    * if the stored string is not a constant name.
    */
   private static PlaylistStatus getStoredStatus(ContextWrapper wrapper) {
      PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         storedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return storedStatus;
   }

   // Loads the playlist file; returns null if it is missing, stale, cancelled or unreadable
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      // Kept in a field, so a cancel arriving mid-read can mark this loader as CANCELLED.
      this.loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if(this.loader != null) {
         PlaylistStatus errorStatus;
         try {
            // Taken before the file is opened, so age is measured from when the request started,
            // not from after the read.
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.open(this, fileName);
            // If the loader reports cancellation or an error without throwing, this returns null;
            // an error is ERROR_LOADING, a cancel leaves the status as the caller set it.
            if(this.loader.hasError()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if(!this.loader.isCancelled() && !this.loader.hasError()) {
               // Example: with maxAgeMillis 86400000 (one day) and a file modified 25 hours
               // earlier, age is 90000000, which is above the limit, so the result is STALE and
               // null. A negative age, from a timestamp in the future, is also STALE. With
               // maxAgeMillis 0, the check is skipped.
               long age = currentTimeMillis - this.loader.lastModified;
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               // The status becomes FRESH and AudioService is told only after parse returns. A
               // parse that throws IOException lands in the catch below instead.
               playlist = this.loader.parse(this);
               this.setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
            }

            return playlist;
         } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(errorStatus);
      }

      return playlist;
   }

   /**
    * The field feeds the EXTRA_STATUS of the broadcasts; the stored copy feeds the static status
    * checks.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.storeStatus("STATUS", newStatus);
   }

   private void broadcastSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   private void storeStatus(String key, PlaylistStatus value) {
      SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously, so the stored status is already visible to isLoading
            // and the other checks when setStatus returns.
            editor.commit();
         }
      }
   }

   /**
    * The status extra is taken from the current field, so callers must call setStatus before
    * sending this broadcast.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, this.status.name());
      if(fileName != null) {
         intent.putExtra(EXTRA_FILENAME, fileName);
      }

      if(playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * A null playlist, or a null or empty file name, skips writing and goes straight to
    * ERROR_SAVING plus an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         // Replaces any load loader in the field, so a cancel now targets the writer. onDestroy,
         // however, leaves it alone while the status is SAVING.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.write(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(fileName);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A write in progress (status SAVING) is not cancelled; an open or active load is marked
      // CANCELLED.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isActive() || this.loader.isPersisting())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isDone() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if(ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the intent has no max-age extra.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if(fileName != null && !"".equals(fileName)) {
               Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // Cancellation wins over the result: even a successfully parsed playlist is
               // reported as CANCELLED_LOADING, and currentPlaylist is left unchanged.
               if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
                  return;
               }

               // The status that loadPlaylist set, such as NOT_FOUND, STALE or ERROR_LOADING,
               // tells receivers why nothing was loaded.
               if(playlist == null) {
                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                  notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                  this.broadcastManager.sendBroadcast(notLoadedIntent);
                  return;
               }

               Intent loadedIntent = new Intent();
               loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
               loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Set before the broadcast, so a receiver that calls getPlaylist sees the new
               // playlist.
               currentPlaylist = playlist;
               loadedIntent.putExtra(EXTRA_FILENAME, fileName);
               loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               this.broadcastManager.sendBroadcast(loadedIntent);
            } else {
               // A load intent with no file name or an empty one is an error, not a not-loaded
               // broadcast.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         } else if(ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         } else if(ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
         } else if(ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist original = currentPlaylist;
            Playlist expanded;
            if(original != null) {
               String playlistId = original.id;
               boolean saveAfterExpanding = false;
               // Each resource id defaults to 0, and Resources.getStringArray throws
               // Resources.NotFoundException for an id with no array, so all four extras must be
               // supplied.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String fileName = intent.getStringExtra(EXTRA_FILENAME);
               // Saving needs both the flag and a file name other than ""; a null name passes this
               // test, but savePlaylist then reports ERROR_SAVING.
               if(!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                  saveAfterExpanding = true;
               }

               // A cancel that arrived before this intent ran stops the expansion before any
               // resources are read.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, original.id);
                  expanded = null;
                  return;
               } else if(original != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     this.expander = new Playlist.PlaylistExpander(original.id, original.title);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander currentExpander = this.expander;
                        // The expander starts from the original's four arrays. expand then
                        // receives the resource arrays, and build produces the new playlist.
                        currentExpander.files = original.files;
                        currentExpander.descriptions = original.descriptions;
                        currentExpander.titles = original.titles;
                        currentExpander.trackTypes = original.trackTypes;
                        expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }

               // A cancel that arrived during expansion discards the result, even when build
               // returned a playlist.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the expanded playlist. The shared playlist is switched
                  // to it just below.
                  AudioService.onPlaylistExpanded(expanded);
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Switched before the broadcast, so receivers reading getPlaylist get the
                  // expanded playlist.
                  currentPlaylist = expanded;
                  expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                  this.broadcastManager.sendBroadcast(expandedIntent);

                  // Runs after the expanded broadcast. The save moves the status from EXPANDED
                  // through SAVING to SAVED or ERROR_SAVING and sends its own broadcast.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, fileName);
                  }
                  return;
               }

               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, playlistId);
               return;
            }

            // Reached when there is no current playlist to expand, so there is no id to report.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread, so a cancel takes effect while the worker is still busy with an
      // earlier intent. The cancel intent is still queued through super, and onHandleIntent then
      // does nothing with it.
      if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         // Asks the service to stop, which runs onDestroy and cancels any active loader or
         // expander.
         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
