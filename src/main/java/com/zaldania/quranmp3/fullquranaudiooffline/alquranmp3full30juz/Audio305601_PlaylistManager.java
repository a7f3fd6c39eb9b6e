package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent for one intent at a time on a worker thread, while
 * onStartCommand runs on the main thread. That lets CANCEL reach a LOAD or EXPAND that is already
 * running. The status is mirrored into SharedPreferences so the static
 * isLoading/isSaving/isExpanding checks can read it from any context. currentPlaylist is static,
 * so it outlives this service instance.
 */
public class Audio305601_PlaylistManager extends IntentService {
    /** Holds the currently loaded playlist. */
    private static Playlist currentPlaylist;
    /** Task used to load or save a playlist file. */
    private volatile Playlist.PlaylistFile loadTask;
    /** Task used to expand the contents of a playlist. */
    private volatile Playlist.PlaylistExpander expandTask;
    /** Whether the manager was asked to cancel. */
    private volatile boolean cancelled;
    /** The current status of the playlist manager service. */
    private volatile PlaylistStatus status;

    public Audio305601_PlaylistManager() {
        super("Audio305601_PlaylistManager");
        // Only the in-memory field starts as UNKNOWN. The stored status keeps the last value
        // written until setStatus runs again.
        status = PlaylistStatus.UNKNOWN;

        // All other initialization done by base class and/or onCreate().
    }

    /**
     * Gets the currently loaded {@link Playlist}.
     * @return The currently loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads a playlist file with the given file name.
     * @param filename The name of the file to load.
     * @param maxAge The oldest age in milliseconds of a playlist file. If
     * the playlist file is older, the data will not be loaded. If zero,
     * no age limit will be applied.
     * @return The loaded Playlist data object.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loadTask = new Playlist.PlaylistFile();
        if (loadTask != null) {
            try {
                // The time is taken before load(), so time spent opening the file does not add to
                // the file's age.
                long now = System.currentTimeMillis();

                loadTask.load(this, filename);
                // If anyone cancel us, we will quit.
                if (!loadTask.isCancelled() && !loadTask.isFailed()) {
                    // Example: lastModified one hour before now gives age 3600000, which is within
                    // the default maxAge of 86400000 (24 h). A file stamped in the future gives a
                    // negative age and counts as STALE.
                    long age = now - loadTask.lastModified;
                    // Any maxAge of zero or below turns off the age check. If load() reported a
                    // cancel, no status is set and null is returned; an error sets ERROR_LOADING.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loadTask.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (loadTask.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Sets the currently loaded playlist.
     * @param playlist The new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist file with the given name.
     * @param playlist The playlist to save.
     * @param filename The name to use as the base filename for the
     * playlist file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING plus an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The save task is stored in loadTask so that CANCEL can mark it cancelled. onDestroy
            // leaves it alone while the status is SAVING.
            loadTask = new Playlist.PlaylistFile(playlist);
            if (loadTask != null) {
                try {
                    loadTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast that the playlist was saved successfully.
                    Intent broadcast = new Intent();
                    broadcast.setAction(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305601.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);

                    // Returning here skips the error status and error broadcast below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the current status of this service.
     * @param newStatus The new status to set.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // The preference file name and the "STATUS" key must match getStatus(). commit() writes
        // synchronously, so the new status is readable before any broadcast that follows.
        SharedPreferences prefs = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305601.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS",
                        newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an intent notifying that an error occurred.
     * @param filename The filename of the playlist being operated upon.
     * @param id The id of the playlist being operated upon.
     */
    private void broadcastError(String filename, String id) {
        // The current status is sent as an extra, so callers must call setStatus before this.
        Intent broadcast = new Intent();
        broadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305601.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
        if (id != null)
            broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", id);
        sendBroadcast(broadcast);
    }

