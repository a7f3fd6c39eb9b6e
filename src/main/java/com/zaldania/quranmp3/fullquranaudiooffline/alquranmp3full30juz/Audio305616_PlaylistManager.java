/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist file, EXPAND
 * builds a new playlist from the current one plus four string-array resources, and SAVE writes the
 * current playlist to a file. These actions pass playlists through the static currentPlaylist,
 * which LOAD and EXPAND replace and EXPAND and SAVE read. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, where the static isLoading, isSaving and
 * isExpanding helpers read it. Outcomes go out as broadcasts carrying the file name, playlist id
 * or status, and CANCEL is caught in onStartCommand on the main thread so it can stop the file
 * loader or expander the worker is using.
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

public class Audio305616_PlaylistManager
extends IntentService {
    /**
     * Shared across instances and callers; replaced only after a successful LOAD or EXPAND, and
     * read by EXPAND as its source and by SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
     * or expander that the worker thread stored here.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set by CANCEL and never cleared within this instance; LOAD checks it after loading and
     * EXPAND checks it before building.
     */
    private volatile boolean cancelled;
    /**
     * Last status set by this instance; error broadcasts copy its name, so it must be set before
     * such a broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio305616_PlaylistManager() {
        super("Audio305616_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the read playlist only when loading finished without cancel or failure and the file
     * is young enough; every other path returns null and leaves the reason in status. With the
     * default one-day limit of 86,400,000 ms, a file modified two hours earlier gives age
     * 7,200,000 and is read as FRESH, while a lastModified later than now gives a negative age and
     * STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // The time is taken before loading, so the age does not include how long load
                // took.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, fileName);
                // A load that was cancelled but did not fail sets no status here, leaving LOADING
                // for the caller to replace with CANCELLED_LOADING.
                if (!this.playlistFile.isCancelled() && !this.playlistFile.isFailed()) {
                    long age = now - this.playlistFile.lastModified;
                    // A non-positive max age accepts a saved playlist of any age.
                    if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                        playlist = this.playlistFile.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistFile.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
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
     * Rejects a null playlist or a null or empty name with ERROR_SAVING before touching any file;
     * on success it sends PLAYLIST_SAVED with the file name, and on IOException it falls through
     * to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Stored in the field, where CANCEL can mark it cancelled; onDestroy leaves it alone while
        // status is SAVING.
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (this.playlistFile == null) {
            return;
        }
        try {
            this.playlistFile.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305616.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", fileName);
            this.sendBroadcast(intent);
            // Returning here keeps the error steps after the catch for the failure path only.
            return;
        } catch (IOException iOException) {
            iOException.printStackTrace();
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * commit finishes writing before this returns, so the persisted status is updated before
     * whatever step follows, such as a broadcast.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305616.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the status first; the file name and playlist id are
     * added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305616.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status, so they report the last value any run stored, even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio305616_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio305616_PlaylistManager.getStatus(contextWrapper);
        // EXPANDING counts as loading too.
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio305616_PlaylistManager.getStatus(contextWrapper);
        // EXPANDING counts as saving too; an expand can end in savePlaylist.
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when no status was ever stored; a stored string that names no constant
     * makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305616.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a running or pending load is cancelled by setting
        // the file's state directly.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isRunning() || this.playlistFile.isPending())) {
            this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status.
        if (this.playlistBuilder != null && (this.playlistBuilder.isRunning() || this.playlistBuilder.isPending())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread for one queued intent at a time, so LOAD,
     * EXPAND and SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305616.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                // Without the extra the age limit is DateUtils.DAY_IN_MILLIS; a value of zero or
                // less accepts any age.
                long maxAgeMillis = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation outranks a result: even a playlist that was read is dropped,
                    // and CANCELLED_LOADING replaces FRESH.
                    if (this.cancelled || this.playlistFile != null && this.playlistFile.isCancelled() || this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            intent = new Intent();
                            intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305616.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent.addCategory("android.intent.category.DEFAULT");
                            // The playlist is installed before the broadcast, so receivers calling
                            // getCurrentPlaylist get the new one.
                            Audio305616_PlaylistManager.setCurrentPlaylist(playlist);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", fileName);
                            this.sendBroadcast(intent);
                        }
                    } else {
                        intent = new Intent();
                        intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        // The status is STALE, NOT_FOUND or ERROR_LOADING, the last also when the
                        // file reported failed.
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", this.status.name());
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", fileName);
                        this.sendBroadcast(intent);
                    }
                } else {
                    // A missing or empty file name ends in ERROR_LOADING without trying any file.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305616.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist already installed by LOAD, an earlier EXPAND or
                // setCurrentPlaylist; without one it ends in ERROR_EXPANDING with neither file
                // name nor id.
                Playlist source = Audio305616_PlaylistManager.currentPlaylist;
                if (source != null) {
                    // Taken now so error broadcasts after the build can name the source playlist.
                    String playlistId = source.id;
                    // The four ids default to 0 when absent; each must name a string-array
                    // resource for getStringArray to succeed.
                    int filesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                    // A null or empty name turns saving off.
                    boolean saveAfterExpanding = fileName != null && !"".equals(fileName) && intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    // A CANCEL seen before building ends the action early, without creating an
                    // expander.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Kept in the field so CANCEL and onDestroy can cancel the build. Only
                            // id and base URL go to the constructor; the other metadata is copied
                            // below.
                            this.playlistBuilder = new Playlist.PlaylistExpander(source.id, source.baseUrl);
                            if (this.playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander builder = this.playlistBuilder;
                                builder.title = source.title;
                                builder.folder = source.folder;
                                builder.description = source.description;
                                builder.trackType = source.trackType;
                                // expand receives the arrays in the order files, titles,
                                // descriptions, track types, and build returns the finished
                                // playlist.
                                playlist = builder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build outranks its result, even if build returned a
                    // playlist.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            intent = new Intent();
                            intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent.addCategory("android.intent.category.DEFAULT");
                            Audio305616_PlaylistManager.setCurrentPlaylist(playlist);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.sendBroadcast(intent);
                        }
                        // Saving comes after the EXPANDED broadcast, so status moves from EXPANDED
                        // to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, fileName);
                        }
                    } else {
                        // Reached when no playlist was built and nothing was cancelled, including
                        // when getResources returned null.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305616.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE works on whatever currentPlaylist holds; savePlaylist rejects a null
                // playlist or a missing name.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio305616_PlaylistManager.currentPlaylist, intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME"));
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305616.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305616.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is set before the loader and expander are cancelled, and stopSelf comes
                // last.
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (this.playlistBuilder != null) {
                    this.playlistBuilder.cancel();
                }
                this.stopSelf();
            }
        }
        // CANCEL is still passed on and queued like any intent; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
