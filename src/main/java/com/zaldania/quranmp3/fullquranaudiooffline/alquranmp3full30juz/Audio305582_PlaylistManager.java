/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast in the DEFAULT category. A load reads a playlist
 * file and rejects it as stale when it is older than a maximum age. An expand turns the current
 * playlist plus four string-array resources into a fuller playlist, and a save writes a playlist
 * to a named file. Loaded and expanded results go into the static currentPlaylist, which expand
 * and save read back, so those two need an earlier load or setCurrentPlaylist. Every status change
 * is persisted to private shared preferences so other components can poll isLoading, isExpanding
 * and isSaving, while cancel requests are handled in onStartCommand and flag the in-flight loader
 * or expander.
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
 * As an IntentService, onHandleIntent runs on one worker thread and handles queued intents in
 * arrival order.
 */
public class Audio305582_PlaylistManager
extends IntentService {
    /**
     * Actions the service accepts; CANCEL is acted on in onStartCommand, the other three in
     * onHandleIntent.
     */
    public static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305582.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305582.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305582.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305582.PlaylistManager.action.SAVE";
    /**
     * Result broadcasts, each sent with the DEFAULT category; ERROR carries the status name under
     * EXTRA_STATUS.
     */
    public static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305582.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305582.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305582.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305582.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys read by onHandleIntent; the four resource-ID keys feed ACTION_EXPAND.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds the same string as EXTRA_FILENAME, so the file name put into result broadcasts can be
     * read with either key.
     */
    public static final String EXTRA_PLAYLIST_SOURCE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Shared-preferences file and key under which setStatus persists the status name and getStatus
     * reads it back.
     */
    private static final String PREF_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305582.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so the result of one job outlives the intent and the service instance and is what
     * ACTION_EXPAND and ACTION_SAVE work on.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * The in-flight expander and file job, kept so onStartCommand and onDestroy can cancel them
     * from the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * In-memory copy of the persisted status, used to fill EXTRA_STATUS in broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio305582_PlaylistManager() {
        super("Audio305582_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is cancelled, failed, stale, missing or unreadable. Open
     * cancelled returns without changing the status; open failed sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // Timestamp taken before loading, so the time the load itself takes is not counted
                // in the file's age.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, fileName);
                // For a cancelled load, onHandleIntent later writes CANCELLED_LOADING in place of
                // the LOADING it set.
                if (this.playlistFile.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                if (this.playlistFile.isCancelled() || this.playlistFile.isFailed()) return playlist;
                long age = now - this.playlistFile.lastModified;
                // A maxAgeMillis of zero or less turns the age check off; otherwise a negative age
                // (lastModified in the future) or one past the limit is stale. Example: with the
                // one-day default of 86,400,000 ms, a file modified 25 hours ago has age
                // 90,000,000 and is rejected as STALE.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Only a fresh file is parsed; FRESH is set after read returns, so a read that
                // throws leaves the status to the catch blocks.
                playlist = this.playlistFile.read(this);
                this.setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException fileNotFoundException) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iOException) {
                iOException.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to fileName and reports SAVED with BROADCAST_PLAYLIST_SAVED, or
     * ERROR_SAVING with BROADCAST_ERROR on a null playlist, a null or empty name, or an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        // The SAVING status also keeps onDestroy from cancelling playlistFile while the write
        // runs.
        this.setStatus(PlaylistStatus.SAVING);
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (this.playlistFile == null) return;
        try {
            this.playlistFile.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_PLAYLIST_SOURCE, fileName);
            this.sendBroadcast(intent);
            return;
        } catch (IOException iOException) {
            iOException.printStackTrace();
        }
        // Reached only when save threw, since the success path returns above.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so a
     * getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putString(PREF_STATUS, playlistStatus.name());
        editor.commit();
    }

    /**
     * The file name and playlist id extras are added only when non-null, so receivers must treat
     * both as optional.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        if (Audio305582_PlaylistManager.getStatus(contextWrapper) != PlaylistStatus.EXPANDING) return false;
        return true;
    }

    /**
     * True for EXPANDING as well as LOADING, so a running expand also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio305582_PlaylistManager.getStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.LOADING) return true;
        if (playlistStatus != PlaylistStatus.EXPANDING) return false;
        return true;
    }

    /**
     * Likewise true for EXPANDING as well as SAVING, since an expand can end in a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio305582_PlaylistManager.getStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.SAVING) return true;
        if (playlistStatus != PlaylistStatus.EXPANDING) return false;
        return true;
    }

    /**
     * Static so any ContextWrapper can query the status without a service instance; returns
     * UNKNOWN when the preferences are unavailable or no status has been stored yet.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (sharedPreferences == null) return playlistStatus;
        if (!sharedPreferences.contains(PREF_STATUS)) return playlistStatus;
        return PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, playlistStatus.name()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancels a pending or running file job except during SAVING, so a write in progress is
        // allowed to finish.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        // Skips to a plain destroy unless the expander exists and is pending or running, in which
        // case it is cancelled first.
        if (this.playlistExpander == null || !this.playlistExpander.isPending()) {
            if (this.playlistExpander == null || !this.playlistExpander.isRunning()) {
                super.onDestroy();
                return;
            }
        }
        this.playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the file-name check, so isLoading turns true as soon as
            // the job starts.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Default maximum age is one day, 86,400,000 ms, when the caller supplies none.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (fileName == null || "".equals(fileName)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
            // The result is reported only if no cancel reached the service flag, the file job or
            // the expander; otherwise the status becomes CANCELLED_LOADING below.
            if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                if (playlist == null) {
                    // A null result here means stale, missing or failed, and the status name in
                    // the extra (such as STALE or NOT_FOUND) tells the receiver which.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_PLAYLIST_SOURCE, fileName);
                    this.sendBroadcast(notLoadedIntent);
                    return;
                }
                if (playlist == null) return;
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // currentPlaylist is set before the broadcast goes out, so a receiver calling
                // getCurrentPlaylist gets the new playlist.
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_PLAYLIST_SOURCE, fileName);
                this.sendBroadcast(loadedIntent);
                return;
            }
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(fileName, null);
        } else if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expands whatever playlist is current; with none, the job ends with ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            // Id captured now so error broadcasts after expansion still name the source playlist.
            String playlistId = playlist.id;
            // Each of the four IDs must name a string array: the default 0 names no resource, and
            // Resources.getStringArray throws NotFoundException for such an ID.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null or empty file name disables saving.
            boolean saveAfterExpanding = fileName != null && !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist;
            // A cancel that arrived before expansion starts skips the work.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // The expander starts from the source playlist's id and base URL, then copies
                    // its description, title, folder and track type before expanding the four
                    // arrays.
                    this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.baseUrl);
                    if (this.playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = this.playlistExpander;
                        expander.description = playlist.description;
                        expander.title = playlist.title;
                        expander.folder = playlist.folder;
                        expander.trackType = playlist.trackType;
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
            // Cancellation is checked before the null check so a cancelled expansion reports
            // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            this.setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) {
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory("android.intent.category.DEFAULT");
                // The expanded playlist replaces currentPlaylist before the broadcast, so a later
                // ACTION_SAVE writes the expanded version.
                currentPlaylist = expandedPlaylist;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                this.sendBroadcast(expandedIntent);
            }
            if (!saveAfterExpanding) return;
            // Reuses the request's file name; the save's own statuses, SAVING then SAVED or
            // ERROR_SAVING, overwrite EXPANDED.
            this.savePlaylist(expandedPlaylist, fileName);
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set up front; savePlaylist sets it again after checking its arguments, or
            // sets ERROR_SAVING if they are missing.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        // ACTION_CANCEL is handled in onStartCommand
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier job instead of waiting its turn.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag and the CANCELLED states are what onHandleIntent checks once the running
            // load or expand call returns.
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        // The cancel intent is still passed to super, which queues it; onHandleIntent matches no
        // action for it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
