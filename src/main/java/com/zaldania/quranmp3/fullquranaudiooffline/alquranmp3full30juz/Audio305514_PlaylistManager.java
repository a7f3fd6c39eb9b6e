/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from string-array resources named in the intent, and SAVE
 * writes a playlist to a file. Each step records its progress both in a volatile field and in a
 * private preferences file, so the static helpers such as isLoading can read it from any
 * ContextWrapper. Results go out as broadcasts carrying the filename, playlist id or status name.
 * A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE then
 * read. A CANCEL intent is handled in onStartCommand on the calling thread, flagging running tasks
 * while an earlier intent is still inside onHandleIntent.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads and manages a playlist.
 * Static methods can be used to inspect the state of the manager while it's working.
 * Runs in a background thread. Should be started using startService method with a Intent for ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE,
 * depending on the desired behavior. Loaded and expanded playlists are broadcast using a Intent (see Intent constants).
 */
public class Audio305514_PlaylistManager extends IntentService {
  /**
   * Holds the last value passed to setStatus; volatile because onDestroy reads it on the main
   * thread while onHandleIntent writes it on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives any one service instance; a successful LOAD or EXPAND sets it, and
   * EXPAND or SAVE with no playlist stored here ends in ERROR_EXPANDING or ERROR_SAVING.
   */
  private static Playlist currentPlaylist;
  /**
   * The latest load or save task, kept in a field so onDestroy and a CANCEL intent can mark it
   * cancelled from the main thread while it runs.
   */
  private volatile Playlist.PlaylistFile playlistFileTask;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set only by a CANCEL intent and never reset in this class, so it stays set for the rest of
   * this service instance's life.
   */
  private volatile boolean cancelled;

  /*
  Extra data of the start intents and the broadcast intents
   */
  public static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
  public static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
  public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
  public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * The four _RES_ID extras name string-array resources; EXPAND reads each with getIntExtra,
   * defaulting to 0.
   */
  public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
  public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
  public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /*
  Startservice actions
   */
  private static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305514.PlaylistManager.action.LOAD";
  private static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305514.PlaylistManager.action.EXPAND";
  private static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305514.PlaylistManager.action.SAVE";
  /**
   * CANCEL is acted on in onStartCommand, not in onHandleIntent.
   */
  private static final String PLAYLIST_MANAGER_ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305514.PlaylistManager.action.CANCEL";

  /*
  Broadcast Intents
   */
  public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305514.PlaylistManager.broadcast.PLAYLIST_LOADED";
  /**
   * Carries the status name, so a receiver can tell STALE from NOT_FOUND or ERROR_LOADING.
   */
  public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305514.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305514.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * Always carries the status name, plus the filename or playlist id when the caller has one.
   */
  public static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305514.PlaylistManager.broadcast.ERROR";

  /*
  Name of the preferences file that holds the status
   */
  private static final String PLAYLIST_MANAGER_PREFERENCES = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305514.PlaylistManager";

