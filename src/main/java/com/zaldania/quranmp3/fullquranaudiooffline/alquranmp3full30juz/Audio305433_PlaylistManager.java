/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a fuller playlist from four string-array
 * resources, and SAVE writes a playlist to a file. LOAD and EXPAND store their result in the
 * static currentPlaylist, which EXPAND and SAVE then work on, so EXPAND needs a prior LOAD or
 * setCurrentPlaylist call. Each step records a PlaylistStatus both in the status field and in
 * private SharedPreferences, where the static isLoading, isSaving and isExpanding checks read it
 * from other components. Outcomes go out as broadcasts with the DEFAULT category. A CANCEL intent
 * is acted on in onStartCommand on the main thread, which flags the loader and expander the worker
 * is using.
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

public class Audio305433_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist. It is replaced only by a successful LOAD or
     * EXPAND, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read and flag it on the main thread while
     * onHandleIntent uses it on the worker thread. loadPlaylist and savePlaylist each replace it
     * with a new PlaylistFile.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true only by a CANCEL in onStartCommand, and it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return Audio305433_PlaylistManager.currentPlaylist;
    }

    public Audio305433_PlaylistManager() {
        super("Audio305433_PlaylistManager");
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is
     * fresh. Otherwise it returns null and leaves STALE, ERROR_LOADING or NOT_FOUND in status. A
     * cancelled load sets no status, and onHandleIntent detects it through the loader flag.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSeconds) {
        Playlist audioPlaylist = null;
        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null) {
            try {
                // The time is taken before the load, so age is measured from when the load
                // started. For example, with the default maximum of 86,400,000 ms, a file modified
                // 25 hours earlier has an age of 90,000,000 ms and is reported STALE without being
                // read.
                final long timestamp = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    final long age = timestamp - this.loader.lastModified;
                    // A maximum of zero or less turns the age check off. A negative age means a
                    // modification time in the future, and that also counts as stale.
                    if (maxAgeMilliSeconds > 0L && (age < 0L || age > maxAgeMilliSeconds)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // The file is read only after the freshness check passes. If read returns
                        // null, the caller still broadcasts PLAYLIST_NOT_LOADED, with status
                        // FRESH.
                        audioPlaylist = this.loader.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return audioPlaylist;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE works on, without a LOAD.
     */
    static void setCurrentPlaylist(final Playlist alaudioplaylist) {
        Audio305433_PlaylistManager.currentPlaylist = alaudioplaylist;
    }

    /**
     * A null playlist or a null or empty file name goes straight to ERROR_SAVING and an error
     * broadcast. A successful save broadcasts PLAYLIST_SAVED with the file name and returns early,
     * so the error path at the end runs only for bad input or an IOException.
     */
    private void savePlaylist(final Playlist audioPlaylist, final String playlistFileName) {
        if (audioPlaylist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // This replaces the field, so onDestroy sees the save loader. onDestroy leaves that
            // loader alone while status is SAVING.
            this.loader = new Playlist.PlaylistFile(audioPlaylist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, playlistFileName);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305433.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", playlistFileName);
                this.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(playlistFileName, null);
    }

    /**
     * The field is set first and the preference is then written with commit(), which is
     * synchronous, so a readStatus call from elsewhere sees the new value once this returns. The
     * value is stored as the enum constant's name.
     */
    private void setStatus(final PlaylistStatus val) {
        this.status = val;
        final SharedPreferences prefs;
        if (null != (prefs = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305433.PlaylistManager", MODE_PRIVATE)) && null != prefs) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString("STATUS", val.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Receivers tell failures apart by the STATUS extra. The FILENAME and PLAYLIST_ID extras are
     * added only when the matching argument is non-null.
     */
    private void broadcastError(final String playlistFileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305433.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", this.status.name());
        if (playlistFileName != null) {
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", playlistFileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    static boolean isExpanding(final ContextWrapper ctxWrapper) {
        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Also reports true during EXPANDING, so a caller sees an expansion as busy loading.
     */
    static boolean isLoading(final ContextWrapper ctxWrapper) {
        final PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Also reports true during EXPANDING, because EXPAND can end with a save.
     */
    static boolean isSaving(final ContextWrapper ctxWrapper) {
        final PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no STATUS key exists yet. valueOf throws IllegalArgumentException for a
     * string that is not a constant name; in this code only setStatus writes the key, and it uses
     * name().
     */
    private static PlaylistStatus readStatus(final ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs;
        if (null != (prefs = ctxWrapper.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305433.PlaylistManager", MODE_PRIVATE)) && null != prefs && prefs.contains("STATUS")) {
            final String saved_status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(saved_status);
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is under way, so a save is
        // not cut short. The expander is cancelled whenever it is pending or running.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305433.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the file name is checked, so a missing name moves status
                // from LOADING to ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent. A caller passes zero or a negative
                // value to accept a file of any age.
                final long maxAgeMilliSeconds = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSeconds);
                // Cancellation is checked before the result, so a playlist that loaded but was
                // cancelled is thrown away and currentPlaylist keeps its old value.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent returnIntent = new Intent();
                        returnIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305433.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        returnIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is assigned before the broadcast, so a receiver that
                        // calls getCurrentPlaylist gets the new playlist.
                        Audio305433_PlaylistManager.currentPlaylist = playlist;
                        returnIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(returnIntent);
                    }
                } else {
                    // Covers STALE, NOT_FOUND and ERROR_LOADING, also set when the loader
                    // reported a failure. Receivers tell these apart by the STATUS extra.
                    final Intent returnIntent = new Intent();
                    returnIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    returnIntent.addCategory("android.intent.category.DEFAULT");
                    returnIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", this.status.name());
                    returnIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(returnIntent);
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305433.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on whatever currentPlaylist holds. With none set, the error
                // broadcast carries only the ERROR_EXPANDING status.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audio305433_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    // Each id defaults to 0 when its extra is missing. Resources.getStringArray
                    // throws Resources.NotFoundException for an id that does not name a
                    // string-array resource.
                    final int filesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                    // A null or empty filename turns the save off.
                    final boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    final boolean cancelledBeforeExpanding = this.cancelled;
                    // A CANCEL received before this point skips the expansion, and expandedPlaylist stays
                    // null.
                    if (cancelledBeforeExpanding) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources;
                        if (null != (resources = this.getResources()) && null != resources) {
                            expandedPlaylist = null;
                            // The expander takes the source playlist's id and baseUrl. Its title,
                            // description, folder and trackType are copied from the playlist
                            // before expand runs.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.baseUrl);

                            if (null != this.expander) {
                                final String[] filesArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.title = playlist.title;
                                playlistExpander.description = playlist.description;
                                playlistExpander.folder = playlist.folder;
                                playlistExpander.trackType = playlist.trackType;
                                // The arrays are passed in the order files, titles, descriptions,
                                // track types.
                                expandedPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // A CANCEL that arrives during expansion, through expander.cancel() in
                    // onStartCommand, wins over any built result. The cancelledBeforeExpanding
                    // test keeps the earlier-cancel case from broadcasting a second error.
                    if (!cancelledBeforeExpanding && null != this.expander && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent returnIntent = new Intent();
                            returnIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            returnIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is assigned before the broadcast, for the same
                            // reason as in LOAD. The broadcast carries only the new playlist's id.
                            Audio305433_PlaylistManager.currentPlaylist = expandedPlaylist;
                            returnIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.sendBroadcast(returnIntent);
                        }
                        // The save runs after PLAYLIST_EXPANDED is sent, so receivers get that
                        // broadcast first, then PLAYLIST_SAVED or ERROR. Status moves EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelledBeforeExpanding) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305433.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds at this moment. A null playlist ends in
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                this.savePlaylist(Audio305433_PlaylistManager.currentPlaylist, filename);
            } else {
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305433.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel requests are handled right away instead of waiting in the work queue.
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread while the worker may still be inside load or expand.
            // The worker notices through the loader state, the expander's cancel and the cancelled
            // flag.
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305433.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service leads to onDestroy, which again cancels any loader or
                // expander that is still pending or running.
                this.stopSelf();
            }
        }
        // super is still called, so IntentService queues this intent as it would any other.
        return super.onStartCommand(intent, flags, startId);
    }
}
