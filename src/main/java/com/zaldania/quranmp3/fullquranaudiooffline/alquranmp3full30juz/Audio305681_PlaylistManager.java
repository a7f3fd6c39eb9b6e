/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a saved playlist file and, if
 * it is recent enough, makes it current. EXPAND builds a new playlist from the current one plus
 * four string-array resources and can go on to save it. SAVE writes the current playlist to a
 * file. The current playlist is one static field, so EXPAND and SAVE rely on an earlier LOAD or
 * setCurrentPlaylist. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, which the static is* checks read back, and results go out as broadcasts.
 * CANCEL is acted on in onStartCommand, which marks the running loader or expander.
 */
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
 * IntentService hands queued intents to onHandleIntent one at a time on a single worker thread, so
 * a LOAD, EXPAND and SAVE sent in that order also run in that order.
 */
public class Audio305681_PlaylistManager
extends IntentService {
    /**
     * Shared by every instance in the process; onHandleIntent replaces it only after a successful
     * load or expand, and being static it stays set after the service stops.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
     * onHandleIntent builds with it on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Replaced by each load and each save, so a CANCEL or onDestroy reaches whichever file
     * operation started last.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Set by CANCEL; once true, a finished LOAD reports CANCELLED_LOADING and an EXPAND stops
     * before building.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio305681_PlaylistManager() {
        super("Audio305681_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, stale or unreadable, and the status records which. If
     * the loader ends failed, the status is ERROR_LOADING. If it ends cancelled, it also returns
     * null but leaves the status as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader for each call, stored in the field so onStartCommand can mark it CANCELLED
        // while load runs.
        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null) {
            try {
                // Taken before load, so the time spent opening is not counted in the age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // Age is counted from the file's lastModified: with now at 90,000,000 and
                    // lastModified at 10,000,000 the age is 80,000,000 ms, under the one-day
                    // default of 86,400,000, so the file is read; a lastModified later than now
                    // gives a negative age and counts as stale.
                    long age = now - this.loader.lastModified;
                    // A maximum age of zero or less disables the age check
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // The file is read only after the age check passes, so a stale file is
                        // never parsed.
                        playlist = this.loader.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException notFound) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException) {
                ioException.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast; a successful save sends PLAYLIST_SAVED with the filename and returns, while an
     * IOException falls through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field, but onDestroy leaves it alone while the status is
            // SAVING, so stopping the service does not mark a save in progress as cancelled.
            this.loader = new Playlist.PlaylistFile(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305681.PlaylistManager.broadcast." + "PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz." + "PlaylistManager.extra." + "FILENAME", filename);
                this.sendBroadcast(intent);
                return;
            }
            catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Writes both the field and the preferences file; commit writes synchronously, so the stored
     * status is already in place when the broadcast that follows each call is sent.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305681.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status name, which tells receivers which step
     * failed or was cancelled; filename and playlist id are added only when non-null, so receivers
     * must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305681.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz." + "PlaylistManager.extra." + "STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz." + "PlaylistManager.extra." + "FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz." + "PlaylistManager.extra." + "PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        if (Audio305681_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio305681_PlaylistManager.getStatus(contextWrapper);
        if (playlistStatus != PlaylistStatus.LOADING && playlistStatus != PlaylistStatus.EXPANDING) {
            return false;
        }
        return true;
    }

    /**
     * Like isLoading, this is also true during EXPANDING, so during an expand both isLoading and
     * isSaving report true.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio305681_PlaylistManager.getStatus(contextWrapper);
        if (playlistStatus != PlaylistStatus.SAVING && playlistStatus != PlaylistStatus.EXPANDING) {
            return false;
        }
        return true;
    }

    /**
     * Static so callers with any ContextWrapper can check progress without the service instance;
     * it returns UNKNOWN when no status has been stored yet, and otherwise parses the enum name
     * that setStatus wrote.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305681.PlaylistManager", MODE_PRIVATE);
        PlaylistStatus status = playlistStatus;
        if (sharedPreferences != null) {
            status = playlistStatus;
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread when the service stops: it marks a pending or running loader
     * CANCELLED unless a save is under way, and cancels a pending or running expander.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Set only on the EXPAND path, and only when a non-empty filename and the
        // SAVE_AFTER_EXPANDING extra are both given.
        boolean saveAfterExpanding = false;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305681.PlaylistManager.action.LOAD".equals(action)) {
                // Stored before the read so isLoading reports true for the whole load.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz." + "PlaylistManager.extra." + "FILENAME");
                // Passing 0 or less
                // accepts a file of any age.
                long maxAgeMillis = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz." + "PlaylistManager.extra." + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename never reaches loadPlaylist and reports ERROR_LOADING
                // with an error broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // The result is reported only if no CANCEL arrived and neither the loader nor
                    // the expander field is marked cancelled; otherwise any loaded playlist is
                    // dropped and CANCELLED_LOADING is sent.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305681.PlaylistManager.broadcast." + "PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // Assigned before the broadcast goes out, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            Audio305681_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz." + "PlaylistManager.extra." + "FILENAME", filename);
                            this.sendBroadcast(loadedIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305681.PlaylistManager.broadcast." + "PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The status can be STALE, NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz." + "PlaylistManager.extra." + "STATUS", this.status.name());
                            notLoadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz." + "PlaylistManager.extra." + "FILENAME", filename);
                            this.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305681.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only from an existing current playlist; with none, it ends in
                // ERROR_EXPANDING with neither filename nor id in the broadcast.
                Playlist sourcePlaylist = Audio305681_PlaylistManager.currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // Each of the four resource ids must name a string array; an absent extra
                    // gives 0.
                    int filesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz." + "PlaylistManager.extra." + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz." + "PlaylistManager.extra." + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz." + "PlaylistManager.extra." + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz." + "PlaylistManager.extra." + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz." + "PlaylistManager.extra." + "FILENAME");
                    // A null or empty filename leaves saving off.
                    if (filename != null && !"".equals(filename) && intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz." + "PlaylistManager.extra." + "SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist;
                    // A CANCEL received before this point ends the expand here, before any
                    // resources are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Built for each intent and stored in the field, so a CANCEL during
                            // the expand reaches it through cancel().
                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.baseUrl);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies title, description, folder and track type from the source
                                // playlist before build, so the expanded playlist keeps them.
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.title = sourcePlaylist.title;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.folder = sourcePlaylist.folder;
                                playlistExpander.trackType = sourcePlaylist.trackType;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Cancellation is checked before the result, so even a playlist built by a
                    // cancelled expander is discarded and the current playlist stays unchanged.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305681.PlaylistManager.broadcast." + "PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist becomes current and is announced before any save,
                        // so the save's SAVING and then SAVED or ERROR_SAVING status replaces
                        // EXPANDED.
                        Audio305681_PlaylistManager.currentPlaylist = playlist;
                        expandedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz." + "PlaylistManager.extra." + "PLAYLIST_ID", playlist.id);
                        this.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305681.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever is current when the intent is handled; with no current playlist
                // or no filename, savePlaylist reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio305681_PlaylistManager.currentPlaylist, intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz." + "PlaylistManager.extra." + "FILENAME"));
            } else {
                // Cancelling is handled in onStartCommand
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305681.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, ahead of the worker queue, so a CANCEL can
     * reach work already in progress: it sets the flag, marks the loader and expander, and asks
     * the service to stop, and the intent is still passed to super and queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305681.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
