/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * by broadcasting an intent with a DEFAULT category and filename, status or playlist-id extras.
 * Progress is kept in the volatile status field and also written to private SharedPreferences, so
 * the static isLoading, isSaving and isExpanding checks can read it from other components without
 * binding. The loaded or expanded playlist goes into the static currentPlaylist, which EXPAND uses
 * as its base and SAVE writes out, so those actions need an earlier LOAD or setCurrentPlaylist. A
 * CANCEL intent is acted on in onStartCommand, on the main thread, by setting flags that the
 * worker checks between steps.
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

public class Audio305655_PlaylistManager extends IntentService {
    /**
     * Set only by a CANCEL intent and never cleared, so every later intent handled by this same
     * instance takes the cancelled branches.
     */
    private volatile boolean cancelled;
    /**
     * Shared by all instances and callers. It is written only after a LOAD or EXPAND succeeds, or
     * through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy, on the main thread,
     * can cancel work that is running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist pl) {
        currentPlaylist = pl;
    }

    static boolean isExpanding(final ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper c) {
        // EXPANDING counts as loading here, and also as saving in isSaving, so both checks report
        // busy for the whole expand.
        final PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper c) {
        final PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus getStatus(final ContextWrapper c) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        // Uses the same preferences file name and key as setStatus, which is what makes the status
        // written there visible here. With no stored key the result is UNKNOWN.
        final SharedPreferences sp = c.getSharedPreferences("com.sampledev.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305655.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a
            // PlaylistStatus constant name.
            s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    public Audio305655_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio305655_PlaylistManager");
    }

    /**
     * Loads a saved playlist and keeps it only if its age is within maxAgeMilliseconds; otherwise
     * returns null. Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, the last also when the loader
     * ends failed. When the loader ends cancelled, no status is set here.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist loadedPlaylist = null;
        this.playlistLoader = new Playlist.PlaylistFile();
        if (this.playlistLoader != null) {
            try {
                // The time is taken before the load, so the age is measured from when loading
                // started. With the one-day default (86,400,000 ms), a file modified 2 hours
                // earlier gives loadedAge 7,200,000 and is FRESH, and one modified 30 hours
                // earlier is STALE. A lastModified later than now gives a negative age, which is
                // STALE unless the maximum age is non-positive.
                final long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
                    final long loadedAge = now - this.playlistLoader.lastModified;
                    // A non-positive maximum age accepts a saved playlist of any age.
                    if (maxAgeMilliseconds <= 0L || (loadedAge >= 0L && loadedAge <= maxAgeMilliseconds)) {
                        // The playlist is read only after the age check passes, so a stale file is
                        // never parsed into a Playlist.
                        loadedPlaylist = this.playlistLoader.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (this.playlistLoader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING, with an error broadcast carrying that filename when it is not null.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistFile(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305655.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(intent);
                // Returning here keeps a successful save from reaching the error status and error
                // broadcast below.
                return;
            }
            catch (IOException ex) {
                // An IOException from save falls out of the if block to ERROR_SAVING and an error
                // broadcast.
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus s) {
        // The field is assigned first because broadcastError reads it. Every caller sets the
        // status before broadcasting an error.
        this.status = s;
        final SharedPreferences sp = this.getSharedPreferences("com.sampledev.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305655.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", s.name());
                // commit writes synchronously, so a getStatus call on another thread sees the new
                // value as soon as this returns.
                spe.commit();
            }
        }
    }

    /**
     * Either extra is left out when its argument is null, so receivers must allow for a missing
     * filename or playlist id.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305655.PlaylistManager.broadcast.ERROR");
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

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305655.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoading reports true
                // for the whole request.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                final long maxAgeMilliseconds = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist pl = this.loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked after the load. It covers the service flag and both
                    // workers, so a cancel that arrives during the load results in
                    // CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
                    if (!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (pl != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305655.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The loaded playlist becomes the base for later EXPAND and SAVE
                            // intents before receivers are told about it.
                            Audio305655_PlaylistManager.currentPlaylist = pl;
                            broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                        else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", this.status.name());
                            broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
                else {
                    // A missing or empty filename is reported as ERROR_LOADING without any attempt
                    // to load.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305655.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever currentPlaylist holds. With none set, it ends at
                // once with ERROR_EXPANDING and an error broadcast that has neither a filename nor
                // a playlist id.
                final Playlist oldPlaylist = Audio305655_PlaylistManager.currentPlaylist;
                Playlist newPlaylist;
                if (oldPlaylist != null) {
                    final String newPlaylistId = oldPlaylist.id;
                    // The four resource ids must name string-array resources, because each one is
                    // passed to Resources.getStringArray below. The 0 default names no resource.
                    final int filesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String savedToFilename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                    // A missing or empty filename leaves shouldSave false.
                    final boolean shouldSave = savedToFilename != null && !"".equals(savedToFilename) && intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        newPlaylist = null;
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // The expander starts from the old playlist's id and base URL, and the
                            // old title, description, folder and repeat mode are copied onto it.
                            // The result therefore keeps the old identity and settings while its
                            // items come from the four arrays.
                            this.playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.baseUrl);
                            if (this.playlistExpander != null) {
                                final String[] filesArray = res.getStringArray(filesResId);
                                final String[] titlesArray = res.getStringArray(titlesResId);
                                final String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                final String[] typesArray = res.getStringArray(trackTypesResId);
                                this.playlistExpander.description = oldPlaylist.description;
                                this.playlistExpander.title = oldPlaylist.title;
                                this.playlistExpander.folder = oldPlaylist.folder;
                                this.playlistExpander.repeatMode = oldPlaylist.repeatMode;
                                newPlaylist = this.playlistExpander.expand(filesArray, titlesArray, descriptionsArray, typesArray).build();
                            }
                            else {
                                newPlaylist = null;
                            }
                        }
                        else {
                            newPlaylist = null;
                        }
                    }
                    else {
                        newPlaylist = null;
                    }
                    // A cancel during expand takes priority over the result, so even a built
                    // playlist is discarded and currentPlaylist keeps the old one.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, newPlaylistId);
                    }
                    else if (newPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            final Intent expandedBroadcastIntent = new Intent();
                            expandedBroadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedBroadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers can read it through getCurrentPlaylist.
                            Audio305655_PlaylistManager.currentPlaylist = newPlaylist;
                            expandedBroadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            this.sendBroadcast(expandedBroadcastIntent);
                        }
                        if (shouldSave) {
                            // The save runs on this same worker thread after the EXPANDED
                            // broadcast. The status then moves on to SAVING and ends as SAVED or
                            // ERROR_SAVING.
                            this.savePlaylist(newPlaylist, savedToFilename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, newPlaylistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305655.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds, so this needs an earlier LOAD, EXPAND or
                // setCurrentPlaylist. With none, or with no filename, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(Audio305655_PlaylistManager.currentPlaylist, intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305655.PlaylistManager.action.CANCEL".equals(action)) {}
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // Cancellation is handled here so it takes effect while another intent is being processed.
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305655.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    // The loader's state is set directly rather than through a method.
                    // loadPlaylist and onHandleIntent both check isCancelled, so this change is
                    // seen after the load returns.
                    this.playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and queued. onHandleIntent then handles it as
        // a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, so a save in progress is not marked
        // cancelled when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
}
