/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread, choosing
 * the step by the intent action in onHandleIntent. A load reads a file through a PlaylistFile and
 * keeps it only when it is fresh enough. An expand builds a new playlist from four string-array
 * resources plus fields of the current playlist, and may then save it. A save writes whatever
 * playlist is current. Every step records its status through setStatus, so the static isLoading,
 * isSaving and isExpanding checks can read it from any component. ACTION_CANCEL is caught in
 * onStartCommand on the main thread and sets flags that the worker checks between steps.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread and reports the results
 * through broadcasts. The current status is kept in the shared preferences.
 */
public class Audio305553_PlaylistManager extends IntentService {
  
  /**
   * Shared by the whole process. Only a successful load or expand here replaces it; setCurrentPlaylist can
   * also replace it. Expand and save both read it.
   */
  static Playlist getCurrentPlaylist() { return currentPlaylist; }
  /**
   * Lets a caller provide the playlist for a later expand or save without a load; no status is
   * written.
   */
  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

  /**
   * Reads the stored status rather than the instance field, so it answers from any context, even
   * when no service instance exists.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading here and also as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ( (status == PlaylistStatus.LOADING) ||
             (status == PlaylistStatus.EXPANDING) );
  }
  
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ( (status == PlaylistStatus.SAVING) ||
             (status == PlaylistStatus.EXPANDING) );
  }
  
  /**
   * Starts null, so an expand or save reports an error until a load, an expand or
   * setCurrentPlaylist supplies a playlist.
   */
  static private Playlist currentPlaylist;
  
