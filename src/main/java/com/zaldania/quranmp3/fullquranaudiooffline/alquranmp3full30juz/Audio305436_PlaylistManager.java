/*
 * An IntentService that handles LOAD, EXPAND and SAVE requests for a Playlist one at a time on its
 * worker thread. CANCEL is caught earlier, in onStartCommand on the main thread, so it can
 * interrupt work already under way. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so other components can poll isLoading, isExpanding and isSaving,
 * and each outcome is announced by a broadcast. The current playlist lives in a static field
 * shared by all instances. Successful loads and expansions replace it through the broadcast
 * helpers, and EXPAND and SAVE read it, so a LOAD must have succeeded first or they report an
 * error.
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
 * Background service that loads, expands and saves playlists.
 */
public class Audio305436_PlaylistManager extends IntentService
{
    /**
     * Latest status, also written to preferences by setStatus; the broadcast helpers copy its name
     * into the STATUS extra. It is volatile because the worker thread writes it and onDestroy
     * reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * File object for the current load or save, replaced on each one; the main thread may mark it
     * CANCELLED while the worker is still using it.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Expander for the current EXPAND request, kept in a field so CANCEL and onDestroy can call
     * cancel() on it while expand() runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so once set, any later LOAD or
     * EXPAND on the same instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    private static Playlist loadedPlaylist;

    static Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    public Audio305436_PlaylistManager() {
        super("Audio305436_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The status is written with commit(), which is synchronous, so a readStatus call on another
     * thread sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus currentStatus) {
        final String PREFERENCE_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305436.PlaylistManager";
        this.status = currentStatus;
        SharedPreferences settings = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("STATUS", currentStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no STATUS key has been written yet; valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
     */
    private static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final String PREFERENCE_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305436.PlaylistManager";
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading and as saving, so while an expansion runs isExpanding,
     * isLoading and isSaving all return true.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save that is under way is not
        // marked cancelled when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305436.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305436.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                Playlist loaded = null;
                // Default age limit is one day.
                long maxAge = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty file name skips loading entirely and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    loaded = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        broadcastPlaylistLoaded(loaded, filename);
                    } else {
                        // The STATUS extra carries whatever loadPlaylist set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305436.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static current playlist, so it needs an earlier successful
                // LOAD or an explicit setCurrentPlaylist call.
                Playlist playlist = loadedPlaylist;
                boolean save = false;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // A missing extra leaves 0, which is not a valid resource id, so the matching
                    // getStringArray call would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                    // A null or empty file name turns the save off.
                    if ((filename != null) && !"".equals(filename)) {
                        save = intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A cancel that arrives before the expander is built ends the request here,
                    // and the save step is skipped.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.baseUrl);
                            if (expander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The playlist-level fields are copied onto the expander before
                                // expand() runs; the four arrays are passed in the order files,
                                // titles, descriptions, track types.
                                expander.title = playlist.title;
                                expander.description = playlist.description;
                                expander.folder = playlist.folder;
                                expander.trackType = playlist.trackType;
                                expandedPlaylist = expander.expand(
                                        filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expansion is reported even when expand() still returned a
                    // playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is set and broadcast first; that broadcast also makes the
                        // expanded playlist the current one. savePlaylist then moves the status on
                        // to SAVING and then SAVED or ERROR_SAVING, and sends its own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305436.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes out the static current playlist; a null playlist or an empty file
                // name ends in ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305436.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Load a saved playlist file.
     *
     * @param filename a String containing the file name for the file.
     * @param maxAgeMs a long containing the maximum age of the file in milliseconds; 0 or less disables the check.
     * @return the playlist, or null if it could not be loaded or is too old.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request. With a maxAgeMs of 86,400,000 and a file modified 90,000,000 ms
                // earlier, age exceeds the limit, the status becomes STALE and null is returned. A
                // negative age, meaning a modified time later than now, is treated as stale too. A
                // maxAgeMs of 0 or less skips the check.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel the method returns null without setting a status here; on a reported
                // failure it sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.lastModified;
                    if ((0 < maxAgeMs) && ((age < 0) || (age > maxAgeMs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new file object replaces any loader left from a load, and the SAVING status set
            // just before keeps onDestroy from cancelling it.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (final IOException e) {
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

    /**
     * Broadcast playlist loaded status.
     *
     * @param playlist the loaded playlist.
     * @param filename a String containing the file name for the playlist file.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename)
    {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305436.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored as current before the broadcast is sent, so receivers fetch
            // it with getCurrentPlaylist; the intent itself carries only the file name.
            Audio305436_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The same hand-off as for a load: the expanded playlist becomes current, and the
            // broadcast carries only its id.
            Audio305436_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305436.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Broadcast playlist not loaded status.
     *
     * @param filename a String containing the file name for the playlist file.
     */
    private void broadcastPlaylistNotLoaded(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Load and save errors pass a file name, and expand errors pass a playlist id; an extra is
     * added only when its value is non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305436.PlaylistManager.broadcast.ERROR");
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
}
