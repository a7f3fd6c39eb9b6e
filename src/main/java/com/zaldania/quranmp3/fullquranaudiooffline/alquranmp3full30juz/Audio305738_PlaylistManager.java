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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * worker thread and reports the results through broadcasts.
 */
public class Audio305738_PlaylistManager extends IntentService {

    // Locations in SharedPreferences for keeping the state of the
    // current task.
    // Preferences identifier.
    private static final String SHARED_PREFS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305738.PlaylistManager";
    // Preferences key to store the current playlist status.
    private static final String STATUS = "STATUS";

    // Broadcasts made by this IntentService
    public static final String PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305738.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcasts go out with CATEGORY_DEFAULT, so a receiver's filter has to match both the action
     * and that category.
     */
    public static final String PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305738.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305738.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Every failure path sends this action, with STATUS_CODE set to the PlaylistStatus name that
     * was current at the time.
     */
    public static final String PLAYLIST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305738.PlaylistManager.broadcast.ERROR";

    // Extras sent to this IntentService
    public static final String FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
    /**
     * Extra keys use a different prefix from the action and broadcast strings, so always refer to
     * them through these constants.
     */
    public static final String FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extras returned from this IntentService
    public static final String PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus constant name, which PlaylistStatus.valueOf can read back.
     */
    public static final String STATUS_CODE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";

    // Actions handled by this IntentService
    private static final String ACTION_LOAD_PLAYLIST = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305738.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305738.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305738.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305738.PlaylistManager.action.CANCEL";

    // The current playlist.
    private static Playlist currentPlaylist = null;
    // The status of the current operation.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // An object for loading or saving playlists associated with
    // the current operation.
    private volatile Playlist.PlaylistFile loader = null;
    // An object for expanding playlists associated with
    // the current operation.
    private volatile Playlist.PlaylistExpander expander = null;
    // Indicates whether the current operation has been cancelled.
    private volatile boolean cancelled = false;

    /** Default constructor */
    public Audio305738_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio305738_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread while onHandleIntent may still be running on the worker thread. A
     * save is left running; only a pending or running load or expand is asked to stop.
     */
    @Override
    public void onDestroy() {

        // If this IntentService is being destroyed while it is
        // doing something other than saving a playlist
        // then tell the loader to stop.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            // The loader is stopped by setting its state directly, while the expander is stopped
            // through cancel().
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Loads a playlist from disk
     * 
     * @param filename
     *            A {@link String} containing a fully qualified path to the file to load.
     * @param maxAgeInMillisecs
     *            A {@link Long} containing the maximum age in milliseconds that the playlist may be, or 0 or less
     *            for no limit.
     * @return A {@link Playlist} object if successful otherwise null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {

        Playlist playlist = null;

        // The field is replaced before loading so that a cancel arriving in onStartCommand reaches
        // this loader.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load does not change the status here. It stays at whatever the
                // caller last set. A failed load sets ERROR_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    // The loader was cancelled or did not succeed.
                    playlist = null;
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with lastModified 1000 ms before now and a limit of 86400000, the
                    // age is 1000 and the playlist counts as fresh. A negative age (timestamp
                    // after now) counts as stale unless the limit is 0 or less.
                    long age = now - loader.lastModified;
                    if (maxAgeInMillisecs <= 0 || age >= 0 && age <= maxAgeInMillisecs) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // The file is stale.
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This must come before the IOException handler because FileNotFoundException is a
                // subclass of it.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the current playlist.
     * <br>
     * 
     * @return A {@link Playlist} object or null if one has not yet been loaded.
     */
    static Playlist getCurrentPlaylist() {
        // Process-wide and static, so it is null again after the process restarts, until a load or
        // expand sets it.
        return currentPlaylist;
    }

    /**
     * Sets the playlist being used by the application. The playlist is not saved but will
     * be available to all activities until overwritten or the process is terminated.
     * <br>
     * 
     * @param playlist A {@link Playlist} object.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to disk
     * <br>
     * 
     * @param playlist
     *            A {@link Playlist} to be saved.
     * @param filename
     *            A {@link String} containing a fully qualified path to the file to which the playlist should be
     *            saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null or empty filename, or a null playlist, gives ERROR_SAVING. If the filename is
        // null, the FILENAME extra is left out of the error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            // Bail
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so onStartCommand can cancel it. onDestroy skips the loader while
        // the status is SAVING.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast goes out, so a receiver calling isSaving
                // already gets false.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME, filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the current status of the service and writes it to the shared preferences.
     * <br>
     * 
     * @param v
     *            The current state of the service. See {@link PlaylistStatus} for the valid values.
     */
    private void setStatus(PlaylistStatus v) {

        // The field is set first because broadcastError reads status, not the stored preference.
        this.status = v;

        // Also write the status to persistent storage so that it
        // can be loaded and displayed by the application.
        SharedPreferences p = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(STATUS, v.name());
                // commit() writes synchronously, so the stored status is already in place before
                // the broadcast that follows each setStatus call.
                e.commit();
            }
        }

    }