    /**
     * Indicates whether or not the playlist manager is expanding a
     * playlist.
     * @param context The Context that is calling this method.
     * @return Boolean indicating whether or not the playlist manager is
     * expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether or not the playlist manager is loading or expanding
     * a playlist file.
     * @param context The Context that is calling this method.
     * @return Boolean indicating whether or not the playlist manager is
     * loading or expanding a playlist file.
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving
        // both return true.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether or not the playlist manager is saving or expanding
     * a playlist file.
     * @param context The Context that is calling this method.
     * @return Boolean indicating whether or not the playlist manager is
     * saving or expanding a playlist file.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets the current status of this service.
     * @param context The Context that is calling this method.
     * @return The current PlaylistStatus of the playlist manager.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305601.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // No creation tasks.
    }

    @Override
    public void onDestroy() {
        // A running save is allowed to finish. Only a load is marked cancelled, and only when the
        // status is not SAVING.
        if (status != PlaylistStatus.SAVING && loadTask != null &&
                (loadTask.isPending() || loadTask.isRunning())) {
            loadTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expandTask != null &&
                (expandTask.isRunning() || expandTask.isPending()))
            expandTask.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Do the following tasks on a background thread.
        if (intent != null) {
            String action = intent.getAction();
            // LOAD: when no MAX_AGE_MILLISECS extra is given, maxAge defaults to 86400000 ms (24
            // h).
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305601.PlaylistManager.action.LOAD".equals(action)) {
                // Load a playlist file.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxAge = intent.getLongExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename is reported as ERROR_LOADING without touching any
                // file.
                if (filename != null && !"".equals(filename)) {
                    // After the load, a cancel from CANCEL, from the load task or from the expand
                    // task is checked again before anything is published.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Make sure nothing was cancelled meanwhile.
                    if (!cancelled && (loadTask == null ||
                                    !loadTask.isCancelled()) &&
                            (expandTask == null || !expandTask.isCancelled())) {
                        // A null result covers stale, not found, load error and a cancel inside
                        // load(). The STATUS extra tells receivers which one happened.
                        if (loadedPlaylist != null) {
                            // If we got a new playlist, broadcast that it loaded
                            // OK so that it can be expanded.
                            if (loadedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305601.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Keep track of the loaded playlist.
                                currentPlaylist = loadedPlaylist;

                                // currentPlaylist is already set at this point, so receivers of
                                // PLAYLIST_LOADED can read it through getCurrentPlaylist().
                                broadcast.putExtra(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(
                                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra(
                                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // The loaded playlist is dropped and currentPlaylist keeps its previous
                        // value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305601.PlaylistManager.action.EXPAND".
                    equals(action)) {
                // Expand the currently loaded playlist.
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static currentPlaylist. If it is null, the result is
                // ERROR_EXPANDING with a null id.
                Playlist playlist = currentPlaylist;
                String id = null;
                if (playlist != null) {
                    id = playlist.id;
                    // All four resource IDs must be supplied. 0 is not a valid resource ID, and
                    // getStringArray throws for it.
                    int filesID = intent.getIntExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesID = intent.getIntExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsID = intent.getIntExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesID = intent.getIntExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                    // A missing or empty FILENAME turns saving off.
                    boolean save = filename != null && !"".equals(filename) && intent.
                            getBooleanExtra(
                                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    // A CANCEL that arrived before the expand starts skips the expand entirely.
                    if (cancelled) {
                        playlist = null;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expandTask = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.baseUrl);
                            if (expandTask != null) {
                                String[] files = res.getStringArray(filesID);
                                String[] titles = res.getStringArray(titlesID);
                                String[] descriptions =
                                        res.getStringArray(descriptionsID);
                                String[] trackTypes =
                                        res.getStringArray(trackTypesID);

                                // The loaded playlist's metadata is copied into the expander so
                                // the built playlist keeps it.
                                expandTask.title = playlist.title;
                                expandTask.description =
                                        playlist.description;
                                expandTask.folder = playlist.folder;
                                expandTask.trackType = playlist.trackType;
                                playlist = expandTask.expand(files, titles,
                                        descriptions, trackTypes).build();
                            } else
                                playlist = null;
                        } else
                            playlist = null;
                    }

                    // A cancel before or during expand takes priority over any result, and the
                    // expanded playlist is discarded.
                    if (cancelled || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        // EXPANDED is set and broadcast first. An optional save afterwards moves
                        // the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // Broadcast that the playlist was expanded OK.
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Remember the new expanded playlist.
                            currentPlaylist = playlist;

                            broadcast.putExtra(
                                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }

                        // If saving was requested, save the newly-expanded
                        // playlist.
                        if (save)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305601.PlaylistManager.action.SAVE".equals(action)) {
                // Save the currently loaded playlist file.
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes currentPlaylist. If none is loaded, savePlaylist reports
                // ERROR_SAVING.
                String filename = intent.getStringExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305601.PlaylistManager.action.CANCEL".
                    equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread so it takes effect while the worker thread
            // is busy. It is still passed to super, where onHandleIntent ignores it.
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305601.PlaylistManager.action.CANCEL".equals(action)) {
                // volatile, so the worker thread sees the flag between its steps.
                cancelled = true;
                if (loadTask != null)
                    loadTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                // stopSelf() without a start ID stops the service even when other intents are
                // still pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