  /**
   * Returns the current Playlist.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Sets the current Playlist.
   *
   * @param playlist The current Playlist.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  public Audio305514_PlaylistManager() {
    super("Audio305514_PlaylistManager");
  }

  /**
   * Updates the field first, then persists the name under the key STATUS with a synchronous
   * commit, so a readStatus call right after sees it; a null preferences object or editor leaves
   * only the field updated.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
    if (sharedPreferences == null) {
      return;
    }
    SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
    if (sharedPreferencesEditor == null) {
      return;
    }
    sharedPreferencesEditor.putString("STATUS", status.name());
    sharedPreferencesEditor.commit();
  }
  
  /**
   * Gives UNKNOWN when the key is absent; a stored name matching no PlaylistStatus constant makes
   * valueOf throw IllegalArgumentException.
   */
  private static PlaylistStatus readStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences sharedPreferences = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
      status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    /*
    Cancel tasks that are still running, except a file task while saving.
     */
    if (status != PlaylistStatus.SAVING && playlistFileTask != null) {
      if (playlistFileTask.isPending() || playlistFileTask.isRunning()) {
        // The file task is cancelled by writing its state field directly, whereas the expander is
        // told through cancel().
        playlistFileTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
    }
    if (playlistExpander != null) {
      if (playlistExpander.isPending() || playlistExpander.isRunning()) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    /*
     * A cancel request cancels each running task and stops the service.
     */
    if (intent != null) {
      final String action = intent.getAction();
      // Runs on the main thread as soon as the intent arrives, ahead of the worker queue, so it
      // can reach a task that onHandleIntent is running; super.onStartCommand still queues the
      // CANCEL intent, which onHandleIntent then ignores.
      if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistFileTask != null) {
          playlistFileTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Handles one intent at a time on a single worker thread, so LOAD, EXPAND and SAVE never overlap
   * within one service instance.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
        // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms; a value of 0 or less turns the age
        // check off in loadPlaylist.
        final long maxAgeMillisecs = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // one day

        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs); /* null when not loaded */
          // Cancellation is checked before the result, so a playlist that did load is dropped if a
          // CANCEL came in meanwhile; && binds tighter than ||, so each null check guards only its
          // own task.
          if (cancelled || playlistFileTask != null && playlistFileTask.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else {
            if (playlist != null) {
              if (playlist != null) {
                Intent bi = new Intent();
                bi.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast is sent, so a receiver calling getCurrentPlaylist
                // gets the new playlist.
                Audio305514_PlaylistManager.currentPlaylist = playlist;
                bi.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                sendBroadcast(bi);
              }
            }
            else {
              // The status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
              // or FRESH when createPlaylist returned null.
              Intent bi = new Intent();
              bi.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
              bi.addCategory(Intent.CATEGORY_DEFAULT);
              bi.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
              bi.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
              sendBroadcast(bi);
            }
          }
        }
        else {
          // A null or empty filename is reported as ERROR_LOADING without touching any file.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        boolean saveAfterExpanding = false; /* set when a filename is not empty and saving after expanding is requested */
        Playlist playlist, expandedPlaylist = null;

        // EXPAND works only on the playlist left by an earlier LOAD or EXPAND; it reads no file
        // itself.
        playlist = currentPlaylist;
        if (playlist != null) {
          final String playlistIdentifier = playlist.id;
          // A missing extra gives resource id 0, for which getStringArray throws
          // Resources.NotFoundException.
          final int filesArrayId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
          final int titlesArrayId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
          final int descriptionsArrayId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesArrayId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
          // A null or empty filename turns the save off.
          if (filename != null && !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false)) {
            saveAfterExpanding = true;
          }

          // Checked once before expanding; a CANCEL that arrives during expand is caught
          // afterwards through the expander's own isCancelled.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null) {
            final Resources r = getResources();
            if (r != null) {
              // Assigned to the field before expand runs so onDestroy and CANCEL can reach it
              // meanwhile.
              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (playlistExpander != null) {
                String[] itemFiles = r.getStringArray(filesArrayId);
                String[] itemTitles = r.getStringArray(titlesArrayId);
                String[] itemDescriptions = r.getStringArray(descriptionsArrayId);
                String[] itemTypes = r.getStringArray(trackTypesArrayId);
                // Copies the source playlist's metadata onto the expander, whose id comes from the
                // constructor, while the items come from the four arrays passed to expand.
                playlistExpander.description = playlist.description;
                playlistExpander.title = playlist.title;
                playlistExpander.folder = playlist.folder;
                playlistExpander.trackType = playlist.trackType;
                expandedPlaylist = playlistExpander.expand(itemFiles, itemTitles, itemDescriptions, itemTypes).build();
              }
            }
          }

          // Cancellation wins over a result: the expanded playlist is discarded and
          // currentPlaylist keeps the unexpanded one.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistIdentifier);
          }
          else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            if (expandedPlaylist != null) {
              Intent bi = new Intent();
              bi.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
              bi.addCategory(Intent.CATEGORY_DEFAULT);
              Audio305514_PlaylistManager.currentPlaylist = expandedPlaylist;
              bi.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              sendBroadcast(bi);
            }

            // Saving follows the EXPANDED broadcast on the same thread, so the status goes
            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistIdentifier);
          }
        }
        else {
          // No playlist has been loaded, so there is no id to report.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // A null current playlist or a null or empty filename makes savePlaylist report
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
      }
      else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
      }
    }
  }

  /**
   * Reports whatever status the caller set, so setStatus must run before this; a null filename or
   * id is left out of the intent rather than put as a null extra.
   */
  private void broadcastError(String filename, String playlistIdentifier) {
    Intent bi = new Intent();
    bi.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
    bi.addCategory(Intent.CATEGORY_DEFAULT);
    bi.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
    if (filename != null) {
      bi.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
    }
    if (playlistIdentifier != null) {
      bi.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistIdentifier);
    }
    sendBroadcast(bi);
  }

  /**
   * Used by SAVE and by EXPAND with save-after-expanding; it sets SAVING itself and keeps the task
   * in playlistFileTask, which onDestroy leaves running while the status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      playlistFileTask = new Playlist.PlaylistFile(playlist);
      if (playlistFileTask != null) {
        try {
          playlistFileTask.save(this, filename);
          setStatus(PlaylistStatus.SAVED);

          Intent bi = new Intent();
          bi.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
          bi.addCategory(Intent.CATEGORY_DEFAULT);
          bi.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
          sendBroadcast(bi);
        }
        catch (IOException ioe) {
          // Any write failure is reported as ERROR_SAVING with the filename.
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Reads the persisted status rather than the field, so it needs no service instance and reflects
   * the last write even after the service has stopped; EXPANDING also counts as loading.
   */
  static boolean isLoading(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper cw) {
    return readStatus(cw) == PlaylistStatus.EXPANDING;
  }

  /**
   * True for SAVING and also for EXPANDING.
   */
  static boolean isSaving(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns null unless the file loaded and is fresh. Sets FRESH, STALE, NOT_FOUND or
   * ERROR_LOADING. A cancelled task leaves the status at LOADING; a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;

    // Kept in the field before load starts so a CANCEL or onDestroy can mark it while load runs.
    playlistFileTask = new Playlist.PlaylistFile();
    if (playlistFileTask != null) {
      try {
        // The time is taken before loading, so the load's own duration does not add to the
        // playlist's age.
        long timeNowMillisecs = System.currentTimeMillis();
        playlistFileTask.load(this, filename);
        if (playlistFileTask.isCancelled() || playlistFileTask.isFailed()) { /* no playlist when the task did not load successfully */
          playlist = null;
          if (playlistFileTask.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
        else {
          /*
          Check max age of playlist.
           */
          long playlistAgeMillisecs = timeNowMillisecs - playlistFileTask.lastModified;
          // With maxAge 86,400,000 and a file changed 90,000,000 ms ago, the age exceeds the limit
          // and the status is STALE; a negative age, from a lastModified later than now, is STALE
          // too.
          if (maxAgeMillisecs > 0L && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
            playlist = null;
            setStatus(PlaylistStatus.STALE);
          }
          else {
            playlist = playlistFileTask.read(this); /* can be null when not loaded successfully */
            // FRESH is set even when read returns null, and the LOAD branch then sends
            // PLAYLIST_NOT_LOADED with status FRESH.
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException fnfe) {
        // FileNotFoundException is a subclass of IOException, so this catch must stay ahead of the
        // general one.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }
}
