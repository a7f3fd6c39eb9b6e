/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, driven by
 * action intents, and reports each outcome with a broadcast. A load reads a playlist file and
 * keeps it only if it is younger than a maximum age. An expand builds a fuller playlist from the
 * current one plus four string-array resources, and can then save it. A save writes the current
 * playlist to a file. Results go into the static currentPlaylist before the success broadcast is
 * sent, each step commits its status to private SharedPreferences for the static isLoading,
 * isExpanding and isSaving checks, and a CANCEL intent is acted on at once in onStartCommand.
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

public class Audio305575_PlaylistManager extends IntentService {
  private static final String BROADCAST_PACKAGE_PREFIX = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz";
  /**
   * Intent extra keys are this prefix plus a suffix, for example EXTRA_PREFIX + "FILENAME"; the
   * status kept in preferences uses the bare STATUS suffix instead.
   */
  private static final String EXTRA_PREFIX = BROADCAST_PACKAGE_PREFIX + ".PlaylistManager.extra.";
  private static final String BROADCAST_PLAYLIST_EXPANDED_SUFFIX = ".broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED_SUFFIX = ".broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED_SUFFIX = ".broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED_SUFFIX = ".broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PROCESSING_ERROR_SUFFIX = ".broadcast.ERROR";
  private static final String EXTRA_DESCRIPTIONS_RES_ID_SUFFIX = "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILENAME_SUFFIX = "FILENAME";
  private static final String EXTRA_FILES_RES_ID_SUFFIX = "FILES_RES_ID";
  private static final String EXTRA_MAX_AGE_SUFFIX = "MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID_SUFFIX = "PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING_SUFFIX = "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS_SUFFIX = "STATUS";
  private static final String EXTRA_TITLES_RES_ID_SUFFIX = "TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID_SUFFIX = "TRACK_TYPES_RES_ID";
  /**
   * Also the name of the private SharedPreferences file that holds the status; every action and
   * broadcast string is this prefix plus a suffix.
   */
  private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305575.PlaylistManager";
  private static final String PLAYLIST_MANAGER_ACTION_CANCEL_SUFFIX = ".action.CANCEL";
  private static final String PLAYLIST_MANAGER_ACTION_EXPAND_SUFFIX = ".action.EXPAND";
  private static final String PLAYLIST_MANAGER_ACTION_LOAD_SUFFIX = ".action.LOAD";
  private static final String PLAYLIST_MANAGER_ACTION_SAVE_SUFFIX = ".action.SAVE";

  /**
   * Static, so it outlives each service instance and is shared with callers through the getter and
   * setter; LOAD and EXPAND replace it, EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * nothing in this class resets it, so it stays set for the rest of this instance.
   */
  private volatile boolean cancelled = false;
  /**
   * Holds the loader or saver last created, so CANCEL and onDestroy can mark it cancelled while
   * the worker is using it.
   */
  private volatile Playlist.PlaylistFile playlistLoader = null;
  private volatile Playlist.PlaylistExpander playlistExpander = null;
  /**
   * In-memory copy of the last status passed to setStatus, sent in error and not-loaded
   * broadcasts.
   */
  private volatile PlaylistStatus status;

