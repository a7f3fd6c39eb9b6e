/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast with category DEFAULT. onHandleIntent dispatches
 * on the action: LOAD reads a file through Playlist.PlaylistFile and checks its age, EXPAND builds
 * a new playlist from four string-array resources with Playlist.PlaylistExpander, and SAVE writes
 * the current playlist. A loaded or expanded playlist is kept in a static field that callers read
 * and write through static methods. Each status change is also written to private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read it from any
 * context. A CANCEL intent is handled in onStartCommand, which flags the running loader and
 * expander.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This is an IntentService that avoids possible UI delays by doing things like loading/saving.
 * It broadcasts a result when it's done with an intent.
 * You can also check its last reported status by calling isExpanding, isLoading, or isSaving,
 * or you can get the current playlist via getCurrentPlaylist.
 * You start the service with an intent and appropriate extras,
 * then get the filename from your broadcast receiver and ask for the playlist with getCurrentPlaylist.
 */
public class Audio305570_PlaylistManager extends IntentService {
    private static final String PREFS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305570.PlaylistManager";
    public static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305570.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305570.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305570.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305570.PlaylistManager.action.CANCEL";
    public static final String PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305570.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305570.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305570.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305570.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String KEY_STATUS = "STATUS";
    /**
     * Last status set by updateStatus. It is volatile because onDestroy runs on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared with callers through getCurrentPlaylist and setCurrentPlaylist. A
     * successful load or expand replaces it, and SAVE and EXPAND read from it.
     */
    private static Playlist currentPlaylist=null;
    /**
     * The file helper for the load or save now running. It is held in a field so that
     * onStartCommand and onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset here, so any later LOAD or EXPAND handled by
     * this same service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    public Audio305570_PlaylistManager() {
        // The name passed to super becomes the name of the worker thread.
        super("Audio305570_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled or failed, and is fresh
     * enough; otherwise it returns null. The reason is left in status as NOT_FOUND, ERROR_LOADING
     * or STALE. On a cancel, status is left untouched so that onHandleIntent can report
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            return result;
        }
        try {
            // now is taken before the load, so age is measured from when the request began rather
            // than after a slow read.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                // They cancelled loading asynchronously, or the load failed -- we're done.
                if (!loader.isCancelled()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            }
            // Example: with the default maxAgeMillis of 86,400,000, a file modified 90,000,000 ms
            // ago is STALE. A negative age, meaning a modification time ahead of the clock, is
            // also stale. A maxAgeMillis of 0 or less skips the check entirely.
            final long age = now - loader.lastModified;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                // Don't use obsolete files.
                updateStatus(PlaylistStatus.STALE);
            }
            else {
                // FRESH is set only after read succeeds, so an IOException thrown by read leads to
                // ERROR_LOADING instead.
                result = loader.read(this);
                updateStatus(PlaylistStatus.FRESH);
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come before
            // the general one for NOT_FOUND to be reported.
            updateStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistFile built from it. On success it sets SAVED and
     * broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or
     * an IOException sets ERROR_SAVING and broadcasts ERROR.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before writing because onDestroy checks for it and leaves the shared
        // loader running rather than cancelling a save in progress.
        updateStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
            // Returning here skips the error path below, which is reached only after an
            // IOException.
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Stores the status in memory and persists its enum name under KEY_STATUS. commit writes
     * synchronously on this worker thread, so a later getStatus from another context sees the new
     * value.
     */
    private void updateStatus(final PlaylistStatus newstatus) {
        status = newstatus;
        final SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newstatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name with the ERROR broadcast so receivers can tell which failure
     * occurred. For that reason it is always called after updateStatus. The filename and playlist
     * id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus stat = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand can end
        // with a save.
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus stat = getStatus(context);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it works without a reference to the service and returns
     * UNKNOWN when nothing has been stored. valueOf throws if the stored text is not a
     * PlaylistStatus name.
     */
    private static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sp != null && sp.contains(KEY_STATUS)) {
            stat = PlaylistStatus.valueOf( sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()) );
        }
        return stat;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled, except while status is SAVING, so that a
        // save using the same loader field can finish. A running or pending expander is always
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        final Intent resultIntent;
        final String filename;
        if (ACTION_LOAD.equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // 24 * 60 * 60 * 1000 equals 86,400,000, which fits in an int and is widened to long.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours by default.
            // Load the filename.
            if (filename == null || "".equals(filename)) {
                // A missing or empty filename fails before any file access and is reported as
                // ERROR with ERROR_LOADING.
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after the load and takes priority over the result, so a
            // cancel is reported as CANCELLED_LOADING even when a playlist was read.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null) {
                // The status extra lets the receiver tell STALE, NOT_FOUND and ERROR_LOADING
                // apart.
                resultIntent = new Intent();
                resultIntent.setAction(PLAYLIST_NOT_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_STATUS, status.name());
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(resultIntent);
            }
            else if (playlist != null) {
                resultIntent = new Intent();
                resultIntent.setAction(PLAYLIST_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is published before the broadcast, so a receiver that calls
                // getCurrentPlaylist sees the new one.
                currentPlaylist = playlist;
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(resultIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            final boolean saveAfterExpanding;
            final Playlist newplaylist;
            // currentPlaylist is read once into a local, so every later step uses the same
            // snapshot even if setCurrentPlaylist changes the static field meanwhile.
            final Playlist current = currentPlaylist;
            if (current == null)  {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = current.id;
            // A missing extra yields resource id 0, which getStringArray rejects with
            // Resources.NotFoundException, so the caller must supply all four ids.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null or empty filename turns the save off.
            saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // A cancel that arrives before the build stops the expand early and reports the id of
            // the current playlist.
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                newplaylist = null;
                return;
            }
            else if (current == null)  {
                newplaylist = null;
            }
            else {
                final Resources res = getResources();
                if (res == null) {
                    newplaylist = null;
                }
                else {
                    // The expander is seeded with the current playlist's id and baseUrl, and is
                    // stored in the field so that a CANCEL or onDestroy can reach it while expand
                    // runs.
                    expander = new Playlist.PlaylistExpander(current.id, current.baseUrl);
                    if (expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descs = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Metadata is copied from the current playlist so the expanded one keeps
                        // title, description, folder and track type.
                        expander.title = current.title;
                        expander.description = current.description;
                        expander.folder = current.folder;
                        expander.trackType = current.trackType;
                        // expand consumes the four arrays, and build produces the new playlist
                        // that replaces the current one on success.
                        newplaylist = expander.expand(files, titles, descs, trackTypes).build();
                    }
                    else {
                        newplaylist = null;
                    }
                }
            }
            // A cancel during expand takes priority over the built result and is reported against
            // the original playlistId.
            if ((expander != null && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (newplaylist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // EXPANDED is set and currentPlaylist replaced before the broadcast, so receivers see
            // both the new state and the new playlist.
            updateStatus(PlaylistStatus.EXPANDED);
            if (newplaylist != null) {
                resultIntent = new Intent();
                resultIntent.setAction(PLAYLIST_EXPANDED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = newplaylist;
                resultIntent.putExtra(EXTRA_PLAYLIST_ID, newplaylist.id);
                sendBroadcast(resultIntent);
            }
            // The save runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED first
            // and then PLAYLIST_SAVED or ERROR. Status moves from EXPANDED to SAVING.
            if (saveAfterExpanding) {
                savePlaylist(newplaylist, filename);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            // A null currentPlaylist or a missing filename makes savePlaylist report ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, so a CANCEL reaches the loader and
        // expander the worker is using right now, instead of waiting behind them in the queue. The
        // CANCEL intent is still passed to super, and onHandleIntent has no work for it.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service after the loader and expander have been flagged, so onDestroy
                // runs with both already marked cancelled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
