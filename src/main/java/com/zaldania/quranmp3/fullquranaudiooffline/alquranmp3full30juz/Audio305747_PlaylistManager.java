package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread and reports the
 * outcome through broadcasts and a status kept in shared preferences.
 */
public class Audio305747_PlaylistManager extends IntentService {
  /**
   * Loads a playlist from disk asynchronously.
   */
  public static final String ACTION_LOAD =
      "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305747.PlaylistManager.action.LOAD";
  
  /**
   * Expands the current playlist asynchronously.
   */
  public static final String ACTION_EXPAND =
      "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305747.PlaylistManager.action.EXPAND";
  
  /**
   * Saves the current playlist asynchronously.
   */
  public static final String ACTION_SAVE =
      "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305747.PlaylistManager.action.SAVE";
  
  /**
   * Cancels the operation in progress.
   */
  public static final String ACTION_CANCEL =
      "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305747.PlaylistManager.action.CANCEL";
  
  /**
   * Status is stored in shared preferences under this name so that getStatus can read it from any
   * component without a reference to the running service.
   */
  private static final String PREFS_NAME =
      "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305747.PlaylistManager";
  private static final String PREF_KEY_STATUS = "STATUS";
  
  /**
   * Broadcast sent when a playlist has been successfully loaded.
   */
  public static final String BROADCAST_PLAYLIST_LOADED =
      "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305747.PlaylistManager.broadcast.PLAYLIST_LOADED";
  
  /**
   * Broadcast sent when a playlist has NOT been successfully loaded. After this
   * broadcast is sent, clients can look at the status of this playlist manager
   * (by checking the shared preferences) to find out further details about what
   * happened (e.g. STALE if the file is older than the maximum age, or
   * NOT_FOUND if the file does not exist).
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  
  /**
   * Broadcast sent when an error occurs. When this broadcast is sent, clients
   * can look at the status of this playlist manager (by checking the shared
   * preferences) to find out further details about what happened.
   */
  public static final String BROADCAST_ERROR =
      "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305747.PlaylistManager.broadcast.ERROR";
  
  /**
   * Broadcast sent when a playlist has been successfully expanded.
   */
  public static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305747.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  
  /**
   * Broadcast sent when a playlist has been saved successfully.
   */
  public static final String BROADCAST_PLAYLIST_SAVED =
      "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305747.PlaylistManager.broadcast.PLAYLIST_SAVED";
  
  /**
   * Contains the name of the playlist file.
   */
  public static final String EXTRA_FILENAME =
      "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
  
  /**
   * Maximum age in milliseconds before the playlist is considered stale.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS =
      "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Contains a resource ID for the array of files that should be used for a
   * playlist being expanded.
   */
  public static final String EXTRA_FILES_RES_ID =
      "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";

  /**
   * Contains a resource ID of the array of titles that should be used for
   * tracks being expanded.
   */
  public static final String EXTRA_TITLES_RES_ID =
      "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";

  /**
   * Contains a resource ID of the array of descriptions that should be used for
   * tracks being expanded.
   */
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  /**
   * Contains a resource ID of the array of track types that should be used for
   * tracks being expanded.
   */
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  /**
   * Contains the {@link PlaylistStatus#name()} when an operation did not
   * succeed.
   */
  public static final String EXTRA_STATUS =
      "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";

  /**
   * boolean identifying whether the playlist should be saved after expanding.
   * If this value is true, then EXTRA_FILENAME must be included as well.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  /**
   * The playlist ID of the playlist that was being expanded.
   */
  public static final String EXTRA_PLAYLIST_ID =
      "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
  
  /**
   * Static so the playlist outlives a single request and service instance. It is replaced only
   * after a successful load or expand.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Returns the playlist that is being tracked by the playlist manager. If no
   * playlist has been provided to the manager, returns a null reference.
   * @return The current playlist, or null reference if no playlist has been
   * provided to the manager.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread, and both touch these fields.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  
  /**
   * Mirrors the stored status. broadcastError reads this field, so setStatus must run before
   * broadcastError.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Only set to true, never reset, so it stays true for the rest of this service instance.
   */
  private volatile boolean cancelled;
  
  public Audio305747_PlaylistManager() {
    super("Audio305747_PlaylistManager");
  }
  