  /**
   * Returns UNKNOWN when nothing has been stored yet; the default given to getString is not
   * reached because contains is checked first.
   */
  private static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                                                           Activity.MODE_PRIVATE);
    if ( (prefs != null) && prefs.contains(STATUS_PREF_NAME) ) {
      status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
    
  /**
   * Returns the playlist only when the file loaded and was fresh, with status FRESH; otherwise it
   * returns null with STALE, NOT_FOUND or ERROR_LOADING, or with LOADING left in place when the
   * load was cancelled. The loader is kept in playlistFile so that a cancel or onDestroy can reach
   * it while it runs.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeInMillis) {
    Playlist playlist = null;
    
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null) {
      try {
        // The time is taken before the load, so the load's own duration does not add to the
        // measured age.
        final long now = System.currentTimeMillis();
        playlistFile.load(Audio305553_PlaylistManager.this, fileName);
        if ( ! playlistFile.isCancelled() &&
             ! playlistFile.isFailed() ) {
          final long age = now - playlistFile.lastModified;
          // A max age of zero or less turns the check off. Example: with the one-day default of
          // 86,400,000 and a file 90,000,000 older than now, age exceeds the limit, so the status
          // is STALE and null is returned; a negative age also counts as stale.
          if ( (maxAgeInMillis <= 0) ||
              ( (age >= 0) && (age <= maxAgeInMillis) ) ) {
            // Convert the playlistFile to a playlist.
            playlist = playlistFile.read(Audio305553_PlaylistManager.this);
            setStatus(PlaylistStatus.FRESH);
          } else {
           setStatus(PlaylistStatus.STALE);
          }
        } else if (playlistFile.isFailed()) {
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
  
  /**
   * Needs a non-null playlist and a non-empty file name; without them it goes straight to
   * ERROR_SAVING and an error broadcast. A successful save broadcasts PLAYLIST_SAVED with the file
   * name.
   */
  private void savePlaylist(Playlist playlist, String playlistFileName) {
    if ( (playlist != null) &&
        ( (playlistFileName != null) &&
          ! "".equals(playlistFileName) ) ) {
      // While the status is SAVING, onDestroy leaves the running file operation alone.
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistFile(playlist);
      if (playlistFile == null) {
        return;
      }
      try {
        playlistFile.save(Audio305553_PlaylistManager.this, playlistFileName);
        setStatus(PlaylistStatus.SAVED);
        // Broadcast an intent which reports that the playlist has been saved.
        Intent returnIntent = new Intent();
        returnIntent.setAction(Audio305553_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra(Audio305553_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        sendBroadcast(returnIntent);
        // Returning here keeps the success path from falling through to the error status below.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached when the input was missing or the save threw an IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(playlistFileName, null);
  }
  
  /**
   * The field feeds this instance's broadcasts and the onDestroy check; the preference copy feeds
   * the static readers. commit writes synchronously, so the new status can be read as soon as this
   * returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 
                                                   Activity.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATUS_PREF_NAME, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Carries the current status so receivers can tell which failure happened. The file name and
   * playlist id are added only when they are non-null.
   */
  private void broadcastError(String playlistFileName, String playlistCode) {
    Intent returnIntent = new Intent();
    returnIntent.setAction(BROADCAST_ERROR);
    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Each caller sets an error or cancel status just before calling, and that status is the one
    // sent.
    returnIntent.putExtra(EXTRA_STATUS, status.name());
    if (playlistFileName != null) {
      returnIntent.putExtra(EXTRA_FILENAME, playlistFileName);
    }
    if (playlistCode != null) {
      returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlistCode);
    }
    sendBroadcast(returnIntent);
  }
  

  /**
   * CANCEL takes effect in onStartCommand, so it can reach a request already running; LOAD, EXPAND
   * and SAVE are queued and handled in arrival order.
   */
  public static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305553.PlaylistManager.action.CANCEL";
  public static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305553.PlaylistManager.action.EXPAND";
  public static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305553.PlaylistManager.action.LOAD";
  public static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305553.PlaylistManager.action.SAVE";
  
  /**
   * Sent out when a playlist has been successfully saved.
   */
  public static final String BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305553.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * Carries EXTRA_STATUS and EXTRA_FILENAME, so receivers can tell STALE from NOT_FOUND or
   * ERROR_LOADING.
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  /**
   * Carries only EXTRA_FILENAME; the playlist itself is read through getCurrentPlaylist.
   */
  public static final String BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305553.PlaylistManager.broadcast.PLAYLIST_LOADED";
  /**
   * Sent out when a playlist has been successfully expanded.
   */
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305553.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  
  /**
   * Carries EXTRA_STATUS, plus the file name or playlist id when these are known.
   */
  public static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305553.PlaylistManager.broadcast.ERROR";
  
  public static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
  
  /**
   * A long; when absent, one day is used, and zero or less turns the age check off.
   */
  public static final String EXTRA_MAX_AGE_IN_MILLISECONDS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  /**
   * Each resource-id extra is an int naming a string-array resource, read with a default of 0.
   */
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
  /**
   * A boolean, honoured only when EXTRA_FILENAME is non-empty.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  private static final String PREFS_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305553.PlaylistManager";
  private static final String STATUS_PREF_NAME = "STATUS";
  
  /**
   * Volatile because the worker thread sets them while onStartCommand and onDestroy read them on
   * the main thread.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * Set by ACTION_CANCEL; a load checks it after reading the file, and an expand checks it only
   * before it starts.
   */
  volatile private boolean cancelled;
  volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio305553_PlaylistManager() {
    super("Audio305553_PlaylistManager");
  }

  @Override
  public void onCreate() {
    
    super.onCreate();
  }

  /**
   * Each call handles one queued intent on the worker thread; an intent with another action,
   * CANCEL included, does nothing here.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      Resources resources;
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the file name is checked, so isLoading is already true for the
        // whole request.
        setStatus(PlaylistStatus.LOADING);
        final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day.
        final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECONDS,
                                                        DateUtils.DAY_IN_MILLIS);
        if ( (playlistFileName != null) &&
            ! "".equals(playlistFileName) ) {
          Playlist playlist = loadPlaylist(playlistFileName, maxAgeInMillis);
          // A cancel that arrives during the load wins over whatever loadPlaylist found, and the
          // result becomes CANCELLED_LOADING.
          if ( ! cancelled &&
               ! ( (playlistFile != null) && playlistFile.isCancelled() ) &&
               ! ( (expander != null) && expander.isCancelled() ) ) {
            // Broadcast an intent which reports whether the playlist was loaded.
            if (playlist == null) {
              Intent returnIntent = new Intent();
              returnIntent.setAction(Audio305553_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
              returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
              returnIntent.putExtra(Audio305553_PlaylistManager.EXTRA_STATUS, status.name());
              returnIntent.putExtra(Audio305553_PlaylistManager.EXTRA_FILENAME, playlistFileName);
              sendBroadcast(returnIntent);
            } else {
              Intent returnIntent = new Intent();
              returnIntent.setAction(Audio305553_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
              returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The current playlist is replaced only on success; the status stays FRESH as
              // loadPlaylist set it.
              currentPlaylist = playlist;
              returnIntent.putExtra(Audio305553_PlaylistManager.EXTRA_FILENAME, playlistFileName);
              sendBroadcast(returnIntent);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFileName, null);
          }
        } else {
          // A missing or empty file name means nothing can be loaded.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFileName, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          // The id is kept here because playlist is replaced or set to null below, and the error
          // broadcasts still need it.
          String playlistCode = playlist.id;
          // Each of these ids must name a string-array resource; getStringArray throws
          // Resources.NotFoundException for an id that does not exist, such as the default 0.
          int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypeResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
          // A null or empty file name turns the save off.
          boolean saveAfterExpanding =
              ( (playlistFileName != null) && ! "".equals(playlistFileName) &&
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );
          // Only a cancel that came before this point is caught here; a later one is seen through
          // the expander.
          if (cancelled) {
            // The request was cancelled before the expanding started.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if ( (playlist != null) &&
              ( (resources = getResources()) != null ) ) {
            // The new playlist takes its id, base URL, title, description, folder and track type
            // from the current one, and its tracks from the four arrays.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.baseUrl);
              if (expander != null) {
                String[] filenames = resources.getStringArray(filesResourceId);
                String[] titles = resources.getStringArray(titlesResourceId);
                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                String[] trackTypes = resources.getStringArray(trackTypeResourceId);
                expander.title = playlist.title;
                expander.description = playlist.description;
                expander.folder = playlist.folder;
                expander.trackType = playlist.trackType;
                playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
              } else {
                playlist = null;
              }
          }  else {
            playlist = null;
          }
          // A cancelled expander is checked first, so the request reports CANCELLED_EXPANDING even
          // if build returned a playlist.
          if ( (expander != null) && expander.isCancelled() ) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistCode);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Broadcast an intent which reports that the playlist has been successfully expanded.
            if (playlist != null) {
              Intent returnIntent = new Intent();
              returnIntent.setAction(Audio305553_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
              returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist becomes current before the save, and savePlaylist is handed
              // the same object; the status then moves from EXPANDED to SAVING and on to SAVED or
              // ERROR_SAVING.
              currentPlaylist = playlist;
              returnIntent.putExtra(Audio305553_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
              sendBroadcast(returnIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(playlist, playlistFileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistCode);
          }
        } else {
          // There was no current playlist to expand, so neither a file name nor an id can be
          // reported.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again when its input is valid; with a null playlist or empty
        // name it moves on to ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, playlistFileName);
      }
    }
  }
  
  /**
   * A running load is stopped through its state, but a running save is left to finish; a running
   * expander is cancelled either way.
   */
  @Override
  public void onDestroy() {
    // Stop any file operation that is still running, unless a save is in progress.
    if ( (status != PlaylistStatus.SAVING) &&
         ( (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()) ) ) {
      playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    }
    if ( (expander != null) && (expander.isRunning() || expander.isPending()) ) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * Runs on the main thread even while the worker is busy, which is how a cancel can reach a
   * request in progress.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still passed on, so it is queued as well, but onHandleIntent ignores
    // its action.
    return super.onStartCommand(intent, flags, startId);
  }

}
