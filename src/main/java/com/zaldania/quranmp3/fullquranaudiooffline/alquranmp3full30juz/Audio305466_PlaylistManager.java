/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist file with a freshness
 * check, expanding the current playlist from string-array resources, and saving it. The playlist
 * being worked on sits in one static field, so a successful load or expansion replaces what later
 * EXPAND and SAVE requests use. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, which lets the static isLoading, isSaving and isExpanding queries
 * answer from any context. Results go out as broadcasts carrying the filename or playlist id. A
 * CANCEL request is acted on in onStartCommand so it can reach a job that is already running.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305466_PlaylistManager extends IntentService {

    /**
     * The name passed to super is the name IntentService gives its worker thread.
     */
    public Audio305466_PlaylistManager() {
        super("Audio305466_PlaylistManager");
    }

    ///////////////////////////////////////////////////////////////////////////
    // Static members
    ///////////////////////////////////////////////////////////////////////////

    private static Playlist currentPlaylist;

    /**
     * Returns what the last successful LOAD or EXPAND stored, or what setCurrentPlaylist set; it
     * is null until one of these runs.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio305466_PlaylistManager.currentPlaylist = playlist;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Instance variables
    ///////////////////////////////////////////////////////////////////////////

    private volatile Playlist.PlaylistFile loader;
    /**
     * The loader and expander fields are written on the worker thread but read by onStartCommand
     * and onDestroy on the main thread, hence volatile, so a cancel sees the job in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request and not cleared anywhere in this class, so after a cancel every
     * later check in this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read it,
     * while other components go through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public static final String PLAYLIST_PREFS_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305466.PlaylistManager";

    /**
     * commit writes synchronously, so the stored STATUS is already updated when any broadcast that
     * follows a setStatus call is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences =
                getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both queries return true
     * during an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Yields UNKNOWN when no status was ever stored; otherwise the stored string is turned back
     * into the enum by its name.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The STATUS extra lets receivers tell ERROR_LOADING, ERROR_SAVING, CANCELLED_LOADING and the
     * expansion errors apart on the single ERROR action; filename and playlist id are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305466.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null when the file is missing, stale, unreadable, cancelled or failed. On cancel
        // the status is left as the caller set it; on failure it is ERROR_LOADING.
        Playlist playlist = null;

        // Kept in a field rather than a local so onStartCommand and onDestroy can mark it
        // CANCELLED while load runs.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Use the current time as a reference for determining if the playlist
                // is stale (as indicated by the maxAge parameter).
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with the default maxAge of 86400000 ms and a file last modified 25
                    // hours earlier, age is 90000000, which exceeds maxAge, so the status becomes
                    // STALE and null is returned.
                    long age = now - loader.lastModified;

                    // A maxAge of zero or less turns the freshness check off; a negative age,
                    // meaning a timestamp later than now, is treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // FRESH is set only after read returns, so a read that throws ends in an
                        // IOException catch instead.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path at
        // the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves the loader alone so the file write can
            // finish.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305466.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // This early return means the trailing error code runs only when the input was
                // invalid or save threw.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Service lifecycle methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService hands intents to onHandleIntent one at a time on its worker thread, so a
        // queued CANCEL would only run after the current job; checking it here, on the main
        // thread, flags the running job at once.
        if (intent != null) {
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305466.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // The CANCEL intent is still passed on to the queue, where onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Only a loader that is still running or pending is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305466.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                // The default maxAge, 24*60*60*1000, is one day, 86400000 ms.
                long maxAge = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so even a playlist that loaded
                    // fully is dropped and CANCELLED_LOADING reported if a cancel arrived
                    // meanwhile.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // The playlist was successfully loaded.
                        if (playlist != null) {
                            // Broadcast success
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305466.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sending, so receivers of
                            // PLAYLIST_LOADED, which carries only the filename, can fetch the
                            // playlist with getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // The playlist was not loaded: the file is missing,
                        // stale or could not be read.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
                else {
                    // Reached for a null or empty filename; no load is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305466.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works from the playlist the last LOAD or EXPAND stored; without one
                // the request ends in ERROR_EXPANDING with no id in the broadcast.
                Playlist source = currentPlaylist;
                if (source != null) {
                    // The source id is captured so error broadcasts name the playlist that was
                    // being expanded.
                    String playlistId = source.id;

                    // Each extra is a string-array resource id read through getResources; zero is
                    // what comes back when the extra is absent.
                    int filesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                    // A save needs the flag and a non-empty name.
                    boolean save = filename != null && !"".equals(filename) && intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else if (source != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand runs, so a CANCEL
                            // arriving during expansion can call cancel on it.
                            expander = new Playlist.PlaylistExpander(source.id, source.baseUrl);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expanded playlist takes its title, description, folder and
                                // track type from the source; only the per-track lists come from
                                // the resources.
                                expander.title = source.title;
                                expander.description = source.description;
                                expander.folder = source.folder;
                                expander.trackType = source.trackType;

                                playlist = expander.expand(files, titles, descs, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand takes precedence over any playlist expand returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as currentPlaylist, so a
                            // later SAVE writes the expanded form.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }

                        // Saving follows the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error, and the
                        // status moves on from EXPANDED through SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        // Reached when resources were unavailable or expand built no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305466.PlaylistManager.action.SAVE".equals(action)) {
                // For valid input savePlaylist sets SAVING again; for invalid input this SAVING is
                // replaced by ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305466.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }
}
