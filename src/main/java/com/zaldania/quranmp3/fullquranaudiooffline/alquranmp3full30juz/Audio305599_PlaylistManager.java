/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * playlist file, expanding the current playlist from string-array resources, and saving it, each
 * ending in a broadcast that reports the outcome. The playlist being worked on lives in a static
 * field, so expand and save act on whatever a prior load, expand or setCurrentPlaylist left there.
 * Status is kept both in a volatile field and in private shared preferences, so the static
 * isLoading, isSaving and isExpanding checks can read it from any context. Cancel intents take
 * effect in onStartCommand on the main thread, and the worker checks the cancel flags after its
 * step returns.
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

public class Audio305599_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance and outlives a destroyed service for as long as
     * the process lives; load and expand replace it before broadcasting success.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Shared-preferences file and key holding the name of the last PlaylistStatus, written by
     * setStatus and read back by getStatus.
     */
    private static final String PREFS_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305599.PlaylistManager",
            PREFS_KEY_STATUS = "STATUS";

    private static final String
            ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305599.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305599.PlaylistManager.action.EXPAND",
            ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305599.PlaylistManager.action.SAVE",
            ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305599.PlaylistManager.action.CANCEL";

    private static final String
            BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305599.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305599.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305599.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305599.PlaylistManager.broadcast.ERROR";

    private static final String
            EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
            EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS",
            EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String
            EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Set on the main thread by ACTION_CANCEL and read on the worker thread, so it is volatile;
     * nothing in this class sets it back to false for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields so that onStartCommand and onDestroy, running on the main thread, can reach
     * the loader or expander the worker is using.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio305599_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * EXPANDING counts as both loading and saving, because an expand can end in a save.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    public Audio305599_PlaylistManager() {
        super("Audio305599_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started. Noop.
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes hold at once
        // instead of waiting behind the work it is meant to stop.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel the loader.
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Exiting while not saving, so flag the PlaylistFile object as cancelled, if possible.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            // Cancel the playlistExpander, if needed.
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load playlist.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day; zero or a negative value turns off the age check in
                // loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // The error broadcast carries ERROR_LOADING, and it carries the filename only when
                // that filename is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // loadPlaylist sets no status when a cancel stops it, so the cancel is
                    // detected here; a playlist that did load is then thrown away.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // On success the status stays FRESH, as set by loadPlaylist, and the
                        // current playlist is replaced before the broadcast so that receivers see
                        // it.
                        if (playlist != null) {
                            final Intent broadcastSuccessIntent = new Intent();
                            broadcastSuccessIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastSuccessIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastSuccessIntent);
                        } else {
                            // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                            final Intent broadcastFailIntent = new Intent();
                            broadcastFailIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastFailIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastFailIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastFailIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastFailIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand playlist.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlistUnexpanded = getCurrentPlaylist();
                Playlist playlistExpanded = null;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                if (playlistUnexpanded != null) {
                    playlistId = playlistUnexpanded.id;
                    // All four resource ids are needed; a missing extra reads as 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename leaves saving off.
                    if (filename != null && !"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistUnexpanded.id);
                    } else {
                        if (playlistUnexpanded != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // A new expander is made for each request and stored in the field,
                                // so a cancel arriving during expand can stop it.
                                playlistExpander = new Playlist.PlaylistExpander(playlistUnexpanded.id, playlistUnexpanded.baseUrl);
                                if (playlistExpander != null) {
                                    // The trailing numbers mark each array's position in the
                                    // expand call below.
                                    final String[] files = res.getStringArray(filesResId), // 0
                                            titles = res.getStringArray(titlesResId), // 1
                                            descriptions = res.getStringArray(descriptionsResId), // 2
                                            trackTypes = res.getStringArray(trackTypesResId); // 3

                                    // The expander starts with the unexpanded playlist's id and
                                    // base URL, and these four fields carry the rest of its header
                                    // into the built playlist.
                                    playlistExpander.title = playlistUnexpanded.title;
                                    playlistExpander.description = playlistUnexpanded.description;
                                    playlistExpander.source = playlistUnexpanded.source;
                                    playlistExpander.folder = playlistUnexpanded.folder;

                                    final Playlist.PlaylistExpander playlistBuilderExpanded = playlistExpander.expand(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes
                                    );
                                    playlistExpanded = playlistBuilderExpanded.build();
                                }
                            }
                        }
                    }
                    // A cancel seen before expansion was already broadcast above; this branch
                    // keeps it from being reported a second time.
                    if (cancelled && status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above.
                    } else if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlistExpanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlistExpanded != null) {
                                final Intent broadcastExpandedIntent = new Intent();
                                broadcastExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the unexpanded one before the
                                // broadcast, which names it by id.
                                setCurrentPlaylist(playlistExpanded);
                                broadcastExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                                sendBroadcast(broadcastExpandedIntent);
                            }
                            if (saveAfterExpanding) {
                                // savePlaylist sets its own status and sends its own broadcast, so
                                // after a successful save the stored status moves from EXPANDED to
                                // SAVED.
                                savePlaylist(playlistExpanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No current playlist available to expand. Broadcast error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or overwrites it at once with ERROR_SAVING when
                // there is no current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // commit() writes synchronously, so a getStatus call from another component made right
        // after this returns sees the new value.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(PREFS_KEY_STATUS, status.name());
                prefsEdit.commit();
            }
        }
    }

    private static PlaylistStatus getStatus(final ContextWrapper context) {
        // Stays UNKNOWN when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns null unless the file is valid, not corrupt, not stale, and read. Each outcome except
     * a cancel sets a status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before load, so the time spent loading does not count toward
                // the file's age.
                final long timestamp = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled load sets no status here; the caller detects the cancel itself.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    final long diff = timestamp - playlistFile.lastModified;
                    // Worked example: with the one-day default of 86400000 ms, a file last
                    // modified 90000000 ms before the timestamp gives a diff above the limit, so
                    // the status is STALE; a modification time later than the timestamp gives a
                    // negative diff and is also STALE.
                    if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
                        // Too old (or from the future): leave it unread.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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

    /**
     * Reports every outcome by broadcast: PLAYLIST_SAVED on success, or ERROR with ERROR_SAVING
     * when there is no playlist, no filename, or an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        final Intent broadcastSaveIntent = new Intent();
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field with a file built from the playlist; while the status is SAVING,
            // onDestroy does not flag it as cancelled.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastSaveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastSaveIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastSaveIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The status extra comes from the current field, so each caller calls setStatus before this;
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastErrorIntent = new Intent();
        broadcastErrorIntent.setAction(BROADCAST_ERROR);
        broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastErrorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastErrorIntent);
    }
}