  public Audio305575_PlaylistManager() {
    // The name is given to the IntentService worker thread, which handles queued intents one at a
    // time in arrival order.
    super("Audio305575_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);

    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);

    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);

    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Falls back to UNKNOWN when no status has been stored yet. The stored string must be a
   * PlaylistStatus constant name, because valueOf throws IllegalArgumentException for any other
   * value.
   */
  private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_ACTION_PREFIX, MODE_PRIVATE);

    if ((prefs != null) && prefs.contains(EXTRA_STATUS_SUFFIX)) {
      status = PlaylistStatus.valueOf(prefs.getString(EXTRA_STATUS_SUFFIX, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();

    broadcastIntent.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + BROADCAST_PROCESSING_ERROR_SUFFIX);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status goes with every error so a receiver can tell, for example,
    // CANCELLED_LOADING from ERROR_LOADING.
    broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_STATUS_SUFFIX, status.name());

    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME_SUFFIX, filename);
    }

    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID_SUFFIX, playlistId);
    }

    sendBroadcast(broadcastIntent);
  }

  /**
   * Returns the playlist only when the load succeeded and the file is fresh enough, and null
   * otherwise. On a null result the status is STALE, NOT_FOUND or ERROR_LOADING, also when the
   * loader reports a failure, or stays LOADING when it reports a cancel.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist p = null;

    playlistLoader = new Playlist.PlaylistFile();

    if (playlistLoader != null) {
      try {
        // Age is measured from just before the load starts. Example: maxAge 86,400,000 ms and a
        // file modified 90,000,000 ms ago gives STALE and null; a file modified 3,600,000 ms ago
        // is read and marked FRESH.
        long now = System.currentTimeMillis();

        playlistLoader.load(this, filename);

        if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
          long fileAge = now - playlistLoader.lastModified;

          // Zero or a negative maxAge turns the age check off, so any file that loads is read.
          if (maxAge <= 0) {
            p = playlistLoader.read(this);
            setStatus(PlaylistStatus.FRESH);
          } else if ((fileAge < 0) || (fileAge > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            p = playlistLoader.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
        } else if (playlistLoader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return p;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast,
    // and no file is written.
    if ((playlist == null) || (filename == null) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);

      // Kept in the field so onDestroy can tell that a save is in progress.
      playlistLoader = new Playlist.PlaylistFile(playlist);

      if (playlistLoader == null) {
        return;
      }

      try {
        playlistLoader.save(this, filename);
        // SAVED is committed before the broadcast, so receivers that poll the status already see
        // the save as finished.
        setStatus(PlaylistStatus.SAVED);

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED_SUFFIX);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME_SUFFIX, filename);
        sendBroadcast(broadcastIntent);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Keeps the in-memory status and the persisted one equal. commit writes synchronously, so
   * readStatus sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;

    SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_ACTION_PREFIX, MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString(EXTRA_STATUS_SUFFIX, status.name());
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // The loader is only forced to CANCELLED when the status is not SAVING, so a loader in use for
    // a save keeps its state.
    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
      playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    }

    if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if ((PLAYLIST_MANAGER_ACTION_PREFIX + PLAYLIST_MANAGER_ACTION_LOAD_SUFFIX).equals(action)) {
        // LOADING is committed first so pollers see the load before any file work starts.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME_SUFFIX);
        // The default maximum age is one day.
        long maxAge = intent.getLongExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_SUFFIX,
                DateUtils.DAY_IN_MILLIS);

        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAge);

          // A cancel from any source wins over the load result: the loaded playlist is dropped and
          // currentPlaylist keeps its old value.
          if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                 ((playlistExpander != null) && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();

              broadcastIntent.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED_SUFFIX);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is set before the broadcast, which carries only the filename, so
              // receivers fetch the playlist with getCurrentPlaylist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME_SUFFIX, filename);
              sendBroadcast(broadcastIntent);
            }
          } else {
            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED_SUFFIX);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers learn why nothing loaded from this status: STALE, NOT_FOUND,
            // ERROR_LOADING, or LOADING when the loader stopped without failing.
            broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_STATUS_SUFFIX, status.name());
            broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME_SUFFIX, filename);
            sendBroadcast(broadcastIntent);
          }
        }
      } else if ((PLAYLIST_MANAGER_ACTION_PREFIX + PLAYLIST_MANAGER_ACTION_EXPAND_SUFFIX).equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion always starts from currentPlaylist, so a LOAD or setCurrentPlaylist must come
        // first or the result is ERROR_EXPANDING.
        Playlist playlist = currentPlaylist,
                 expandedPlaylist = null;

        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          // Named baseUrl but holds playlist.id; the playlist's real baseUrl goes to the expander
          // separately.
          String baseUrl = playlist.id;
          // A missing extra gives 0. Each id must name a string-array resource, because
          // getStringArray throws Resources.NotFoundException for 0 or an unknown id.
          int filesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_FILES_RES_ID_SUFFIX, 0),
              titlesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TITLES_RES_ID_SUFFIX, 0),
              descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_DESCRIPTIONS_RES_ID_SUFFIX, 0),
              trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TRACK_TYPES_RES_ID_SUFFIX, 0);
          String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME_SUFFIX);
          // A save after expanding needs a non-empty filename.
          boolean saveAfterExpanding = filename != null && ! "".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + EXTRA_SAVE_AFTER_EXPANDING_SUFFIX, false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          } else if (playlist != null) {
            Resources resources = getResources();

            if (resources != null) {
              // Stored in the field before expand runs, so a CANCEL arriving during the expansion
              // can call cancel on it.
              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.baseUrl);

              if (playlistExpander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                // the expanded playlist keeps the header fields of the current one
                playlistExpander.title = playlist.title;
                playlistExpander.description = playlist.description;
                playlistExpander.folder = playlist.folder;
                playlistExpander.trackType = playlist.trackType;
                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Expansion error broadcasts carry the playlist's id in the playlist id extra.
          if ((playlistExpander != null) && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, baseUrl);
          } else if (expandedPlaylist != null) {
            // The expanded playlist replaces currentPlaylist before the broadcast, which carries
            // only its id.
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) {
              Intent broadcastIntent = new Intent();

              broadcastIntent.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED_SUFFIX);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID_SUFFIX, expandedPlaylist.id);
              sendBroadcast(broadcastIntent);
            }

            // When a save follows, the status moves on from EXPANDED to SAVING and then to SAVED
            // or ERROR_SAVING, and a second broadcast is sent.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else if (!cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, baseUrl);
          }
        }
      } else if ((PLAYLIST_MANAGER_ACTION_PREFIX + PLAYLIST_MANAGER_ACTION_SAVE_SUFFIX).equals(action)) {
        // Saves whatever currentPlaylist holds at this point; a null playlist or a missing
        // filename gives ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME_SUFFIX));
      } else if ((PLAYLIST_MANAGER_ACTION_PREFIX + PLAYLIST_MANAGER_ACTION_CANCEL_SUFFIX).equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before super queues the intent, so a CANCEL takes effect at once even
   * while the worker is inside onHandleIntent; the CANCEL intent is still queued and does nothing
   * there.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      if ((PLAYLIST_MANAGER_ACTION_PREFIX + PLAYLIST_MANAGER_ACTION_CANCEL_SUFFIX).equals(action)) {
        cancelled = true;

        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if (playlistExpander != null) {
          playlistExpander.cancel();
        }

        // Stopping the service leads to onDestroy, which cancels again any loader or expander that
        // is still running or pending.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

}
