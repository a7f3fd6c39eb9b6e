/*
 * Loads, expands and saves a playlist one intent at a time on the IntentService worker thread, and
 * reports each outcome as a broadcast. onHandleIntent sends each action to handleLoad,
 * handleExpand or handleSave; loading and saving go through Playlist.PlaylistFile, expansion
 * through Playlist.PlaylistExpander, and a successful load or expansion replaces the static
 * currentPlaylist. Every phase is kept both in the status field and in a private SharedPreferences
 * entry, so the static queries such as isLoading can read it without a service instance.
 * Cancellation arrives through onStartCommand, which runs on the main thread before the intent is
 * queued, and sets flags that the worker checks after its current step.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305447_PlaylistManager extends IntentService {

   // Broadcasts sent by this service.
   public static final String BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305447.PlaylistManager.broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305447.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305447.PlaylistManager.broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305447.PlaylistManager.broadcast.ERROR";

   // Extras available in the above broadcasts.
   public static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
   public static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";

   // Intent actions handled by this IntentService.
   public static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305447.PlaylistManager.action.LOAD";
   public static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305447.PlaylistManager.action.EXPAND";
   public static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305447.PlaylistManager.action.SAVE";
   public static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305447.PlaylistManager.action.CANCEL";

   // Intent extras handled by this IntentService.
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   private static final String PREF_STATE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305447.PlaylistManager";
   private static final String PREF_PLAYLIST_STATUS = "STATUS";

   /**
    * Static, so it outlives any one service instance: it is the input for ACTION_EXPAND and
    * ACTION_SAVE, and only a successful load or expansion, or setCurrentPlaylist, replaces it.
    */
   private static Playlist currentPlaylist = null; // The current in-memory playlist.
   /**
    * Replaced by every load and save, so onDestroy and onStartCommand can only cancel the most
    * recent one.
    */
   private volatile Playlist.PlaylistFile playlistStorage = null; // Handles reading/writing playlists.
   private volatile Playlist.PlaylistExpander playlistExpander = null; // Handles expanding a playlist.
   /**
    * Mirrors the value persisted by setStatus; broadcastError and the not-loaded broadcast send
    * its name as EXTRA_STATUS.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Nothing in this class sets it back to false, so once a cancel arrives, every later load or
    * expand handled by this instance ends as cancelled.
    */
   private volatile boolean cancelled;

   public Audio305447_PlaylistManager () {
      super("Audio305447_PlaylistManager");
   }

   // Retrieve the playlist that was loaded.
   static Playlist getCurrentPlaylist () {
      // Null until a playlist has been loaded, expanded or seeded.
      return currentPlaylist;
   }
   
   /*
    * Call this method to seed the playlist manager with a playlist.
    */
    static void setCurrentPlaylist(Playlist p) {
	   currentPlaylist = p;
    }

   // Returns true while the playlist is in the process of being expanded.
   static boolean isExpanding (ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   // Returns true while the playlist is in the process of being loaded.
   static boolean isLoading (ContextWrapper context) {
      // EXPANDING also counts as loading here and as saving in isSaving, since an expansion can
      // end in a save.
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   // Returns true while the playlist is in the process of being saved.
   static boolean isSaving (ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   // Determine the current state of the playlist.
   private static PlaylistStatus getStatus (ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // Reads the persisted value, not the instance field, so callers without a service instance
      // see the same state, including one left over from an earlier run.
      SharedPreferences settings = context.getSharedPreferences(PREF_STATE, MODE_PRIVATE);
      if (settings != null) {
         // The stored string is always written by setStatus from name(), so valueOf maps it back
         // to the same constant; a missing key leaves UNKNOWN.
         if (settings.contains(PREF_PLAYLIST_STATUS))
            status = PlaylistStatus.valueOf(settings.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   @Override
   public void onCreate () {
      super.onCreate();
   }

   @Override
   public void onDestroy () {
      // While SAVING, the storage object is left alone so a write in progress is not marked
      // cancelled; a pending or running load is cancelled, and so is any expansion.
      if (status != PlaylistStatus.SAVING) {
         if (playlistStorage != null) {
            if (playlistStorage.isPending() || playlistStorage.isRunning())
               playlistStorage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
         }
      }
      if (playlistExpander != null) {
         if (playlistExpander.isPending() || playlistExpander.isRunning())
            playlistExpander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent (Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // The status is set before any work starts, so isLoading already reports true while
            // the load runs.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default maximum age is one day.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            handleLoad(filename, maxAge);
         }
         else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // All four ids must name real string-array resources; the default 0 names none, and
            // the getStringArray calls in handleExpand would then throw.
            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int playlistTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // A null or empty filename turns the save off.
            if (filename != null && !"".equals(filename))
               saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            handleExpand(filesId, titlesId, descriptionsId, playlistTrackTypesId, filename, saveAfterExpanding);
         }
         else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
            // ends in ERROR_SAVING.
            handleSave(currentPlaylist, filename);
         }
         else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
         }
      }
   }

   // Load the playlist from storage.
   private Playlist loadPlaylist (String filename, long maxAge) {
      Playlist playlist = null;
      playlistStorage = new Playlist.PlaylistFile();
      if (playlistStorage != null) {
         try {
            // The time is taken before loading, so the age is measured from when the request ran.
            // Example: with the default maxAge of 86,400,000 ms and a file modified two hours
            // earlier, age is 7,200,000, so the playlist is read and marked FRESH.
            long now = System.currentTimeMillis();
            playlistStorage.load(this, filename);
            // On cancellation no status is set here, so it stays LOADING; a reported error sets
            // ERROR_LOADING. Either way the method returns null.
            if (!playlistStorage.isCancelled()) {
               if (!playlistStorage.isFailed()) {
                  long age = now - playlistStorage.lastModified;
                  // A maxAge of zero or less turns the age check off. A negative age, meaning a
                  // modification time later than now, counts as STALE, and a stale file is never
                  // read, so the method returns null.
                  if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                     playlist = playlistStorage.read(this);
                     setStatus(PlaylistStatus.FRESH);
                  } else
                     setStatus(PlaylistStatus.STALE);
               } else
                  setStatus(PlaylistStatus.ERROR_LOADING);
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

   // Save the playlist to storage.
   private void savePlaylist (Playlist playlist, String filename) {
      // A null playlist or a null or empty filename skips the write and falls through to
      // ERROR_SAVING plus an error broadcast.
      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         playlistStorage = new Playlist.PlaylistFile(playlist);
         if (playlistStorage != null) {
            try {
               playlistStorage.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               Intent savedBroadcast = new Intent();
               savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
               savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
               savedBroadcast.putExtra(EXTRA_FILENAME, filename);
               sendBroadcast(savedBroadcast);
               // The return skips the error path below, which is reached only by bad input or an
               // IOException.
               return;
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   // Handle a request to load the playlist.
   private void handleLoad (String filename, long maxAge) {
      if (filename != null && !"".equals(filename)) {
         Playlist playlist = loadPlaylist(filename, maxAge);
         // The service-wide cancel flag is checked first; otherwise a cancelled storage or
         // expander object also ends the load as CANCELLED_LOADING with an error broadcast and no
         // loaded or not-loaded broadcast.
         if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
         } else if ((playlistStorage == null || !playlistStorage.isCancelled()) &&
            (playlistExpander == null || !playlistExpander.isCancelled())) {
            if (playlist != null) { // Successfully loaded playlist: broadcast that fact.
               if (playlist != null) {
                  Intent loadedBroadcast = new Intent();
                  loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                  loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // currentPlaylist is replaced before the broadcast goes out, so a receiver
                  // calling getCurrentPlaylist gets the new playlist.
                  currentPlaylist = playlist;
                  loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                  sendBroadcast(loadedBroadcast);
               }
            } else { // Unable to load playlist: broadcast that fact.
               Intent notLoadedBroadcast = new Intent();
               notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
               // This carries the status loadPlaylist left behind: STALE, NOT_FOUND or
               // ERROR_LOADING.
               notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
               notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
               sendBroadcast(notLoadedBroadcast);
            }
         } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
         }
      } else {
         // A null or empty filename never reaches loadPlaylist and is reported as ERROR_LOADING.
         setStatus(PlaylistStatus.ERROR_LOADING);
         broadcastError(filename, null);
      }
   }

   // Handle a request to expand the playlist.
   private void handleExpand (int filesId, int titlesId, int descriptionsId,
                              int playlistTrackTypesId, String saveToFile,
                              boolean saveAfterExpanding) {
      Playlist playlist = null;
      String playlistId = null;
      // A local copy is taken so that a setCurrentPlaylist call during expansion cannot change
      // which playlist is expanded.
      Playlist current = currentPlaylist;
      if (current != null) {
         playlistId = current.id;
         // A cancel that arrived before this point stops the expansion before any resources are
         // read.
         if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
         } else if (current != null) {
            Resources rez = getResources();
            if (rez != null) {
               playlistExpander = new Playlist.PlaylistExpander(current.id, current.baseUrl);
               if (playlistExpander != null) {
                  // The four arrays are read in full and passed to expand in this order; which
                  // resources they come from is set only by the intent extras.
                  String[] files = rez.getStringArray(filesId);
                  String[] titles = rez.getStringArray(titlesId);
                  String[] descriptions = rez.getStringArray(descriptionsId);
                  String[] playlistTrackTypes = rez.getStringArray(playlistTrackTypesId);
                  playlistExpander.title = current.title;
                  playlistExpander.description = current.description;
                  playlistExpander.folder = current.folder;
                  playlistExpander.trackType = current.trackType;
                  playlist = playlistExpander.expand(files, titles, descriptions, playlistTrackTypes).build();
               }
            }
         }
      } else {
         setStatus(PlaylistStatus.ERROR_EXPANDING);
         broadcastError(null, null);
         return;
      }
      // Expander cancellation takes priority over any result; if resources were unavailable,
      // playlist stays null and the last branch reports ERROR_EXPANDING.
      if (playlistExpander != null && playlistExpander.isCancelled()) {
         setStatus(PlaylistStatus.CANCELLED_EXPANDING);
         broadcastError(null, playlistId);
      } else if (playlist != null) {
         setStatus(PlaylistStatus.EXPANDED);
         if (playlist != null) {
            Intent expandedBroadcast = new Intent();
            expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers of PLAYLIST_EXPANDED see the expanded playlist
            // through getCurrentPlaylist.
            currentPlaylist = playlist;
            expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            sendBroadcast(expandedBroadcast);
         }
         // The save runs after the EXPANDED broadcast, so the status moves on to SAVING and then
         // SAVED or ERROR_SAVING; onHandleIntent allows this only with a non-empty filename.
         if (saveAfterExpanding) {
            savePlaylist(playlist, saveToFile);
         }
      } else {
         setStatus(PlaylistStatus.ERROR_EXPANDING);
         broadcastError(null, playlistId);
      }
   }

   // Handle a request to save the playlist.
   private void handleSave (Playlist playlist, String filename) {
      savePlaylist(playlist, filename);
   }

   /**
    * The field and the persisted copy are updated together, so the instance and the static queries
    * agree.
    */
   private void setStatus (PlaylistStatus newStatus) {
      status = newStatus;
      SharedPreferences settings = getSharedPreferences(PREF_STATE, MODE_PRIVATE);
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString(PREF_PLAYLIST_STATUS, newStatus.name());
            // commit writes synchronously, so a getStatus call made after setStatus returns sees
            // the new value.
            editor.commit();
         }
      }
   }

   // Broadcast an error condition so the UI can respond.
   private void broadcastError (String filename, String playlistId) {
      Intent errorBroadcast = new Intent();
      errorBroadcast.setAction(BROADCAST_ERROR);
      errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
      errorBroadcast.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         errorBroadcast.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      sendBroadcast(errorBroadcast);
   }

   /**
    * Runs on the main thread for every start, ahead of the worker queue, so a cancel takes effect
    * while a load or expansion is still running.
    */
   @Override
   public int onStartCommand (Intent intent, int flags, int startId) {
      // Handle the cancellation requests immediately.
      if (intent != null) {
         if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Only the objects in use at this moment are cancelled; a load or expansion that has
            // not started yet is stopped by the cancelled flag.
            if (playlistStorage != null)
               playlistStorage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            if (playlistExpander != null)
               playlistExpander.cancel();
            stopSelf();
         }
      }
      // The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
      // comes up.
      return super.onStartCommand(intent, flags, startId);
   }

}
