/*
 * Loads, expands and saves the app's current playlist on the IntentService worker thread, taking
 * one queued intent at a time, and reports each outcome as a broadcast. The playlist itself lives
 * in a static field that other components read and replace. LOAD reads a file only if it is recent
 * enough, EXPAND builds a fuller playlist from four string-array resources and may then save it,
 * and SAVE writes the current playlist to a file. Each status change goes to a volatile field and
 * to private shared preferences, so the static isLoading, isSaving and isExpanding checks work
 * without a service instance. CANCEL is caught in onStartCommand on the main thread, which flags
 * the active loader or expander that the handlers check once their blocking work returns.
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

public class Audio305460_PlaylistManager extends IntentService {
    
    /**
     * Static, so it outlives each service run within the process; EXPAND and SAVE read it, and
     * only a successful LOAD or EXPAND replaces it here.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Replaced by each loadPlaylist and savePlaylist call; volatile because onStartCommand and
     * onDestroy mark it cancelled from the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Created by each EXPAND; a cancelled expander left from an earlier EXPAND in the same
     * instance also makes a later LOAD end as CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set to true only by a CANCEL intent and not reset by this class, so every LOAD or EXPAND
     * handled afterwards by the same instance is treated as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and
     * PLAYLIST_NOT_LOADED send its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio305460_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audio305460_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components put a playlist in place before sending EXPAND or SAVE, both of which
     * read this field.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio305460_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * These checks read the stored preference rather than the status field, so they answer from
     * any component even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller polling either check
     * sees an expansion in progress, which may end in a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name and the "STATUS" key must match the ones setStatus writes.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305460.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN
                        .name()));
            }
        }
        return status;
    }

    /**
     * Callers must call setStatus first, because the STATUS extra is taken from the status field
     * at send time; the file name and playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistTitle) {
        Intent intent = new Intent();
        intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305460.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS",
                status.name());
        if (fileName != null) {
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                    fileName);
        }
        if (playlistTitle != null) {
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID",
                    playlistTitle);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed, while a pending or
        // running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // The expander is cancelled whatever the status, including during a save that follows
            // an expansion.
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305460.PlaylistManager.action.LOAD"
                    .equals(action)) {
                // The status is set before the file name is checked, so a missing name still
                // passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxAgeMillisecs = intent.getLongExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    // loadPlaylist has already stored FRESH, STALE, NOT_FOUND or ERROR_LOADING;
                    // the cancel checks below overwrite that with CANCELLED_LOADING.
                    Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Three cancel sources are checked in turn: the service flag, the loader and
                    // any earlier expander; each ends in the same CANCELLED_LOADING error
                    // broadcast.
                    if (!cancelled) {
                        if (playlistFile == null || !playlistFile.isCancelled()) {
                            if (playlistExpander == null || !playlistExpander.isCancelled()) {
                                if (newPlaylist != null) {
                                    if (newPlaylist != null) {
                                        Intent broadcast = new Intent();
                                        broadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305460.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                        // The static playlist is replaced before the broadcast
                                        // goes out, so a receiver that calls getCurrentPlaylist
                                        // gets the new one.
                                        currentPlaylist = newPlaylist;
                                        broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                                                fileName);
                                        sendBroadcast(broadcast);
                                    }
                                }
                                else {
                                    // A null playlist with no cancel goes out as
                                    // PLAYLIST_NOT_LOADED rather than ERROR; for example, a file
                                    // two days old under the one-day default gives STATUS STALE.
                                    Intent broadcast = new Intent();
                                    broadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS",
                                            status.name());
                                    broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                                            fileName);
                                    sendBroadcast(broadcast);
                                }
                            }
                            else {
                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                broadcastError(fileName, null);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(fileName, null);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
                else {
                    // Reached only when the file name is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305460.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                Playlist expandedPlaylist = null;
                String playlistTitle = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the static playlist; with none set, it ends below as
                // ERROR_EXPANDING with no file name or id.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    playlistTitle = originalPlaylist.id;
                    // All four resource IDs must be supplied, because a missing extra yields 0,
                    // which names no resource.
                    int filesResID = intent.getIntExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                    // A null or empty file name turns the save off.
                    boolean saveAfterExpanding = (fileName != null) && (!"".equals(fileName))
                        && intent.getBooleanExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    // A service already cancelled stops here with CANCELLED_EXPANDING and builds
                    // nothing.
                    if (!cancelled) {
                        if (originalPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The new expander is stored in the field before expand runs, so a
                                // CANCEL arriving during expansion can reach it.
                                playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                    originalPlaylist.baseUrl);
                                if (playlistExpander != null) {
                                    String[] resourceFiles = res.getStringArray(filesResID);
                                    String[] resourceTitles = res.getStringArray(titlesResID);
                                    String[] longDescriptions = res.getStringArray(
                                        descriptionsResID);
                                    String[] trackTypes = res.getStringArray(trackTypesResID);
                                    // Header fields are copied from the original playlist, and the
                                    // expander builds a new Playlist; the original stays current
                                    // until expansion succeeds.
                                    playlistExpander.title = originalPlaylist.title;
                                    playlistExpander.description = originalPlaylist.description;
                                    playlistExpander.folder = originalPlaylist.folder;
                                    playlistExpander.trackType = originalPlaylist.trackType;
                                    expandedPlaylist = playlistExpander.expand(resourceFiles,
                                                resourceTitles, longDescriptions, trackTypes)
                                            .build();
                                }
                                else {
                                    expandedPlaylist = null;
                                }
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    // The expander is checked after expand returns, so a CANCEL during expansion
                    // discards a playlist that was already built.
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist becomes current before the broadcast, as
                                // in LOAD.
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID",
                                        expandedPlaylist.id);
                                sendBroadcast(broadcast);
                            }
                            // The save runs after the EXPANDED broadcast, so the final status
                            // becomes SAVED or ERROR_SAVING, with its own broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistTitle);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistTitle);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305460.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // savePlaylist sets SAVING again itself; with no current playlist or no file name
                // it ends in ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305460.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without cancel or failure and is within the age
     * limit; on every other path it returns null after storing a status, except a cancel, which
     * stores none.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist newPlaylist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward its age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // If the file is cancelled or failed without an exception, the method returns null.
                // A failure sets ERROR_LOADING; a cancel leaves the status to the caller.
                if (!playlistFile.isCancelled()) {
                    if (!playlistFile.isFailed()) {
                        long fileAgeMillisecs = (now - playlistFile.lastModified);
                        // A limit of zero or less turns the age check off, and a negative age (a
                        // modification time later than now) counts as stale; for example, with a
                        // one-day limit of 86,400,000 ms, a file changed three hours ago has an
                        // age of 10,800,000 ms and is read.
                        if ((maxAgeMillisecs <= 0)
                            || ((fileAgeMillisecs >= 0) && (fileAgeMillisecs <= maxAgeMillisecs))) {
                            // A stale file is loaded but never read, so the caller gets null and
                            // sends PLAYLIST_NOT_LOADED.
                            newPlaylist = playlistFile.read(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                        else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty file name; a missing argument or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader from any earlier LOAD, so a later CANCEL or onDestroy acts on
            // this saver.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305460.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                        fileName);
                sendBroadcast(intent);
                // This return keeps the success path from reaching the error status below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * thread is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305460.PlaylistManager.action.CANCEL"
                        .equals(action)) {
                    cancelled = true;
                    if (playlistFile != null) {
                        playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                    }
                    if (playlistExpander != null) {
                        playlistExpander.cancel();
                    }
                    // The service is stopped, which leads to onDestroy and its own cancel checks.
                    stopSelf();
                }
            }
        }
        // Every intent, CANCEL included, is still passed on and queued, where onHandleIntent does
        // nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is set first, then the preference is written with commit, which writes
     * synchronously, so the static checks see the new status once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305460.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
}
