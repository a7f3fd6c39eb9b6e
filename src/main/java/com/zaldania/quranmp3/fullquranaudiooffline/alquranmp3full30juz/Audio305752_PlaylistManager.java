/*
 * An IntentService that loads, expands and saves a shared Playlist on its worker thread and
 * reports each outcome by broadcast. onHandleIntent branches on the intent action. LOAD reads a
 * file through Playlist.PlaylistFile and applies an age limit. EXPAND builds a new playlist from
 * the current one plus four string-array resources through Playlist.PlaylistExpander, and may then
 * save it. SAVE writes the current playlist to a file. A successful LOAD or EXPAND result is
 * stored in the static currentPlaylist. Every status change goes both to a field and to private
 * shared preferences, so the static isLoading, isSaving and isExpanding checks work without a
 * service instance. CANCEL is acted on in onStartCommand, which sets volatile flags that the
 * worker checks after loading or expanding.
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
 * IntentService queues intents and handles them one at a time in arrival order, so a LOAD, EXPAND
 * or SAVE never overlaps another; only CANCEL bypasses the queue through onStartCommand.
 */
public class Audio305752_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file that holds the single STATUS entry written by setStatus
     * and read by getStatus.
     */
    private static final String SHARED_PREFS_KEY =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305752.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    public static final String ACTION_LOAD =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305752.PlaylistManager.action.LOAD";

    public static final String ACTION_SAVE =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305752.PlaylistManager.action.SAVE";

    public static final String ACTION_EXPAND =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305752.PlaylistManager.action.EXPAND";

    public static final String ACTION_CANCEL =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305752.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_FILES_RES_ID =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";

    public static final String PLAYLIST_LOADED =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305752.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String PLAYLIST_EXPANDED =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305752.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String PLAYLIST_SAVED =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305752.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String PLAYLIST_NOT_LOADED =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_ERROR =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305752.PlaylistManager.broadcast.ERROR";
    
    /**
     * Shared by every caller through the static getter and setter, and outlives any one service
     * instance; the worker thread replaces it only after a successful LOAD or EXPAND.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and change
     * them while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets this, and only to true; nothing in this class resets it, so it
     * stays set for the rest of this instance's life.
     */
    private volatile boolean cancelRequested;

    /**
     * In-memory copy of the last status, which broadcastError and the PLAYLIST_NOT_LOADED branch
     * put into their broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio305752_PlaylistManager() {
        super("Audio305752_PlaylistManager");
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        // EXPANDING makes both isLoading and isSaving true, since an expand can end with a save.
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives UNKNOWN when no status has been stored; otherwise it maps the stored enum name, as
     * written by setStatus, back through valueOf.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            final String str = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(str);
        }
        return status;
    }

    /**
     * The field is set first, then the preference is written with commit, which is synchronous, so
     * a static check made after setStatus returns already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null unless the file was read and is young enough. maxAge <= 0 turns the age check
     * off. A negative age, meaning a timestamp later than now, counts as stale. If init ends
     * cancelled, no status is set here and LOADING remains; if it fails, ERROR_LOADING is set.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader == null) return playlist;

        try {
            // now is taken before load, so the time spent loading does not count toward the file's
            // age; for example, now 10,000 and lastModified 4,000 give an age of 6,000, which is
            // fresh under the one-day default.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
                final long age = now - loader.lastModified;
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    // The file is parsed only after the age check passes, so a stale file is never
                    // read.
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException  fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and goes straight to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);

                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Reached both on invalid input and when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reports the status field as it stands, so callers set the failure status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save in progress finishes;
        // otherwise a running or pending load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored and changes no status.
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename check, so a bad request still passes through
            // LOADING before ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is one day.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

            Playlist playlist = null;

            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAge);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // If the load was cancelled, broadcast an error instead of the result.
            if (cancelRequested || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                // This is checked before the result, so a playlist that was read before the cancel
                // arrived is thrown away and never published.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                // If the playlist exists and is still useful, then broadcast a PLAYLIST_LOADED message.
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is published before the broadcast, so a receiver that calls
                    // getCurrentPlaylist gets the new one.
                    Audio305752_PlaylistManager.setCurrentPlaylist(playlist);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                }
            } else {
                // The playlist was not found, too old to be useful or could not be read. Broadcast failure.
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Here status is NOT_FOUND, STALE or ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            Playlist playlist = null;
            setStatus(PlaylistStatus.EXPANDING);

            // EXPAND works on the current playlist; if there is none, control goes to the final
            // else with ERROR_EXPANDING and no playlist id.
            Playlist currentPlaylist = Audio305752_PlaylistManager.getCurrentPlaylist();
            String playlistId = null;
            if (currentPlaylist != null) {
                playlistId = currentPlaylist.id;

                // Each of the four resource ids defaults to 0, which is not a valid resource id,
                // so getStringArray would throw Resources.NotFoundException; the caller must
                // supply all four.
                final int playlistFilesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                final int playlistTitlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                final int playlistDescriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                final int playlistTrackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                final boolean save;

                // A null or empty filename leaves save false.
                if (filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    save = true;
                } else {
                    save = false;
                }

                // A cancel that arrived before expansion started avoids reading the resources and
                // building anything.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the current playlist's id and baseUrl, so the
                        // expanded playlist keeps the same identity.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.baseUrl);
                        if (expander != null) {
                            final String[] files =
                                    resources.getStringArray(playlistFilesResId);

                            final String[] titles =
                                    resources.getStringArray(playlistTitlesResId);

                            final String[] descriptions =
                                    resources.getStringArray(playlistDescriptionsResId);

                            final String[] trackTypes =
                                    resources.getStringArray(playlistTrackTypesResId);

                            // Copy the playlist's own fields before expand builds the tracks.
                            expander.title = currentPlaylist.title;
                            expander.description = currentPlaylist.description;
                            expander.folder = currentPlaylist.folder;
                            expander.trackType = currentPlaylist.trackType;

                            // expand uses the four arrays, and build produces the new Playlist; a
                            // cancel during this step is caught by the isCancelled check below.
                            playlist = expander.expand(
                                    files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // If the expand was cancelled, broadcast an error instead of the result.
                if (expander != null && expander.isCancelled()) {
                    // A cancelled expand reports the original playlist's id, saved in playlistId
                    // before the expansion began.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Publish the expanded playlist and broadcast a PLAYLIST_EXPANDED message.
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The new playlist replaces the current one before the broadcast, so
                        // receivers read the expanded version.
                        Audio305752_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(broadcast);
                    }

                    // The save comes after the EXPANDED broadcast; savePlaylist then moves the
                    // status to SAVING and then SAVED, or to ERROR_SAVING, so EXPANDED is not the
                    // final stored status when saving.
                    if (save) savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // If there is no current playlist, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(Audio305752_PlaylistManager.getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * CANCEL is handled here, on the main thread, because a queued intent would reach
     * onHandleIntent only after the current work had finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf leads to onDestroy, which also cancels any running loader or expander.
                stopSelf();
            }
        }

        // The super call still queues the CANCEL intent, which does nothing when it reaches
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
