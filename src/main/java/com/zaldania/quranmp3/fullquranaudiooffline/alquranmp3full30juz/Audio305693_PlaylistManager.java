/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome with a broadcast. setStatus keeps the current state in the status field and
 * in private SharedPreferences, so other components can query it through the static isLoading,
 * isSaving and isExpanding methods. A successful load or expand stores its result in the static
 * currentPlaylist, which is the input for later EXPAND and SAVE requests, so one of them must have
 * succeeded first. CANCEL is handled in onStartCommand on the main thread, where it flags the
 * loader or expander in use, and EXPAND can chain into a save.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305693_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file; the status is kept there under the STATUS key, so it
     * outlives this service instance and can be read from any ContextWrapper.
     */
    private static final String PROPERTY_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305693.PlaylistManager";
    private static final String STATUS_PREFERENCE = "STATUS";

    /**
     * Outcome broadcasts; every one is sent with CATEGORY_DEFAULT, so receivers must declare that
     * category in their filters.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305693.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305693.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305693.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305693.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_PLAYLIST_ID is also how broadcastError reports a playlist id, even though its
     * parameter is named trackTypeName.
     */
    private static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305693.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305693.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305693.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305693.PlaylistManager.action.CANCEL";

    /**
     * A missing max-age extra falls back to 24 hours, and missing resource-id extras fall back to
     * 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread, while
     * onStartCommand and onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only the CANCEL branch of onStartCommand sets this, and nothing here sets it back to false,
     * so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the result outlives the service instance that produced it; EXPAND reads it as its
     * source and SAVE reads it as the playlist to write.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio305693_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public Audio305693_PlaylistManager() {
        super("Audio305693_PlaylistManager");
    }

    /**
     * Uses commit rather than apply, so the new value is written before this returns and a
     * readStatus call from another component sees it straight away.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences data = getSharedPreferences(PROPERTY_NAME,
                MODE_PRIVATE);

        if (data != null) {
            SharedPreferences.Editor edit = data.edit();

            if (edit != null) {
                edit.putString(STATUS_PREFERENCE, newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSaving below, because an expand
     * may end in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus value = readStatus(context);

        return value == PlaylistStatus.LOADING ||
                value == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus value = readStatus(context);

        return value == PlaylistStatus.SAVING ||
                value == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key has never been written; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus curValue = PlaylistStatus.UNKNOWN;

        SharedPreferences data = context.getSharedPreferences(PROPERTY_NAME,
                MODE_PRIVATE);

        if (data != null) {
            if (data.contains(STATUS_PREFERENCE)) {
                curValue = PlaylistStatus.valueOf(
                        data.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return curValue;
    }

    /**
     * Always carries the current status name; the filename and the id are added only when
     * non-null, so receivers must handle either one being absent.
     */
    private void broadcastError(String filename, String trackTypeName) {
        Intent m = new Intent();
        m.setAction(BROADCAST_ERROR);
        m.addCategory(Intent.CATEGORY_DEFAULT);
        m.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            m.putExtra(EXTRA_FILENAME, filename);
        }

        if (trackTypeName != null) {
            m.putExtra(EXTRA_PLAYLIST_ID, trackTypeName);
        }

        sendBroadcast(m);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * An in-progress load is marked CANCELLED, but not while the status is SAVING, so a save's
     * loader is left as it is. A pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            Playlist playlist;
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a null or empty name moves
                // the status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 24 hrs

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so even a playlist that was fully
                    // read is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent m = new Intent();
                            m.setAction(BROADCAST_PLAYLIST_LOADED);
                            m.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so a receiver that
                            // calls getCurrentPlaylist sees the new playlist. The status stays
                            // FRESH, as set by loadPlaylist.
                            setCurrentPlaylist(playlist);
                            m.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(m);
                        }
                    }
                    else {
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent m = new Intent();
                        m.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        m.addCategory(Intent.CATEGORY_DEFAULT);
                        m.putExtra(EXTRA_STATUS, status.name());
                        m.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(m);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                String playlistId = null;
                // Expanding needs a playlist left by an earlier load or expand; without one, the
                // status becomes ERROR_EXPANDING and the error carries no id.
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;

                    // Each of these four extras must name a string-array resource; getStringArray
                    // throws Resources.NotFoundException for an id that has no such resource.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);

                    // A null or empty filename leaves saving off.
                    if (filename != null && !"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A CANCEL that arrived before expanding starts ends the request here, so no
                    // resources are read and no playlist is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        Resources r = getResources();

                        if (r != null) {
                            // The expander starts from the source playlist's id and base URL and
                            // copies its title, description, folder and track type. It then
                            // expands with four parallel arrays of files, titles, descriptions and
                            // track types, and build produces the new playlist.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.baseUrl);

                            if (expander != null) {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                expander.title = sourcePlaylist.title;
                                expander.description = sourcePlaylist.description;
                                expander.folder = sourcePlaylist.folder;
                                expander.trackType = sourcePlaylist.trackType;

                                playlist = expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }

                    // A cancel during expansion takes priority over any playlist that build
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent m = new Intent();
                            m.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            m.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            m.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(m);
                        }

                        // A chained save sets the status to SAVING again and finishes with SAVED
                        // or ERROR_SAVING, so the stored status after this branch is the save's
                        // result, not EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now; if it is null, or the filename extra
                // is null or empty, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * This runs on the main thread as each intent arrives, before it is queued for onHandleIntent.
     * That lets CANCEL reach a load or expand that is still running. The CANCEL intent is still
     * passed to super and queued, and that later pass through onHandleIntent does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf asks for the service to stop, which leads to onDestroy cancelling
                // whatever is still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Success returns early after the SAVED broadcast. A null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(final Playlist playlist,
                             final String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent m = new Intent();
                m.setAction(BROADCAST_PLAYLIST_SAVED);
                m.addCategory(Intent.CATEGORY_DEFAULT);
                m.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(m);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough, with the status set to
     * FRESH. Otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as the status,
     * or leaves LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(final String filename,
                                 final long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the file's
                // measured age.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                // On a cancel the status stays LOADING here; the caller detects cancellation
                // through the loader itself. A failure sets ERROR_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    // Loading was cancelled or stopped
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // Example: with the default max age of 86,400,000 ms, a file last modified
                    // 90,000,000 ms ago is STALE and is never read. A lastModified in the future
                    // gives a negative age and is also STALE. A max age of 0 or less turns the
                    // check off.
                    final long ageMillisecs = nowMillisecs - loader.lastModified;

                    if (maxAgeMillisecs > 0 &&
                            (ageMillisecs < 0 ||
                                    ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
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

        return playlist;
    }
}
