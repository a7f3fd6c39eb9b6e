/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome as a broadcast. The resulting playlist sits in a static field that clients
 * read through getPlaylist, and EXPAND and SAVE act on whatever that field holds. Each status
 * change is stored both in a volatile field and in private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks work from any context. CANCEL is caught in
 * onStartCommand on the main thread, where it flags the instance and cancels the active file or
 * expander while a queued intent may still be running.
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

public class Audio305716_PlaylistManager
    extends IntentService {

  /**
   * Shared by every instance and by clients. It is replaced only after a successful load or
   * expand, or by setPlaylist, and it is never cleared here.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Volatile because onDestroy and onStartCommand read or change state on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Kept in fields rather than locals so the main thread can reach the running loader, saver or
   * expander and cancel it.
   */
  private volatile Playlist.PlaylistFile playlistFile = null;
  private volatile Playlist.PlaylistExpander playlistExpander = null;
  /**
   * Only ever set to true. Later intents handled by the same instance therefore also see a cancel.
   */
  private volatile boolean cancelled = false;

  static Playlist getPlaylist() {
    return currentPlaylist;
  }

  static void setPlaylist(final Playlist pl) {
    currentPlaylist = pl;
  }

  /**
   * Puts the current status name in the ERROR broadcast so a receiver can tell which stage failed.
   * The filename and playlist id extras are added only when they are non-null.
   */
  private void broadcastError(final String filename, final String playlistId) {
    // Inform the client that an operation on a playlist has failed.
    final Intent i = new Intent();
    i.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305716.PlaylistManager.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(i);
  }

  /**
   * EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving both
   * return true.
   */
  static boolean isLoading(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(final ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Reads the stored status instead of the instance field, so callers with no service reference
   * still see it. When nothing is stored it returns UNKNOWN. valueOf throws
   * IllegalArgumentException on a stored name that is not a PlaylistStatus.
   */
  private static PlaylistStatus getStatus(final ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final SharedPreferences sp = context.getSharedPreferences(
        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305716.PlaylistManager", MODE_PRIVATE);
    if (sp != null && sp.contains("STATUS")) {
      result = PlaylistStatus.valueOf(sp.getString(
          "STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * commit writes synchronously, so a receiver of the broadcast sent right after this call already
   * reads the new status through getStatus.
   */
  private void setStatus(final PlaylistStatus nstate) {
    this.status = nstate;

    final SharedPreferences sp = getSharedPreferences(
        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305716.PlaylistManager", MODE_PRIVATE);
    if (sp != null) {
      final SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString("STATUS", nstate.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns a playlist only when the file loaded without cancel or failure and is fresh; otherwise
   * it returns null and the status gives the reason. A cancelled load leaves the status at LOADING
   * for the caller to handle.
   */
  private Playlist loadPlaylist(final String filename, final long freshness) {
    Playlist pl = null;
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null) {
      try {
        // The time is taken before loading, so the time spent loading does not add to the age.
        final long now = System.currentTimeMillis();
        playlistFile.load(this, filename);
        if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
          final long age = now - playlistFile.lastModified;
          // A freshness of zero or less turns the check off. Example: with freshness at 86,400,000
          // ms and the file changed 172,800,000 ms ago, the age exceeds the limit and the status
          // is STALE. A negative age, meaning the file time is in the future, is also treated as
          // stale.
          if (freshness > 0 && (age < 0 || age > freshness)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            pl = playlistFile.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
        } else if (playlistFile.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (final FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException ez) {
        ez.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return pl;
  }

  public Audio305716_PlaylistManager() {
    super("Audio305716_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // While SAVING the file is not cancelled, so a save in progress keeps going. The expander is
    // cancelled in every case.
    if (status != PlaylistStatus.SAVING) {
      // Tell the reader/writer FSM to cancel.
      if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
        playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED; // signal writer to stop
      }
    }
    // next, cancel the playlist expander.
    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305716.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
        // If the caller gives no maximum age, a playlist older than one day is reported as STALE.
        final long maxAge = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                DateUtils.DAY_IN_MILLIS);
        if (filename != null && !"".equals(filename)) {
          final Playlist pl = loadPlaylist(filename, maxAge);
          // Cancellation is checked after the load, so a cancelled request reports
          // CANCELLED_LOADING even when a playlist was read.
          if (cancelled ||
             (playlistFile != null && playlistFile.isCancelled()) ||
             (playlistExpander != null && playlistExpander.isCancelled())) {
            // client intent has cancelled or already completed.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (pl != null) {
            if (pl != null) {
              // Return playlist to the client.
              final Intent i = new Intent();
              i.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305716.PlaylistManager.broadcast.PLAYLIST_LOADED");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // The playlist is published before the broadcast, so receivers that call getPlaylist
              // get the new one.
              setPlaylist(pl);
              i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(i);
            }
          } else { // couldn't read the playlist from disk.
            // The STATUS extra gives the cause, for example STALE, NOT_FOUND or ERROR_LOADING.
            final Intent i = new Intent();
            i.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
            i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(i);
          }
        } else {
          // No filename given.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305716.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on the playlist already held, from an earlier LOAD or from setPlaylist.
        // When none is held it ends as ERROR_EXPANDING.
        final Playlist pl = getPlaylist();
        if (pl != null) {
          final String playlistId = pl.id;
          // All four arrays are read during expansion, so each ID must name a string-array
          // resource. Each one defaults to 0 when the extra is missing.
          final int filesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descsResId  = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int typesResId  = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
          int saveAfterExpanding = 0;
          // A null or empty filename leaves saving off.
          if (filename != null && !"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? 1 : 0;
          }
          Playlist expandedPlaylist = null;
          // Catches a cancel that arrived before the expander was created.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, pl.id);
            return;
          } else if (pl != null) {
            final Resources res = getResources();
            if (res != null) {
              // The expander copies the loaded playlist's metadata, expands the four resource
              // arrays, and build produces a new playlist. The source playlist stays in place
              // until the result is published.
              playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.baseUrl);
              if (playlistExpander != null) {
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descs = res.getStringArray(descsResId);
                final String[] types = res.getStringArray(typesResId);
                playlistExpander.title = pl.title;
                playlistExpander.description = pl.description;
                playlistExpander.folder = pl.folder;
                playlistExpander.trackType = pl.trackType;
                expandedPlaylist = playlistExpander.expand(files, titles, descs, types).build();
              }
            }
          }
          // Checked after expand returns, so a cancel during expansion discards the result.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) {
              final Intent i = new Intent();
              i.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305716.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              setPlaylist(expandedPlaylist);
              i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(i);
            }
            // Saving runs only after the EXPANDED broadcast. savePlaylist then moves the status on
            // to SAVING and then SAVED or ERROR_SAVING, and it sends its own broadcast.
            if (saveAfterExpanding != 0) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305716.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
        // Writes whatever the static playlist holds. A null playlist or a missing filename ends as
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305716.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  private void savePlaylist(final Playlist pl, final String filename) {
    // A null playlist and a null or empty filename all fail the same way, with one ERROR broadcast
    // carrying the filename if there is one.
    if (pl == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // A new saver replaces playlistFile, so onDestroy and CANCEL act on the save from here on.
      playlistFile = new Playlist.PlaylistFile(pl);
      if (playlistFile != null) {
        try {
          playlistFile.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          // Inform the client that it has just saved a playlist.
          final Intent i = new Intent();
          i.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305716.PlaylistManager.broadcast.PLAYLIST_SAVED");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(i);
        }
        catch (final IOException ez) {
          ez.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305716.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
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
