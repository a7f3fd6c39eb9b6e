/*
 * Runs playlist work one intent at a time on an IntentService worker thread. ACTION_LOAD reads a
 * saved playlist file and checks its age. ACTION_EXPAND builds a full playlist from four
 * string-array resources, and ACTION_SAVE writes the current playlist to a file; each action
 * reports its outcome by broadcast. The loaded or expanded playlist is kept in a static field, so
 * a later EXPAND or SAVE intent, and other classes through getCurrentPlaylist, work on it; EXPAND
 * therefore needs a successful LOAD or a setCurrentPlaylist call first. Progress is stored as a
 * PlaylistStatus both in an instance field and in private shared preferences, so isLoading,
 * isExpanding and isSaving can be asked from any ContextWrapper.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305441_PlaylistManager extends IntentService {

  /**
   * Intent actions read by onHandleIntent; ACTION_CANCEL is also caught earlier in onStartCommand.
   */
  public static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305441.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305441.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305441.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305441.PlaylistManager.action.CANCEL";

  /**
   * Actions of the broadcasts this service sends back, each with CATEGORY_DEFAULT; the error and
   * not-loaded broadcasts carry the status name in EXTRA_STATUS.
   */
  public static final String BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305441.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305441.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305441.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305441.PlaylistManager.broadcast.ERROR";

  /**
   * Extra keys; the four resource-id extras are only read for ACTION_EXPAND and default to 0 when
   * absent.
   */
  public static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Also the name of the shared-preferences file that holds the persisted status.
   */
  private static final String TAG = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305441.PlaylistManager";

  /**
   * Preference key under which setStatus stores the enum name.
   */
  private static final String _INTERNAL_STATUS = "STATUS";

  /**
   * Static, so the playlist outlives this service instance and is shared with callers in the same
   * process.
   */
  private static Playlist currentPlaylist;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio305441_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread, and both sides read and write these fields.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set only in onStartCommand; once true it stays true for this service instance.
   */
  private volatile boolean cancelled;

  public Audio305441_PlaylistManager() {
    super("Audio305441_PlaylistManager");
  }

  static boolean isExpanding(ContextWrapper cw) {
    return getStatus(cw) == PlaylistStatus.EXPANDING;
  }
  /**
   * EXPANDING counts as loading here and as saving in isSaving, since an expand intent can end
   * with a save.
   */
  static boolean isLoading(ContextWrapper cw) {
    final PlaylistStatus playlistStatus = getStatus(cw);
    return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
  }
  static boolean isSaving(ContextWrapper cw) {
    final PlaylistStatus playlistStatus = getStatus(cw);
    return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
  }
  /**
   * Returns UNKNOWN when no status has been stored yet; PlaylistStatus.valueOf throws
   * IllegalArgumentException if the stored name matches no constant.
   */
  private static PlaylistStatus getStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = cw.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    if (settings != null && settings.contains(_INTERNAL_STATUS)) {
      final String statusName = settings.getString(_INTERNAL_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }
  /**
   * The field is updated first for this instance's broadcasts; commit writes synchronously, so the
   * static readers see the new status once this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    final SharedPreferences settings = getSharedPreferences(TAG, Context.MODE_PRIVATE);
    if (settings != null) {
      final SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(_INTERNAL_STATUS, status.name());
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * A pending or running loader is flagged cancelled unless a save is under way, so a save in
   * progress is left to finish; the expander is cancelled in either case.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING && playlistFile != null) {
      if (playlistFile.isPending() || playlistFile.isRunning()) {
        playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
    }
    if (playlistExpander != null) {
      if (playlistExpander.isRunning() || playlistExpander.isPending()) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Every branch ends with a broadcast: loaded, not loaded, expanded, saved or error.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // defaults to one day
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        // A null or empty filename goes straight to ERROR_LOADING without touching the file
        // system.
        if (filename != null && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, maxAge);
          // Any of the three cancel flags makes the result count as cancelled, even if a playlist
          // was already read.
          if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
            if (playlist != null) {
              if (playlist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before broadcasting, so receivers can fetch it with getCurrentPlaylist;
                // the status stays FRESH as loadPlaylist left it.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
              }
            } else {
              // status holds what loadPlaylist left: STALE, NOT_FOUND, or ERROR_LOADING, which
              // also covers a corrupt file.
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcastIntent);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once, so the id and the expansion use the same playlist even if the static field
        // changes meanwhile.
        final Playlist unexpandedPlaylist = currentPlaylist;
        if (unexpandedPlaylist != null) {
          final String id = unexpandedPlaylist.id;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null or empty filename turns the save off. Saving only follows a successful
          // expansion.
          final boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          final Playlist expandedPlaylist;
          // A cancel that arrived before this point skips expansion entirely.
          if (!cancelled) {
            expandedPlaylist = unexpandedPlaylist != null ? expandPlaylist(unexpandedPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId) : null;
          } else {
            expandedPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, unexpandedPlaylist.id);
          }
          // An expander cancelled during expand is reported as cancelled, whatever build returned.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaces the unexpanded playlist, so a later ACTION_SAVE writes the expanded one.
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              sendBroadcast(broadcastIntent);
            }
            // Runs after the EXPANDED broadcast; savePlaylist moves the status on to SAVING, then
            // SAVED or ERROR_SAVING, and sends its own broadcast.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null current playlist or empty filename makes savePlaylist report ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach a
   * load or expansion that onHandleIntent is still running; the cancel intent is then queued by
   * super and does nothing in onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistFile != null) {
        playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns a playlist only when the file loads and is fresh; otherwise it returns null with the
   * status STALE, NOT_FOUND or ERROR_LOADING, or, if the loader was cancelled, unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    // Stored in the field so onStartCommand and onDestroy can cancel this load.
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null) {
      try {
        // Taken before load, so time spent loading does not add to the file's age.
        final long now = System.currentTimeMillis();
        playlistFile.load(this, filename);
        if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
          final long age = now - playlistFile.lastModified;
          // Example: maxAge 86,400,000 and a file modified 25 hours ago give age 90,000,000, which
          // is stale; maxAge of 0 or less turns the check off, and a modification time in the
          // future (negative age) also counts as stale.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            playlist = null;
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistFile.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
        } else if (playlistFile.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnfe) {
        playlist = null;
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        playlist = null;
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reports SAVED only when save returns without an IOException; a null playlist, an empty
   * filename or an IOException all fall through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces any loader in the field; with the status SAVING, onDestroy leaves this writer
      // alone.
      playlistFile = new Playlist.PlaylistFile(playlist);
      if (playlistFile != null) {
        try {
          playlistFile.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(Audio305441_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(Audio305441_PlaylistManager.EXTRA_FILENAME, filename);
          sendBroadcast(broadcastIntent);
          return;
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      } else {
        return;
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The expander gets the playlist id and base URL, and title, description, folder and trackType
   * are copied over before the four resource arrays are passed to expand; returns null only when
   * getResources gives null.
   */
  private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
    final Resources resources = getResources();
    if (resources != null) {
      playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.baseUrl);
      if (playlistExpander != null) {
        final String[] files = resources.getStringArray(filesResId);
        final String[] titles = resources.getStringArray(titlesResId);
        final String[] descriptions = resources.getStringArray(descriptionsResId);
        final String[] trackTypes = resources.getStringArray(trackTypesResId);
        playlistExpander.title = playlist.title;
        playlistExpander.description = playlist.description;
        playlistExpander.folder = playlist.folder;
        playlistExpander.trackType = playlist.trackType;
        final Playlist expandedPlaylist = playlistExpander
              .expand(files, titles, descriptions, trackTypes)
              .build();
        return expandedPlaylist;
      }
    }
    return null;
  }

  /**
   * EXTRA_STATUS comes from the current status field, so callers set the status before calling;
   * filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(broadcastIntent);
  }
}
