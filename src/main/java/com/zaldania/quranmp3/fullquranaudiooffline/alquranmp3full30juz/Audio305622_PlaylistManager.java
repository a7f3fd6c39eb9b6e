/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast. A loaded or expanded
 * playlist becomes the static currentPlaylist, which EXPAND and SAVE then read, so a LOAD or
 * earlier EXPAND must succeed first. Each step records a PlaylistStatus through setStatus, both in
 * a field and in private shared preferences, which the static isLoading, isExpanding and isSaving
 * read from any context. CANCEL is handled on the main thread in onStartCommand, which flags the
 * running loader or expander and stops the service.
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

public class Audio305622_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service and by callers of the static accessors; it is
     * replaced only after a successful load or expansion, so a failed request leaves the previous
     * playlist in place.
     */
    static private Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
     * while onHandleIntent assigns them on the worker thread. The loader field is reused for both
     * loading and saving.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once true it stays true for this instance, so any LOAD or EXPAND still handled by it
     * afterwards takes the cancelled path.
     */
    private volatile boolean cancelled;

    public Audio305622_PlaylistManager() {
        super("Audio305622_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist aCurrentPlaylist) {
        currentPlaylist = aCurrentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSaving, so both report true during an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left running, so the write is not cut short;
        // the expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305622.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
            // The default maximum age is one day. A value of 0 or less turns the age
            // check off in loadPlaylist.
            final long maxAgeInMillisecs = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);
            Playlist playlist;

            // An empty or missing filename is an immediate ERROR_LOADING; broadcastError adds the
            // FILENAME extra for the empty string but not for null.
            if (filename == null || "".equals(filename)) {
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                // loadPlaylist sets the status itself and returns a playlist only on its FRESH
                // path; every other outcome returns null.
                playlist = this.loadPlaylist(filename, maxAgeInMillisecs);
                // A CANCEL that arrived during the load sets cancelled or the loader's state, so
                // the result is dropped even if the file was read.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305622.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        final Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS carries the value set by loadPlaylist, letting receivers tell
                        // STALE or NOT_FOUND apart from a read error.
                        playlistNotLoadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    // Playlist was cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }

        } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305622.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever playlist is current; with none it ends in
            // ERROR_EXPANDING and an error broadcast whose only extra is STATUS.
            final Playlist playlistToExpand = currentPlaylist;
            Playlist expandedPlaylist;
            String expandedPlaylistId = null;
            String expandedPlaylistFilename;
            boolean saveAfterExpanding;

            if (playlistToExpand != null) {

                expandedPlaylistId = playlistToExpand.id;
                // A missing resource id defaults to 0, which Resources.getStringArray cannot
                // resolve and answers with Resources.NotFoundException, not caught here, so
                // callers must pass all four ids.
                final int filesRessourceId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesRessourceId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsRessourceId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesRessourceId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                expandedPlaylistFilename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                // An empty or missing filename turns saving off even when SAVE_AFTER_EXPANDING is
                // true.
                saveAfterExpanding = expandedPlaylistFilename == null || "".equals(expandedPlaylistFilename) ? false : intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // cancelled is set on the main thread, so a CANCEL received before this intent
                // reached the worker stops it here, before any resources are read.
                if (cancelled) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {

                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before expand runs, so a CANCEL or
                        // onDestroy can call cancel() on it midway; its title, description, folder
                        // and base URL are copied from the current playlist.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.baseUrl);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesRessourceId);
                            final String[] titles = resources.getStringArray(titlesRessourceId);
                            final String[] descriptions = resources.getStringArray(descriptionsRessourceId);
                            final String[] trackTypes = resources.getStringArray(trackTypesRessourceId);
                            expander.baseUrl = playlistToExpand.baseUrl;
                            expander.title = playlistToExpand.title;
                            expander.description = playlistToExpand.description;
                            expander.folder = playlistToExpand.folder;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }

                // Cancellation is checked before the result, so a cancelled expander yields
                // CANCELLED_EXPANDING even if build() returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        final Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        playlistExpandedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.sendBroadcast(playlistExpandedIntent);
                    }
                    // Saving runs after the EXPANDED broadcast and moves the status on to SAVING
                    // and then SAVED or ERROR_SAVING, each sending its own broadcast.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305622.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // The filename is not checked here; savePlaylist turns a null current playlist or an
            // empty or missing filename into ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME"));

        } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305622.PlaylistManager.action.CANCEL".equals(action)) {
            // rien a faire
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread, so CANCEL takes effect at once even while
            // another request is still inside onHandleIntent on the worker thread.
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305622.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured from when the request
                // started.
                final long nowInMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    loadedPlaylist = null;
                    // A cancelled load keeps the LOADING status here; onHandleIntent then sets
                    // CANCELLED_LOADING.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: now 100,000 and lastModified 40,000 give an age of 60,000 ms, fresh
                    // under the one-day default of 86,400,000; a lastModified later than now gives
                    // a negative age, which counts as stale.
                    final long ageInMillisecs = nowInMillisecs - loader.lastModified;
                    
                    if (maxAgeInMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeInMillisecs)) {
                        // Playlist is too old
                        loadedPlaylist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // reversing the two catch blocks would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename skips straight to ERROR_SAVING, and an
        // IOException from save falls through to the same block.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Reusing the loader field lets onDestroy see the save, which it leaves running while
            // the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305622.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(playlistSavedIntent);
                    // The early return keeps the error block below for failures only.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus aStatus) {
        this.status = aStatus;
        // commit writes synchronously, so getStatus in any component sees the new value once this
        // returns, and the value outlives the service instance.
        final SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305622.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", aStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the status first; FILENAME and
     * PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305622.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305622.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a stored name that is not a
            // PlaylistStatus constant; setStatus only ever writes enum names.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

}