  /**
   * Returns null when nothing was loaded. It sets STALE, FRESH, NOT_FOUND or ERROR_LOADING, the
   * last also on failure. On cancellation it returns without touching status, so the caller must
   * check cancellation itself.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null) {
      try {
        // Obtain the current time
        long now = System.currentTimeMillis();
        // Load the playlist
        playlistFile.load(this, filename);
        if (playlistFile.isCancelled()) {
          // playlistFile task was cancelled; just return
          return null;
        }
        if (playlistFile.isFailed()) {
          // Error loading file
          setStatus(PlaylistStatus.ERROR_LOADING);
          return null;
        }
        // Calculate difference between now and when the file was saved
        long difference = now - playlistFile.lastModified;
        // A maxAgeMillis of zero or less disables the age check. With the one-day default of
        // 86400000, a file saved 90000000 ms ago is STALE. A timestamp later than now is also
        // STALE.
        if ((maxAgeMillis > 0) && ((difference < 0) || (difference > maxAgeMillis))) {
          // Playlist file is too old or created in the future
          setStatus(PlaylistStatus.STALE);
        } else {
          // Recreate playlist in memory
          playlist = playlistFile.read(this);
          setStatus(PlaylistStatus.FRESH);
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
  
  static void setCurrentPlaylist(Playlist playlist) {
    Audio305747_PlaylistManager.currentPlaylist = playlist;
  }
  
  /**
   * Null playlist, null filename and empty filename all end as ERROR_SAVING plus an error
   * broadcast. Status is set first because the broadcast carries it.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null) {
      // Nothing to save; report that the file could not be saved
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    if ((filename == null) || ("".equals(filename))) {
      // No file name to save to; report that the file could not be saved
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Create playlist file header from playlist
    playlistFile = new Playlist.PlaylistFile(playlist);
    if (playlistFile == null) {
      return;
    }
    try {
      playlistFile.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      // Broadcast to all interested or concerned parties
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, filename);
      sendBroadcast(broadcast);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  /**
   * commit() writes synchronously, so a receiver that reads the preferences when the broadcast
   * that follows arrives sees this status.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,
        MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(PREF_KEY_STATUS, status.name());
        edit.commit();
      }
    }
  }
  /**
   * Carries the current status. Filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String id) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (id != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
    }
    sendBroadcast(broadcast);
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  /**
   * EXPANDING counts as loading here, and also as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.LOADING) ||
        (status == PlaylistStatus.EXPANDING));
  }
  
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.SAVING) ||
        (status == PlaylistStatus.EXPANDING));
  }
  
  /**
   * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException for a stored
   * name that is not a constant, so renaming PlaylistStatus constants breaks values already saved.
   */
  private static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
        MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREF_KEY_STATUS)) {
        status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
            PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
  }
  
  @Override
  public void onDestroy() {
    // A running load is marked cancelled, but a file in the middle of saving is left to finish.
    if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
        && (playlistFile.isPending() || playlistFile.isRunning())) {
      playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    }
    if ((playlistExpander != null)
        && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * This method is invoked on the worker thread with a request to process. Only
   * one Intent is processed at a time, but the processing happens on a worker
   * thread that runs independently from other application logic. So, if this
   * code takes a long time, it will hold up other requests to the same
   * IntentService, but it will not hold up anything else. When all requests
   * have been handled, the IntentService stops itself, so you should not call
   * {@link #stopSelf}.
   * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        // Load a saved playlist
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis =
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
        if ((filename != null) && !("".equals(filename))) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Checked after loading, so a cancel that arrived during the load overrides the status
          // that loadPlaylist set.
          if (cancelled
                  || ((playlistFile != null) && playlistFile.isCancelled())
                  || ((playlistExpander != null) && playlistExpander
                  .isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist == null) {
              // The playlist was not loaded; loadPlaylist has already set
              // the status
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra(EXTRA_STATUS, status.name());
              broadcast.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcast);
            } else {
              if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist see the new one.
                setCurrentPlaylist(playlist);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
              }
            }
          }
        } else {
          // Filename not supplied
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = getCurrentPlaylist();
        if (playlist != null) {
          // The id is kept before playlist may be set to null, so error broadcasts can still name
          // it.
          String id = playlist.id;
          // All four array IDs are required. A missing extra becomes 0, and getStringArray rejects
          // that with Resources.NotFoundException.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null or empty filename leaves shouldSave false.
          boolean shouldSave = ((filename != null) && (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else {
            if (playlist != null) {
              Resources res = getResources();
              if (res != null) {
                playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                        playlist.baseUrl);
                if (playlistExpander != null) {
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descs = res.getStringArray(descResId);
                  String[] types = res.getStringArray(typesResId);
                  // Defaults for the expanded tracks come from the current
                  // playlist
                  playlistExpander.title = playlist.title;
                  playlistExpander.description = playlist.description;
                  playlistExpander.folder = playlist.folder;
                  playlistExpander.trackType = playlist.trackType;
                  playlist =
                          playlistExpander.expand(files, titles, descs, types).build();
                } else {
                  playlist = null;
                }
              } else {
                playlist = null;
              }
            }
          }
          // Expander cancellation is checked before success, so a cancel during expansion wins
          // even if a playlist was built.
          if ((playlistExpander != null) && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              sendBroadcast(broadcast);
            }
            // Saving happens after the EXPANDED broadcast. Status then moves to SAVING, and then
            // to SAVED or ERROR_SAVING.
            if (shouldSave) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist may at once overwrite this with ERROR_SAVING if there is no current
        // playlist or filename.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(),
                intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  /**
   * This runs on the main thread before the intent is queued, so CANCEL takes effect while the
   * worker is still busy with an earlier request.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (playlistFile != null) {
          // Do what we can to cancel any operations currently in progress
          playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          // Do what we can to cancel any operations currently in progress
          playlistExpander.cancel();
        }
        // Stopping leads to onDestroy, which again cancels any pending or running load or expand.
        stopSelf();
      }
    }
    // Still called, so the CANCEL intent is queued and later reaches onHandleIntent, which does
    // nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