    /**
     * Broadcasts the current status as an error.
     * <br>
     * 
     * @param filename
     *            A {@link String} containing a fully qualified path to the file associated with the current status.
     * @param playlistID
     *            A {@link String} containing the id of the playlist.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // This reports the last status set, so callers must call setStatus before broadcastError.
        intent.putExtra(STATUS_CODE, status.name());

        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }

        if (playlistID != null) {
            intent.putExtra(PLAYLIST_ID, playlistID);
        }

        sendBroadcast(intent);
    }

    /**
     * Returns the current status of the service or UNKNOWN if it cannot be determined.
     * <br>
     * 
     * @param c
     *            A ContextWrapper object through which the shared preferences can be accessed.
     */
    private static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This reads the stored value, not the live field. If the process dies mid-task, the
        // stored value stays at LOADING, EXPANDING or SAVING.
        SharedPreferences p = c.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (p != null && p.contains(STATUS)) {
            String statusStr = p.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string no longer names a
            // PlaylistStatus constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    /**
     * Returns whether the process is busy expanding.
     * <br>
     * 
     * @param c
     *            A ContextWrapper object through which the shared preferences can be accessed.
     * @return boolean True if the playlist manager is currently expanding otherwise false.
     */
    static boolean isExpanding(ContextWrapper c) {
        // Only the stored EXPANDING value counts.
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the process is busy loading or expanding.
     * <br>
     * 
     * @param c
     *            A ContextWrapper object through which the shared preferences can be accessed.
     * @return boolean True if the playlist manager is currently loading or expanding otherwise false.
     */
    static boolean isLoading(ContextWrapper c) {
        // EXPANDING is reported as loading as well.
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the process is busy saving or expanding.
     * <br>
     * 
     * @param c
     *            A ContextWrapper object through which the shared preferences can be accessed.
     * @return boolean True if the playlist manager is currently saving or expanding otherwise false.
     */
    static boolean isSaving(ContextWrapper c) {
        // EXPANDING is reported as saving as well, and isLoading also returns true for it.
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before validation, so isLoading is true for the whole request,
                // even one rejected for its filename.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // Defaults to one day.
                long maxAgeInMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // The 86400000 ms default is 24 × 60 × 60 × 1000. A value of 0 or less accepts
                    // a file of any age.
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Checked after loading because a cancel can arrive on the main thread while
                    // load runs. The expander check also sees an expander left over from an
                    // earlier expand.
                    if (cancelled || loader != null && loader.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        // Bail. The current operation has been cancelled by the user.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Bail. Could not load the playlist for some reason.
                        // This can indicate either that an error occurred or
                        // the previous result has just gone stale.
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(STATUS_CODE, status.name());
                        broadcast.putExtra(FILENAME, filename);
                        sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        // Succeeded.
                        Intent broadcast = new Intent();
                        // The status stays FRESH from loadPlaylist. The current playlist is set
                        // before sendBroadcast, so receivers can read it through
                        // getCurrentPlaylist().
                        broadcast.setAction(PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Keep the loaded playlist as the current one.
                        Audio305738_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcast.putExtra(FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Resources r = null;
                // The playlist to be expanded is the current one.
                Playlist expand = Audio305738_PlaylistManager.getCurrentPlaylist();
                // Expanding needs a current playlist, so a load must have succeeded first.
                if (expand == null) {
                    // Bail.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // All four resource ids are needed. A missing extra reads as 0, and getStringArray
                // rejects that with Resources.NotFoundException.
                int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(FILENAME);
                // A null or empty filename turns saving off.
                boolean saveToDisk = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false)
                                && filename != null && !"".equals(filename);
                // cancelled is never reset, so after a cancel every later load or expand run by
                // this instance reports as cancelled.
                if (cancelled) {
                    // Bail. The current operation has been cancelled by the user.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expand.id);
                    return;
                } else if (expand != null && (r = getResources()) != null
                        && (expander = new Playlist.PlaylistExpander(expand.id,
                        expand.baseUrl)) != null) {
                    // Build the expanded playlist from the resource arrays.
                    String[] files = r.getStringArray(filesResId);
                    String[] titles = r.getStringArray(titlesResId);
                    String[] descriptions = r.getStringArray(descriptionsResId);
                    String[] trackTypes = r.getStringArray(trackTypesResId);
                    // Carry over the metadata of the playlist being expanded.
                    expander.description = expand.description;
                    expander.title = expand.title;
                    expander.folder = expand.folder;
                    expander.trackType = expand.trackType;
                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                }

                // Checked after build because a cancel from onStartCommand can arrive while tracks
                // are being added.
                if (expander != null && expander.isCancelled()) {
                    // Bail. The current operation has been cancelled by the user.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expand.id);
                } else if (playlist == null) {
                    // Bail. Could not expand the playlist for some reason.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expand.id);
                } else if (playlist != null) {
                    // Succeeded.
                    setStatus(PlaylistStatus.EXPANDED);
                    // EXPANDED is stored and broadcast before any save. The save then moves the
                    // status on to SAVED or ERROR_SAVING, so PLAYLIST_SAVED always follows
                    // PLAYLIST_EXPANDED.
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist becomes the current one.
                    Audio305738_PlaylistManager.setCurrentPlaylist(playlist);
                    broadcast.putExtra(PLAYLIST_ID, playlist.id);
                    sendBroadcast(broadcast);

                    if (saveToDisk) {
                        savePlaylist(playlist, filename);
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                String filename = intent.getStringExtra(FILENAME);
                setStatus(PlaylistStatus.SAVING);
                // If nothing has been loaded or expanded yet, this passes null and savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(Audio305738_PlaylistManager.getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. This is the only place a cancel can
     * reach work already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A cancel request stops the running task right away
        // instead of waiting in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() ends the service, so requests still waiting in the queue are not
                // handled. The running onHandleIntent still finishes.
                stopSelf();
            }
        }

        // super queues every intent, including a cancel, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

}
