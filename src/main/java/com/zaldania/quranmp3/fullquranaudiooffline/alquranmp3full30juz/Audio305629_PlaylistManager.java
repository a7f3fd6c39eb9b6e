/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it. Each job records its progress as a
 * PlaylistStatus both in a field and in private SharedPreferences. The static isLoading,
 * isExpanding and isSaving helpers read those preferences, so other components can poll progress
 * without binding. The loaded or expanded playlist is kept in a static field reachable through
 * getCurrentPlaylist, so an expand or save works on whatever the last load or expand left there.
 * Outcomes are reported only as broadcasts, and a cancel intent is caught on the main thread in
 * onStartCommand so it can reach a job that is already running.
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

public class Audio305629_PlaylistManager extends IntentService {
    /**
     * Actions accepted by onHandleIntent; CANCEL is also acted on early, in onStartCommand.
     */
    static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305629.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305629.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305629.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305629.PlaylistManager.action.SAVE";
    /**
     * Broadcasts sent back to callers, each built with CATEGORY_DEFAULT; ERROR and
     * PLAYLIST_NOT_LOADED carry the status name in EXTRA_STATUS.
     */
    static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305629.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305629.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305629.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305629.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Read as a long; when it is absent ACTION_LOAD uses one day, and a value of zero or below
     * turns off the age check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Key under which setStatus stores the status name and getStatus reads it back.
     */
    private static interface PREFERENCES {
        public static final String STATUS = "STATUS";
    }

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; it
     * is only ever set to true, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled = false;
    /**
     * Expander of the running ACTION_EXPAND job, kept in a field so onStartCommand and onDestroy
     * can cancel it from another thread.
     */
    private volatile Playlist.PlaylistExpander builder;
    /**
     * File handler of the latest load or save; loadPlaylist and savePlaylist each replace it, and
     * cancelling sets its state field to CANCELLED.
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * Static so the playlist outlives a service instance and other classes can read or replace it
     * through the accessors below.
     */
    private static Playlist currentPlaylist;
    /**
     * Last status set by this instance; broadcasts read it, so it must be updated before
     * broadcastError is called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Updates both the field and the stored preference; commit writes synchronously, so a
     * getStatus call made right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305629.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFERENCES.STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    public Audio305629_PlaylistManager() {
        super("Audio305629_PlaylistManager");
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expand all
     * three checks return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper context) {
        if (getStatus(context) == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it parses the stored name with
     * valueOf.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305629.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains(PREFERENCES.STATUS)) {
            return PlaylistStatus.valueOf(settings.getString(PREFERENCES.STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A loader that is running or pending is marked cancelled unless the status is SAVING, which
     * lets a save in progress finish; an expander that is running or pending is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (!(status == PlaylistStatus.SAVING || this.loader == null || !(this.loader.isRunning() || this.loader.isPending()))) {
            this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
        // so cancelling here reaches the current job instead of waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, but its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than DateUtils.DAY_IN_MILLIS is treated as
                // stale.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result: a playlist read before the cancel is
                    // discarded, and the current playlist is left as it was.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        setCurrentPlaylist(newPlaylist);
                        if (getCurrentPlaylist() != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(CATEGORY_DEFAULT);
                            loaded.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loaded);
                        }
                    } else {
                        // newPlaylist is null here, and the status that loadPlaylist left behind,
                        // such as STALE, NOT_FOUND or ERROR_LOADING, tells receivers why.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(CATEGORY_DEFAULT);
                        notLoaded.putExtra(EXTRA_STATUS, this.status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a playlist already in the static field, put there by an earlier
                // load or by setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean shouldSave = false;
                // A save is requested only when the save flag is set and the filename is neither
                // null nor empty.
                if (!("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) || filename == null)) {
                    shouldSave = true;
                }
                Resources res = null;
                Playlist newPlaylist = null;
                // Cancellation is checked only here before expanding; a cancel that arrives during
                // expand is seen afterwards through builder.isCancelled.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        res = getResources();
                    }
                    if (res != null) {
                        // The expander starts from the current playlist's id and base URL and
                        // copies its description, title, folder and track type before the four
                        // resource arrays are applied.
                        this.builder = new Playlist.PlaylistExpander(playlist.id, playlist.baseUrl);
                        if (this.builder != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = this.builder;
                            expander.description = playlist.description;
                            expander.title = playlist.title;
                            expander.folder = playlist.folder;
                            expander.trackType = playlist.trackType;
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // When not cancelled, a built playlist replaces the current one and is announced;
                // otherwise the expand is reported as an error.
                if (this.builder == null || !this.builder.isCancelled()) {
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        setCurrentPlaylist(newPlaylist);
                        if (getCurrentPlaylist() != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(CATEGORY_DEFAULT);
                            expanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(expanded);
                        }
                        // When saving, savePlaylist moves the status on from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING, and it sends its own broadcast.
                        if (shouldSave) {
                            savePlaylist(newPlaylist, filename);
                            return;
                        } else {
                            return;
                        }
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Reached only when the expander reports that it was cancelled.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING if none is
                // set or no filename is given.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when the file loads and is young enough. Every other outcome
     * returns null and leaves the reason in the status, except a cancelled load, which sets no
     * status and is caught by the caller's cancel check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistFile();
        Playlist newPlaylist = null;
        if (this.loader == null) {
            return null;
        }
        try {
            // The time is taken before loading and compared with the file's lastModified. At
            // 1,000,000 ms with lastModified 900,000, the age is 100,000, which is within a
            // one-day limit of 86,400,000, so the file is read. A lastModified later than now
            // gives a negative age and counts as stale.
            long bestBefore = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled() || this.loader.isFailed()) {
                if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long age = bestBefore - this.loader.lastModified;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return newPlaylist;
            }
            // The contents are read only after the age check passes.
            newPlaylist = this.loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            return newPlaylist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return newPlaylist;
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return newPlaylist;
        }
    }

    /**
     * Status SAVING, set before the write, is what keeps onDestroy from cancelling this loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The shared loader field now wraps the playlist being saved, so a cancel from
        // onStartCommand targets the save.
        this.loader = new Playlist.PlaylistFile(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent saved = new Intent();
            saved.setAction(BROADCAST_PLAYLIST_SAVED);
            saved.addCategory(CATEGORY_DEFAULT);
            saved.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(saved);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the error broadcast with the current status name; filename and playlist id are added
     * only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(error);
    }
}
