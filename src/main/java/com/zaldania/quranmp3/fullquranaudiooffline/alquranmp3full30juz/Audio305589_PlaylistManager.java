/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time, dispatched by
 * action: LOAD reads a playlist file and checks its age, EXPAND builds a new playlist from the
 * last loaded one plus string-array resources, and SAVE writes the current playlist to a file. The
 * working playlist lives in a static field, so a load or expand result stays visible to other
 * components through getPlaylist until it is replaced. Every status change is written to private
 * SharedPreferences, which lets the static isLoading, isExpanding and isSaving helpers answer from
 * any context. Outcomes are reported as broadcasts with the default category. CANCEL is handled in
 * onStartCommand on the main thread, so it can reach a loader or expander while the worker is
 * still busy with them. EXPAND depends on a playlist set earlier by LOAD, EXPAND or setPlaylist.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.PlaylistExpander;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background manager for loading, expanding, and saving playlists.
 *
 */
public class Audio305589_PlaylistManager extends IntentService {
    /**
     * Replaced by each load and save, and read from the main thread by onDestroy and
     * onStartCommand, which is why it is volatile.
     */
    private volatile PlaylistFile loader;
    /**
     * Created for each EXPAND. onDestroy and the CANCEL path in onStartCommand call its cancel
     * method from the main thread.
     */
    private volatile PlaylistExpander expander;
    /**
     * In-memory copy of the last value passed to setStatus. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it, so the status must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio305589_PlaylistManager() {
        super("Audio305589_PlaylistManager");
    }

    /**
     * Last loaded or expanded playlist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Shared across the whole process, not per service instance. LOAD and EXPAND update it on
     * success, and the SAVE action writes whatever it holds.
     */
    static Playlist getPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns the read playlist, or null when the file is stale, missing or unreadable, or when
     * the loader failed or was cancelled during prepare. A failure sets ERROR_LOADING; on a cancel
     * the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        this.loader = new PlaylistFile();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                long now = System.currentTimeMillis();

                this.loader.load(this, filename);

                if (!this.loader.isFailed() && !this.loader.isCancelled()) {
                    // If maxAge of 0, never expires
                    long age = now - this.loader.lastModified;
                    // With the default one-day maxAge of 86400000 ms, a file modified two days ago
                    // has an age of 172800000 ms, so it is marked STALE and never read. A negative
                    // age, meaning a modification time later than now, is also stale. A maxAge of
                    // zero or less skips the check entirely.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The file is parsed only after it passes the age check, and FRESH is set
                        // only once the read returns without throwing.
                        result = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    static void setPlaylist(Playlist newPlaylist) {
        loadedPlaylist = newPlaylist;
    }

    /**
     * On success this sets SAVED and sends PLAYLIST_SAVED with the filename. A null playlist, a
     * null or empty filename, or an IOException falls through to ERROR_SAVING and an ERROR
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            this.loader = new PlaylistFile(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305589.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);

                // Returning here keeps a successful save away from the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached when the inputs fail the check or when save throws.
        setStatus(PlaylistStatus.ERROR_SAVING);

        // Broadcast error
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so once this returns, any getStatus call from another
     * component already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Save state
        SharedPreferences sp = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305589.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current in-memory status, so callers set the failure status first.
     * The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305589.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    /**
     * These checks read the persisted status, so they still return the last recorded state after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as saving too, because an expand can end in a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key has never been written. Stored values come only from setStatus
     * through name(), so valueOf maps them back to the same constant.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Restore state
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305589.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Set on the main thread by CANCEL and read on the worker thread. No code shown resets it, so
     * it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // An in-progress save is not cancelled, so the file write can finish. The expander is
        // cancelled whatever the status is.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305589.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the extras are read, so isLoading is already true while
                // the file is checked.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                // Without the extra, a file older than one day counts as stale.
                long maxAge = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after the load returns. Any of the three flags gives
                    // CANCELLED_LOADING, even when a playlist was read.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Broadcast error
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305589.PlaylistManager.broadcast.PLAYLIST_LOADED");
loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast is sent, so
                                // receivers that call getPlaylist get the new one.
                                setPlaylist(playlist);
                                loadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", this.status.name());
notLoadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
sendBroadcast(notLoadedIntent);
                        }
                    }
                }
                else {
                    // A missing or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Broadcast error
                    broadcastError(filename, null);
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305589.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist result = null;
                String filename;
                boolean save = false;

                // The source for expansion is the shared static playlist, not a file. If it is
                // null, the job ends with ERROR_EXPANDING and an ERROR broadcast that has no id.
                Playlist loadedPlaylist = getPlaylist();

                if (loadedPlaylist != null) {
                    String id = loadedPlaylist.id;

                    // Each of these four resource ids defaults to 0 when its extra is absent.
                    int arrayResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
                    int namesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int artistsResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int albumsResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                    // A null or empty filename leaves the save flag off.
                    if (filename != null && !"".equals(filename)) {
                        save = intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // The flag is read once before expanding, so the outcome checks below can tell
                    // a cancel that came before expansion from one that came during it.
                    boolean cancelledBeforeExpanding = this.cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Broadcast error
                        broadcastError(null, loadedPlaylist.id);
                    }
                    else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                    if (resources != null) {
                    this.expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.baseUrl);
                            if (this.expander != null) {
                    // The four arrays are passed to expand in this order: files, titles,
                    // descriptions, track types.
                    String[] files = resources.getStringArray(arrayResId);
                    String[] titles = resources.getStringArray(namesResId);
                    String[] descriptions = resources.getStringArray(artistsResId);
                    String[] trackTypes = resources.getStringArray(albumsResId);

                    // Id and base URL come through the constructor. These four values carry the
                    // loaded playlist's metadata into the expanded one.
                    this.expander.title = loadedPlaylist.title;
                    this.expander.description = loadedPlaylist.description;
                    this.expander.folder = loadedPlaylist.folder;
                    this.expander.trackType = loadedPlaylist.trackType;

                    result = this.expander.expand(files, titles, descriptions, trackTypes).build();
}
                            }
                        }

                    // Outcome order: cancelled before expanding, then cancelled during expanding,
                    // then a built result, and otherwise ERROR_EXPANDING.
                    if (cancelledBeforeExpanding) {
                        // Already reported as cancelled above.
                    }
                    else if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Broadcast error
                        broadcastError(null, id);
                    }
                    else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (result != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source in the shared field before
                            // the broadcast, so receivers and a later SAVE see it.
                            setPlaylist(result);

                            expandedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", result.id);
sendBroadcast(expandedIntent);
                        }

                        // The save runs only when a valid filename came with the save flag.
                        // savePlaylist then moves the status on from EXPANDED to SAVING and then
                        // SAVED or ERROR_SAVING, and sends its own broadcast.
                        if (save) savePlaylist(result, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Broadcast error
                        broadcastError(null, id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Broadcast error
                    broadcastError(null, null);
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305589.PlaylistManager.action.SAVE".equals(action)) {
                // This writes whatever the shared playlist holds at this moment. A null playlist
                // or filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(Audio305589_PlaylistManager.getPlaylist(), intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305589.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305589.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = PlaylistFile.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
