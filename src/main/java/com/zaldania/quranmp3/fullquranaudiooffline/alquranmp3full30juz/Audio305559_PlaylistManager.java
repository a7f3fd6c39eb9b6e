/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and accepts it
 * only if it is recent enough, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. The resulting playlist
 * is kept in the static currentPlaylist, so EXPAND and SAVE depend on an earlier LOAD or a call to
 * setCurrentPlaylist. Each step writes its status name to private SharedPreferences, which the
 * static isLoading, isExpanding and isSaving helpers read from other components. Each outcome is
 * announced by broadcast. CANCEL is handled in onStartCommand on the main thread, so it can reach
 * a loader or expander while onHandleIntent is still busy with them.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305559_PlaylistManager extends IntentService {
    /**
     * Static so it outlives each service instance; IntentService stops itself once its queue is
     * empty, and a later EXPAND or SAVE reads whatever an earlier LOAD or EXPAND left here.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and set this loader's
     * state while the worker thread is still using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status passed to updateStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and never cleared, so every LOAD or EXPAND this instance handles
     * afterwards takes its cancelled path.
     */
    private volatile boolean cancelRequested;

    public Audio305559_PlaylistManager() {
        super("Audio305559_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Returns the playlist only when the file loads completely and is fresh; in every other case
     * it returns null and leaves the reason in status. A maxAgeMillis of zero or less turns the
     * age check off.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        // Stored in the field before loading so that a CANCEL arriving mid-load can mark this
        // loader as cancelled.
        playlistFile = new Playlist.PlaylistFile();
        if(playlistFile != null) {
            try {
                // The clock is read before load, so time spent loading does not count toward the
                // file's age.
                long nowMillis = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // If load ends cancelled or failed, nothing is read. A cancel keeps the caller's
                // LOADING; a failure sets ERROR_LOADING.
                if(!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long ageMillis = nowMillis - playlistFile.lastModified;
                    // Example with the one-day default of 86,400,000 ms: a file modified two hours
                    // ago has an age of 7,200,000 and is read as FRESH. A timestamp in the future
                    // gives a negative age, which counts as STALE.
                    if(maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        loadedPlaylist = playlistFile.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if(playlistFile.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty name skips the write and ends in ERROR_SAVING plus an
     * error broadcast, exactly as a failed write does.
     */
    private void savePlaylist(Playlist playlistToSave, String fileName) {
        boolean saved = false;
        Playlist.PlaylistFile file;
        if(playlistToSave != null && fileName != null && !"".equals(fileName)) {
            updateStatus(PlaylistStatus.SAVING);
            // Also stored in the field that onDestroy inspects; onDestroy leaves the loader alone
            // while status is SAVING.
            file = playlistFile = new Playlist.PlaylistFile(playlistToSave);
            if(file != null) {try {
                file.save(this, fileName);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }}
        }
        if(saved) {
            updateStatus(PlaylistStatus.SAVED);
            Intent playlistSavedIntent = new Intent()
                .setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305559.PlaylistManager.broadcast.PLAYLIST_SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT);
            // The extra keys use a prefix without the Audio305559 segment, unlike the action
            // strings, so receivers must match these exact strings.
            playlistSavedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(playlistSavedIntent);
        } else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Reports the current value of status, so callers must call updateStatus before calling this.
     * The file name and playlist ID extras are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent playlistErrorIntent = new Intent()
            .setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305559.PlaylistManager.broadcast.ERROR")
            .addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null) {
            playlistErrorIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", fileName);
        }
        if(playlistId != null) {
            playlistErrorIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(playlistErrorIntent);
    }

    /**
     * commit writes synchronously, so a component calling getStatus right after sees the new
     * value.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305559.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading here; isSaving below also counts it.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305559.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains("STATUS")) playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches work
        // already in progress. The CANCEL intent still goes to super and is queued, and
        // onHandleIntent then does nothing with it.
        if(intent != null) {
            String action = intent.getAction();
            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305559.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if(playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any loader or expander still running
                // or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305559.PlaylistManager.action.LOAD".equals(action)) {
                // Set before reading so that isLoading reports true for the whole load.
                updateStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                // One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. It is used when the
                // intent has no MAX_AGE_MILLISECS extra.
                long defaultFileAge = 1000 * 60 * 60 * 24;
                long maxAgeMillis = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultFileAge);
                if(fileName != null && !"".equals(fileName)) {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                    // A cancel can show up in any of three places: the flag, the loader's state or
                    // the expander's state. Any one of them turns this into CANCELLED_LOADING.
                    if(!cancelRequested && (playlistFile == null || !playlistFile.isCancelled()) &&
                       (expander == null || !expander.isCancelled())) {
                        if(loadedPlaylist != null) {
                            if(loadedPlaylist != null) {
                                Intent playlistLoadedIntent = new Intent()
                                    .setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305559.PlaylistManager.broadcast.PLAYLIST_LOADED")
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on success, so a stale, missing
                                // or failed load keeps the previous playlist.
                                currentPlaylist = loadedPlaylist;
                                playlistLoadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                            Intent playlistNotLoadedIntent = new Intent()
                                .setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
                                .addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
                            playlistNotLoadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(playlistNotLoadedIntent);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // A null or empty file name is reported as ERROR_LOADING without touching any
                    // file.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305559.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on whatever currentPlaylist holds, so it needs an earlier LOAD or a
                // call to setCurrentPlaylist.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Read once into a local, so a setCurrentPlaylist call during expansion cannot
                // change the source partway through.
                Playlist playlistToExpand = currentPlaylist;
                String playlistId = null;
                if(playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    // A missing resource-ID extra defaults to 0, which is not a valid resource ID.
                    int filesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                    // A null or empty file name turns the save off.
                    boolean saveAfterExpanding = fileName != null && !"".equals(fileName) &&
                        intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked before any resources are read, so an expansion that is already
                    // cancelled reads nothing.
                    if(cancelRequested) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if(playlistToExpand != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            // Stored in the field so that CANCEL and onDestroy can cancel this
                            // expander.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.baseUrl);
                            if(expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the source's metadata so the expanded playlist keeps its
                                // title, description, folder and track type.
                                expander.title = playlistToExpand.title;
                                expander.description = playlistToExpand.description;
                                expander.folder = playlistToExpand.folder;
                                expander.trackType = playlistToExpand.trackType;

                                expandedPlaylist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancelled expansion is reported as
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if(expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(expandedPlaylist == null) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if(expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent()
                                .setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305559.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
                                .addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast goes out, so receivers calling
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so status then moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                } else {
                    // Reached when there is no current playlist to expand; playlistId is still
                    // null.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305559.PlaylistManager.action.SAVE".equals(action)) {
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
            } else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305559.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is not marked cancelled. The expander is cancelled in
        // every case where it is running or pending.
        if(status != PlaylistStatus.SAVING) {
            if(playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
