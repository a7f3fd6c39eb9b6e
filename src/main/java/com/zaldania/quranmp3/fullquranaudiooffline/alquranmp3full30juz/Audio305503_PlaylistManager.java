/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome by broadcast. The current step is kept in a volatile status field
 * and also committed to SharedPreferences, so the static isLoading, isExpanding and isSaving
 * checks can read it through any context without a reference to the service. The loaded playlist
 * lives in a static field: ACTION_LOAD fills it from a file, ACTION_EXPAND builds a larger
 * playlist from it and string-array resources and can then save it, and ACTION_SAVE writes it out.
 * ACTION_CANCEL is acted on in onStartCommand on the main thread, where it flags the running
 * loader or expander.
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

public class Audio305503_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file that holds only KEY_STATUS; setStatus writes it and readStatus reads
     * it.
     */
    private static final String PREFERENCES_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305503.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305503.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305503.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305503.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305503.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305503.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305503.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305503.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305503.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default maximum file age for ACTION_LOAD when the intent has no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MILLISECS_IN_A_DAY = DateUtils.DAY_IN_MILLIS;

    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile; sendErrorBroadcast and the not-loaded broadcast copy its current name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file object of the latest load or save; onStartCommand and onDestroy reach it from the
     * main thread to cancel it.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * The expander of the latest ACTION_EXPAND, kept so a cancel or onDestroy can stop it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and never cleared, so any load or expand that checks it later in
     * this instance counts as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is reachable through getCurrentPlaylist.
     * It is replaced only after a successful load or expansion.
     */
    private static Playlist loadedPlaylist;    // The currently loaded playlist

    public Audio305503_PlaylistManager() {
        super("Audio305503_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns the playlist only when the file loads without failure or cancellation and is fresh
     * enough; in every other case it returns null, and except for a cancellation it records why in
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before load so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // In this case the result stays null; a failure without an exception is reported
                // as ERROR_LOADING, while a cancellation leaves the status to the caller.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - loader.lastModified;

                    // A maxAgeMillis of 0 or less turns the age check off; a negative age, meaning
                    // a modification time in the future, counts as stale. Example: with the
                    // one-day default of 86,400,000 ms, a file last modified 30 hours ago has age
                    // 108,000,000, which is larger, so the status is STALE and the file is not
                    // read.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Replaces the playlist that ACTION_SAVE and ACTION_EXPAND read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. On success it broadcasts PLAYLIST_SAVED and returns early, so the error tail runs
     * only on bad input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, which is why onDestroy leaves the loader alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                if (intent != null) {
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);

                    sendBroadcast(intent);
                }

                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * commit writes synchronously, so a static reader sees the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must call setStatus before this to send the right
     * EXTRA_STATUS.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        if (intent != null) {
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            if (filename != null) {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
            if (playlistId != null) {
                intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }
            sendBroadcast(intent);
        }
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any context;
     * a missing value reads as UNKNOWN and all three return false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING.equals(readStatus(context));
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
     * return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
    }

    /**
     * The value persists across process restarts, so a status from an earlier run stays until the
     * next setStatus.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A running or pending load is cancelled unless a save is in progress, which keeps a save from
     * being cut off; the expander is cancelled in either case.
     */
    @Override
    public void onDestroy() {
        if (!PlaylistStatus.SAVING.equals(status)) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread. Each action sets its in-progress status first, so the static
     * checks report it while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_A_DAY);

                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of three cancel signals makes the load report CANCELLED_LOADING: the
                    // cancelled flag, a cancelled loader, or a cancelled expander left from an
                    // earlier expand in this instance.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                if (broadcast != null) {
                                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                    // Assigned before the broadcast is sent, so receivers calling
                                    // getCurrentPlaylist see the new playlist.
                                    loadedPlaylist = playlist;

                                    broadcast.putExtra(EXTRA_FILENAME, filename);

                                    sendBroadcast(broadcast);
                                }
                            }
                        } else {
                            Intent broadcast = new Intent();
                            if (broadcast != null) {
                                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Carries the status that loadPlaylist set (NOT_FOUND, STALE or
                                // ERROR_LOADING), so receivers can tell a stale file from a
                                // missing one. If read returned null, the status here is FRESH.
                                broadcast.putExtra(EXTRA_STATUS, status.name());
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        }
                    }
                } else {
                    // Reached when the filename is null or empty; no file access is tried.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read into a local so a concurrent setCurrentPlaylist cannot change the seed
                // partway through. Without a loaded playlist the result is ERROR_EXPANDING with no
                // ids.
                Playlist seed = loadedPlaylist;
                if (seed != null) {
                    String playlistId = seed.id;

                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename turns the save off.
                    boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist;
                    if (!cancelled && (seed != null)) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(seed.id, seed.baseUrl);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types= resources.getStringArray(trackTypesResId);

                                // The expander is built from only the id and base url, so the
                                // remaining metadata is copied from the seed.
                                expander.title = seed.title;
                                expander.description = seed.description;
                                expander.folder = seed.folder;
                                expander.trackType = seed.trackType;
                                playlist = expander
                                            .expand(files, titles, descriptions, types)
                                            .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        // Reached only when cancelled is set. The status set here makes the check
                        // below skip a second report.
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, seed.id);
                    }

                    if (PlaylistStatus.CANCELLED_EXPANDING.equals(status)) {
                        // Already reported when the expansion was skipped.
                    } else if (((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                if (broadcast != null) {
                                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                    // Assigned before the broadcast, as in the load path, so
                                    // receivers see the expanded playlist.
                                    loadedPlaylist = playlist;

                                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                    sendBroadcast(broadcast);
                                }
                            }

                            // The save runs after the EXPANDED broadcast, and savePlaylist moves
                            // the status on to SAVED or ERROR_SAVING, so the last status shows the
                            // outcome of the save.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // The expander returned null, or resources were unavailable.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. With no loaded playlist it ends in ERROR_SAVING
                // and an error broadcast.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel can reach a loader or
     * expander that is busy on the worker thread. The cancel intent is still passed to super, so
     * it is also queued and later reaches the empty ACTION_CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // Cancels by setting the loader's state directly, which loadPlaylist then sees
                    // through isCancelled.
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
