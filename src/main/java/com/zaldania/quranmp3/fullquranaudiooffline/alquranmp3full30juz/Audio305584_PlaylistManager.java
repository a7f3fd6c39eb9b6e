/*
 * Runs playlist work one intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file and checks its age, EXPAND builds a full playlist from the current one plus four
 * string-array resources named in the intent, and SAVE writes the current playlist to a file.
 * Results go out as broadcasts in category DEFAULT that carry the filename, the playlist id or the
 * status name. Every status change is kept in a field and also committed to private shared
 * preferences, so the static isLoading, isSaving and isExpanding checks can read it from any
 * context. The loaded or expanded playlist sits in a static field shared by all callers. A CANCEL
 * intent takes effect in onStartCommand on the calling thread, without waiting behind the queued
 * work, by flagging the running loader and expander.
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

public class Audio305584_PlaylistManager
extends IntentService {
    /**
     * Shared by every instance and caller: LOAD and EXPAND replace it on success,
     * setCurrentPlaylist sets it directly, EXPAND reads it as its source and SAVE writes it out.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so any later LOAD or EXPAND on
     * the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread creates these objects while onStartCommand and onDestroy
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Reused for saving as well as loading, which is why onDestroy checks for SAVING before
     * cancelling it.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Starts as UNKNOWN; setStatus mirrors each change into shared preferences.
     */
    private volatile PlaylistStatus status;

    /**
     * IntentService uses the name given to super as the name of its worker thread.
     */
    public Audio305584_PlaylistManager() {
        super("Audio305584_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The status name is always attached, so callers set the error status before calling; the
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305584.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    /**
     * Reads the persisted value rather than the field, so it reflects the last setStatus from any
     * instance, even after the service has stopped; it gives UNKNOWN when nothing has been stored
     * yet.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus;
        PlaylistStatus status = defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305584.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            boolean hasStatus = sharedPreferences.contains("STATUS");
            status = defaultStatus;
            if (hasStatus) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * True only for EXPANDING; LOADING or SAVING give false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding = Audio305584_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
        return expanding;
    }

    /**
     * EXPANDING counts as loading too, so a status of EXPANDING gives true while SAVING gives
     * false.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        boolean result;
        boolean loading = true;
        PlaylistStatus playlistStatus = Audio305584_PlaylistManager.getStatus(contextWrapper);
        if (playlistStatus != PlaylistStatus.LOADING && playlistStatus != PlaylistStatus.EXPANDING) {
            loading = false;
        }
        result = loading;
        return result;
    }

    /**
     * EXPANDING also counts as saving, so during an expansion both isLoading and isSaving return
     * true.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        boolean result;
        boolean saving = true;
        PlaylistStatus playlistStatus = Audio305584_PlaylistManager.getStatus(contextWrapper);
        if (playlistStatus != PlaylistStatus.SAVING && playlistStatus != PlaylistStatus.EXPANDING) {
            saving = false;
        }
        result = saving;
        return result;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. On cancel the
     * status is left as the caller set it; failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // began.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // Example: with the default one-day maxAge of 86,400,000 ms, a file modified
                    // two days earlier has an age of 172,800,000 ms and is marked STALE, so null
                    // is returned without reading it.
                    long age = now - this.loader.lastModified;
                    // with a positive max age, files that are too old or dated in the future are stale
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // The read happens only after the age check passes, and FRESH is recorded
                        // only once it has returned.
                        playlist = this.loader.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Lets other classes seed the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit() writes synchronously, so the new status is already stored when the broadcasts that
     * follow are sent.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305584.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING plus an error
     * broadcast; a successful save returns early after the PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistFile(playlist);
            if (this.loader == null) return;
            try {
                // keeps the IOException handler reachable for the compiler
                if (false) {
                    throw (IOException) null;
                }
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305584.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(intent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only on invalid arguments or an IOException from the save.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A loader that is pending or running is cancelled unless a save is in progress, which lets a
     * write finish; the expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, so LOAD, EXPAND and SAVE never overlap within one service
     * instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saveAfterExpanding = false;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305584.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is committed first so isLoading reports true for the whole read.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                // When the extra is absent, files older than one day count as stale.
                long maxAge = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // Any one of three signals counts as a cancel: the service flag, the loader's
                    // state, or an expander left cancelled from earlier; CANCELLED_LOADING then
                    // replaces whatever status loadPlaylist set.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loaded = new Intent();
                                loaded.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305584.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loaded.addCategory("android.intent.category.DEFAULT");
                                // The shared playlist is replaced before the broadcast goes out,
                                // so receivers that call getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                loaded.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                                this.sendBroadcast(loaded);
                            }
                        } else {
                            // The status extra tells why: NOT_FOUND, STALE or ERROR_LOADING.
                            Intent notLoaded = new Intent();
                            notLoaded.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoaded.addCategory("android.intent.category.DEFAULT");
                            notLoaded.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", this.status.name());
                            notLoaded.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(notLoaded);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without touching any
                    // file.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305584.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local so that a concurrent
                // setCurrentPlaylist cannot change the source partway through.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    // Each resource id falls back to 0 when its extra is absent, and
                    // getStringArray throws Resources.NotFoundException for an id it cannot find.
                    int filesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                    // A null or empty filename turns saving off.
                    if (filename != null && !"".equals(filename) && intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist;
                    // A CANCEL received before the build skips it and reports CANCELLED_EXPANDING
                    // with the source id.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                        playlist = null;
                    } else if (source != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes its id and base URL from the source, and title,
                            // description, folder and track type are copied over before expand
                            // runs.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.baseUrl);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.title = source.title;
                                playlistExpander.description = source.description;
                                playlistExpander.folder = source.folder;
                                playlistExpander.trackType = source.trackType;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types.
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
                    // The status check keeps a cancel already reported before the build from being
                    // broadcast a second time.
                    if (this.status != PlaylistStatus.CANCELLED_EXPANDING && this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            expanded.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.sendBroadcast(expanded);
                        }
                        // The save runs only after the EXPANDED broadcast; savePlaylist then moves
                        // the status on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                    } else if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305584.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                this.savePlaylist(currentPlaylist, intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME"));
            } else {
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305584.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * Runs on the main thread before super queues the intent, so CANCEL reaches a job that is
     * already running; stopSelf then leads to onDestroy, and the queued CANCEL itself does nothing
     * in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305584.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                // The loader's state is set directly, while the expander is stopped through its
                // cancel method.
                this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
