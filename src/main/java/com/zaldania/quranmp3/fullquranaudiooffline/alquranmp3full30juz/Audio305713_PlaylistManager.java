/*
 * Loads, expands and saves a playlist on the service's worker thread, and reports each outcome by
 * broadcast. onHandleIntent switches on the intent action: LOAD reads a file through a
 * Playlist.PlaylistFile and checks its age, EXPAND builds a new playlist from the current playlist
 * plus four string-array resources through a Playlist.PlaylistExpander, and SAVE writes the
 * current playlist to a file. The current playlist is a static field that other components read
 * and write, and the loaded and expanded broadcasts replace it. Each status change is stored in a
 * volatile field and committed to private SharedPreferences, so the static isLoading, isExpanding
 * and isSaving checks work without an instance. CANCEL is caught in onStartCommand on the main
 * thread, because onHandleIntent runs queued intents one at a time and would only reach it after
 * the current work ends.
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

public class Audio305713_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; EXPAND and SAVE read it, and
     * broadcastLoaded and broadcastExpanded overwrite it.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status written by setStatus; broadcasts put its name in their
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever PlaylistFile was created last, for a load or a save, so onDestroy and
     * onStartCommand can cancel it from the main thread.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread and read on the worker thread, hence volatile. It is never reset, so
     * once set it marks every later LOAD or EXPAND handled by this instance as cancelled.
     */
    private volatile boolean cancelRequested;

    public Audio305713_PlaylistManager() {
        super("Audio305713_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);

        // EXPANDING counts as loading here and as saving in isSaving, so both checks are true
        // during an expansion.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Reads the persisted status, giving UNKNOWN when the key is absent; valueOf throws
     * IllegalArgumentException if the stored text is not an enum constant name.
     */
    private static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = c.getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305713.PlaylistManager",
                Context.MODE_PRIVATE
        );

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(
                                "STATUS",
                                PlaylistStatus.UNKNOWN.name()
                        )
                );
            }
        }

        return status;
    }

    /**
     * commit() writes synchronously, so a static status check made right after this returns
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305713.PlaylistManager",
                Context.MODE_PRIVATE
        );

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // a save in progress is left to finish
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null) {
                if (fileLoader.isPending() || fileLoader.isRunning()) {
                    fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status is, unlike the loader above, which is
        // spared during a save.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued. The flag and the direct cancels reach
     * work already running on the worker thread. super is still called, so the CANCEL intent is
     * also queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305713.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;

                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305713.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String file = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");

                // The default max age is one day.
                long maxAge = intent.getLongExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS
                );

                // A missing or empty file name skips loading and reports ERROR_LOADING.
                if ((file != null) && !"".equals(file)) {
                    Playlist playlist = loadPlaylist(file, maxAge);

                    // Any of the three cancel signals turns the outcome into CANCELLED_LOADING,
                    // even if a playlist was read.
                    if (!cancelRequested && !((fileLoader != null) && fileLoader.isCancelled()) && !((expander != null) && expander.isCancelled())) {
                        // A null result is reported with the status loadPlaylist left: NOT_FOUND,
                        // STALE, ERROR_LOADING, or still LOADING after an internal cancel. A
                        // loaded playlist leaves FRESH in place.
                        if (playlist == null) {
                            broadcastNotLoaded(file);
                        } else {
                            broadcastLoaded(file, playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305713.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Local snapshot, so a setCurrentPlaylist call during the expansion cannot swap
                // the source.
                Playlist source = currentPlaylist;

                if (source != null) {
                    String unexpandedPlaylistId = source.id;

                    // An omitted resource extra yields 0, which is not a valid resource id, so
                    // getStringArray would throw; callers must supply all four.
                    int filesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                    
                    boolean saveAfterExpanding = false;

                    // A save after expanding is honoured only when a non-empty file name is given.
                    if (fileName != null && !"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false
                        );
                    }

                    // Checked before any resources are read, so a cancel that arrived while queued
                    // costs nothing.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources r = getResources();

                        if (r != null) {
                            // Stored in the field rather than a local, so onStartCommand and
                            // onDestroy can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(source.id, source.baseUrl);

                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypesStr = r.getStringArray(trackTypesResId);

                                Playlist.PlaylistExpander e = expander;
                                // The expanded playlist inherits the source's folder, title,
                                // description and track type.
                                e.folder = source.folder;
                                e.title = source.title;
                                e.description = source.description;
                                e.trackType = source.trackType;

                                playlist = e.expand(files, titles, descriptions, trackTypesStr).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expansion is reported as
                    // cancelled even if build still returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastExpanded(playlist);

                        // The save runs after the expanded broadcast, so the status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so both error extras are
                    // left out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305713.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String fileName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");

                // A null current playlist or an empty file name ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, fileName);
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305713.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns null for a cancelled, failed, missing or stale file. If open reports a cancel, no
     * status is set here and it stays LOADING; an error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String file, long maxAge) {
        Playlist playlist = null;

        fileLoader = new Playlist.PlaylistFile();

        if (fileLoader != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // began. With the default one-day maxAge of 86,400,000 ms, a file changed
                // 7,200,000 ms earlier gives an age inside the limit and is read as FRESH.
                long t = System.currentTimeMillis();

                fileLoader.load(this, file);

                if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
                    long lastmod = fileLoader.lastModified;
                    long age = t - lastmod;

                    // maxAge of zero or less turns the age check off. A lastModified later than t
                    // gives a negative age, which counts as STALE.
                    if ((maxAge <= 0) ||
                            ((age >= 0) && (age <= maxAge))) {
                        playlist = fileLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every path that does not return after a successful save reaches ERROR_SAVING and an error
     * broadcast; a null playlist or empty name gets there without passing through SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field, so onDestroy's SAVING check protects this save loader and not an
            // older load loader.
            fileLoader = new Playlist.PlaylistFile(playlist);

            if (fileLoader == null) {
                return;
            }

            try {
                fileLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * A null playlist sends nothing and leaves the current playlist unchanged.
     */
    private void broadcastLoaded(String fileName, Playlist p) {
        if (p != null) {
            Intent i = new Intent();

            if (i != null) {
                i.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305713.PlaylistManager.broadcast.PLAYLIST_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);

                // currentPlaylist is set before sending, so receivers calling getCurrentPlaylist() get
                // the new playlist.
                currentPlaylist = p;
                i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(i);
            }
        }
    }

    private void broadcastNotLoaded(String fileName) {
        if (fileName != null) {
            Intent i = new Intent();

            if (i != null) {
                i.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The STATUS extra tells receivers why nothing was loaded, for example NOT_FOUND
                // or STALE.
                i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
                i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", fileName);

                sendBroadcast(i);
            }
        }
    }

    private void broadcastExpanded(Playlist p) {
        if (p != null) {
            Intent i = new Intent();

            if (i != null) {
                i.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305713.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                i.addCategory(Intent.CATEGORY_DEFAULT);

                if (p != null) {
                    // Set before sending, so receivers calling getCurrentPlaylist() get the expanded
                    // playlist.
                    currentPlaylist = p;
                    i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", p.id);
                    sendBroadcast(i);
                }
            }
        }
    }

    private void broadcastSaved(String fileName) {
        if (fileName != null) {
            Intent i = new Intent();

            if (i != null) {
                i.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305713.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(i);
            }
        }
    }

    /**
     * Always sends. The status was set by the caller just before, and the file name and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String fileName, String unexpandedPlaylistId) {
        Intent i = new Intent();

        if (i != null) {
            i.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305713.PlaylistManager.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());

            if (fileName != null) {
                i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", fileName);
            }

            if (unexpandedPlaylistId != null) {
                i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", unexpandedPlaylistId);
            }

            sendBroadcast(i);
        }
    }

}
