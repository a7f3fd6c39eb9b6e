/*
 * Runs playlist requests (load, expand, save) one at a time on an IntentService worker thread,
 * reporting each outcome as a broadcast and saving a status name in SharedPreferences so other
 * components can poll it through the static isLoading, isExpanding and isSaving helpers. LOAD
 * reads a playlist file through Playlist.PlaylistFile, accepts it only if it is recent enough, and
 * stores it as the shared current playlist. EXPAND builds a new playlist from that current
 * playlist plus four string-array resources, so it needs an earlier LOAD, EXPAND or
 * setCurrentPlaylist call. SAVE writes the current playlist. CANCEL is caught in onStartCommand on
 * the main thread, so it can interrupt work already running.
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

public class Audio305555_PlaylistManager extends IntentService {
    /**
     * PlaylistFile used by the latest load or save; volatile because onStartCommand and onDestroy
     * set its state to CANCELLED from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Expander of the latest EXPAND request, kept in a field so the main thread can cancel it
     * while expand() is running.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last status given to setStatus; broadcastError and the not-loaded broadcast send its name,
     * so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL action; once it is true, later LOAD and EXPAND requests handled by this
     * instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Shared by every instance: LOAD and EXPAND set it, while EXPAND reads it as the template and
     * SAVE reads it as the playlist to write.
     */
    private static Playlist currentPlaylist;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio305555_PlaylistManager() {
        super("Audio305555_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is never marked cancelled here, so a file write is not abandoned when
        // the service stops; a load that is pending or running is.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))
            this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305555.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is saved before any file work, so isLoading reports true for the whole
                // read.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day.
                final long maxAgeMillisecs = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;

                // A null or empty filename skips the load and goes straight to ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename,
                            maxAgeMillisecs);
                    // Cancellation is checked before success: a CANCEL flag, a cancelled loader or
                    // a cancelled expander gives CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || ((loader != null) && loader.isCancelled() ||
                            ((expander != null) && expander.isCancelled()))) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else
                        if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedInt = new Intent();
                            loadedInt.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305555.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedInt.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
                            loadedInt.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(loadedInt);
                        }
                    } else {
                        // The extra carries the status that loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell an old file from a
                        // missing or unreadable one; this path sends no ERROR broadcast.
                        final Intent notLoadedInt = new Intent();
                        notLoadedInt.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedInt.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedInt.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
                        notLoadedInt.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(notLoadedInt);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305555.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The template gives the id, base URL, title, description, folder and track type;
                // the track list itself comes from resources.
                Playlist template = getCurrentPlaylist();
                Playlist playlist = null;
                if (template != null) {
                    final String tmpl_id = template.id;
                    // The four ids are passed to Resources.getStringArray, and the arrays go to
                    // expand in the order files, titles, descriptions, track types; a missing
                    // extra becomes 0.
                    final int tmpl_filesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int tmpl_titlesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int tmpl_descResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int tmpl_trackTypesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpand = false;
                    // A null or empty filename turns the save off.
                    if (filename != null && !"".equals(filename))
                        saveAfterExpand = intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived earlier ends the request before any resources are
                    // read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, template.id);
                        return;
                    } else
                        if (template != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand() runs, so a
                            // CANCEL arriving in the meantime can call cancel() on it.
                            this.expander = new Playlist.PlaylistExpander(template.id, template.baseUrl);
                            if (this.expander != null) {
                                final String[] files = res.getStringArray(tmpl_filesResId);
                                final String[] titles = res.getStringArray(tmpl_titlesResId);
                                final String[] desc = res.getStringArray(tmpl_descResId);
                                final String[] trackTypes = res.getStringArray(tmpl_trackTypesResId);
                                this.expander.title = template.title;
                                this.expander.description = template.description;
                                this.expander.folder = template.folder;
                                this.expander.trackType = template.trackType;
                                playlist = this.expander.expand(files, titles, desc, trackTypes).build();
                            }
                        }
                    }

                    // As with LOAD, a cancelled expander wins over a built playlist and gives
                    // CANCELLED_EXPANDING with the template id.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, tmpl_id);
                    } else
                        if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent expandedInt = new Intent();
                            expandedInt.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedInt.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current, so a later SAVE without a
                            // fresh LOAD writes it.
                            setCurrentPlaylist(playlist);
                            expandedInt.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.sendBroadcast(expandedInt);
                        }
                        // The save runs only after the EXPANDED broadcast; savePlaylist then moves
                        // the status to SAVING and then SAVED or ERROR_SAVING, and sends its own
                        // broadcast.
                        if (saveAfterExpand)
                            this.savePlaylist(playlist, filename);
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, tmpl_id);
                    }

                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // has neither filename nor playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305555.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever is current at the moment; a null playlist or an empty
                // filename ends in ERROR_SAVING through savePlaylist.
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(playlist, filename);

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305555.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * The saved flag becomes true only after save() returns, so an IOException, a null playlist or
     * an empty filename all reach the ERROR_SAVING branch at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Assigning loader while the status is SAVING is what makes onDestroy leave this write
            // alone.
            this.loader = new Playlist.PlaylistFile(playlist);
            try {
                if (loader == null)
                    return;
                loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                saved = true;

                final Intent intent = new Intent();
                intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305555.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(intent);

            } catch (IOException ioe) {
                // The exception is only printed; saved stays false, so the error status and
                // broadcast below still follow.
                ioe.printStackTrace();
            }
        }
        if (!saved) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Returns a playlist only when the file loads and passes the age check, and sets FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING on the way; a cancelled load returns null and leaves the status
     * unchanged for the caller's cancel check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistFile();
        if (loader == null)
            return null;

        try {
            // The time is taken before load(), so time spent reading the file does not count
            // toward its age.
            final long now = System.currentTimeMillis();
            this.loader.load(this, filename);

            if (loader.isCancelled() || loader.isFailed()) {
                if (!loader.isCancelled())
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // Example: a file modified 2 hours ago has an age of 7,200,000 ms, which is within the
            // default one day (86,400,000 ms), so it is FRESH; a max age of 0 or less turns the
            // check off, and a negative age (modified in the future) counts as STALE.
            final long age = now - loader.lastModified;
            if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                // Only a file that passes the age check is parsed; a stale one returns null
                // without being read.
                playlist = this.loader.read(this);
                this.setStatus(PlaylistStatus.FRESH);
            } else
                this.setStatus(PlaylistStatus.STALE);

        } catch (FileNotFoundException fnfe) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * commit() writes synchronously, so a static getter called right after, from any component of
     * the app, already sees the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs =
                this.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305555.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Adds the filename and playlist id only when they are non-null, so receivers must check for
     * missing extras.
     */
    private void broadcastError(String filename, String playlist_id) {
        final Intent intent = new Intent();
        intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305555.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
        if (playlist_id != null)
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        this.sendBroadcast(intent);
    }

    /**
     * True during EXPANDING as well as LOADING.
     */
    static boolean isLoading(ContextWrapper ctx) {
        final PlaylistStatus stored = getStoredStatus(ctx);
        return (stored == PlaylistStatus.LOADING)
                || (stored == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStoredStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * True during EXPANDING as well as SAVING.
     */
    static boolean isSaving(ContextWrapper ctx) {
        final PlaylistStatus stored = getStoredStatus(ctx);
        return (stored == PlaylistStatus.SAVING)
                || (stored == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been saved yet; otherwise it turns the saved enum name
     * back into its constant.
     */
    private static PlaylistStatus getStoredStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                ctx.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305555.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs
                    .getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305555.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (loader != null)
                    this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio305555_PlaylistManager.currentPlaylist = currentPlaylist;
    }
}
