/*
 * Runs playlist load, expand and save requests one at a time on the intent service's worker
 * thread, and keeps the resulting playlist in a static field that other code reads through
 * getPlaylist. Each step writes a PlaylistStatus name to private shared preferences under the key
 * STATUS, so the static isLoading, isExpanding and isSaving checks can read progress from any
 * context. A load reads a playlist file and accepts it only when its age is within a limit. An
 * expand builds a larger playlist from the loaded base playlist and four string-array resources,
 * and can save it afterwards; a save writes the current playlist. Results go out as broadcasts in
 * the default category, and a cancel intent is handled in onStartCommand so it can reach the
 * loader or expander while an earlier request is still running.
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

/**
 * Android intent service that loads, expands and saves playlists in the
 * background. The current status is kept in shared preferences and results
 * are sent as broadcasts.
 */

public class Audio305682_PlaylistManager extends IntentService {

    /**
     * status is volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread; broadcasts read it to report the current step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These hold the task now running so that a cancel request can reach it; loader is reassigned
     * for every load and every save.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared here, so later LOAD and EXPAND requests
     * handled by the same service instance also end as cancelled.
     */
    private volatile boolean cancelled;

    static final String ACTION_LOAD
            = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305682.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND
            = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305682.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE
            = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305682.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL
            = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305682.PlaylistManager.action.CANCEL";

    static final String EXTRA_FILENAME
            = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS
            = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS
            = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID
            = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID
            = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID
            = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
    static final String BROADCAST_CATEGORY
            = "android.intent.category.DEFAULT";
    static final String BROADCAST_LOADED
            = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305682.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_NOT_LOADED
            = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_EXPANDED
            = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305682.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_SAVED
            = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305682.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR
            = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305682.PlaylistManager.broadcast.ERROR";


    /**
     * Shared by every instance and caller; a successful load or expand replaces it, and SAVE and
     * EXPAND read it.
     */
    private static Playlist playlist;

    static Playlist getPlaylist() {
        return playlist;
    }

    static void setPlaylist(Playlist pl) {
        playlist = pl;
    }

    /**
     * Updates both the field used in broadcasts and the stored preference; commit writes
     * synchronously, so the static checks see the new status once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305682.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts as both loading and saving, because an expand can be followed by a save
     * within the same request.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gives UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    private static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305682.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sends the current status name so a receiver can tell which step failed; filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    public Audio305682_PlaylistManager() {
        super("Audio305682_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel intent is still passed to super below, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone, so the file being written is not
        // marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING)
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day. A value of 0 or less
                // turns off the age check in loadPlaylist.
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename skips the load entirely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled request never
                    // publishes a playlist.
                    if (cancelled || loader != null && loader.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl != null) { //FRESH data
                        if (pl != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_LOADED);
                            result.addCategory(BROADCAST_CATEGORY);
                            playlist = pl;
                            result.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(result);
                        }
                    } else {
                        // pl is null here, and the status set by loadPlaylist, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, tells receivers why.
                        Intent result = new Intent();
                        result.setAction(BROADCAST_NOT_LOADED);
                        result.addCategory(BROADCAST_CATEGORY);
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(result);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the whole expand on the same base playlist even if
                // setPlaylist runs on another thread meanwhile.
                Playlist basePlaylist = playlist;
                String playlistId;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    // All four resource ids must be supplied; a missing one stays 0 and is passed
                    // straight to getStringArray.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename turns saving off.
                    boolean save = (filename != null && !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist pl = null;
                    // A cancel that arrived before this point returns at once without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.baseUrl);
                            if (expander != null) {
                                String[] files = res.getStringArray(files_res_id);
                                String[] titles = res.getStringArray(titles_res_id);
                                String[] descriptions = res.getStringArray(descriptions_res_id);
                                String[] track_types = res.getStringArray(track_types_res_id);
                                // The expander takes the base playlist's title, description,
                                // folder and track type before expand runs on the four arrays.
                                Playlist.PlaylistExpander exp = expander;
                                exp.title = basePlaylist.title;
                                exp.description = basePlaylist.description;
                                exp.folder = basePlaylist.folder;
                                exp.trackType = basePlaylist.trackType;
                                pl = exp.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // A cancel during expand wins over a built playlist, which is then dropped
                    // rather than published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (pl != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_EXPANDED);
                            result.addCategory(BROADCAST_CATEGORY);
                            // The expanded playlist replaces the shared one before EXPANDED is
                            // sent, and any save comes after, so receivers see EXPANDED before
                            // SAVED.
                            playlist = pl;
                            result.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            sendBroadcast(result);
                        }
                        if (save)
                            savePlaylist(pl, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // With no current playlist or an empty filename, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }

            // cancelling is handled in onStartCommand()
            else if (ACTION_CANCEL.equals(action)) {}
        }
    }

    /**
     * Returns null for stale, missing, failed or cancelled loads. A failed load sets
     * ERROR_LOADING; a cancelled load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist pl = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // started.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age_millisecs = nowMillisecs - loader.lastModified;
                    // Example: with the default limit of 86,400,000 ms, a file modified two hours
                    // earlier has an age of 7,200,000 ms and is read as FRESH; a modified time in
                    // the future gives a negative age and counts as STALE unless the check is off.
                    if (max_age_millisecs <= 0L
                            || age_millisecs >= 0L && age_millisecs <= max_age_millisecs) {
                        pl = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                pl = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                pl = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Wraps the playlist in a new PlaylistFile held in loader, the field a cancel request marks,
     * then sends SAVED with the filename or an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_SAVED);
                    intent.addCategory(BROADCAST_CATEGORY);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
