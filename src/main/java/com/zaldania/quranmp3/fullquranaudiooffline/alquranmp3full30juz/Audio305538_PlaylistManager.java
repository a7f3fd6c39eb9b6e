/*
 * Runs playlist work off the main thread as an IntentService. LOAD reads a saved playlist file and
 * checks its age. EXPAND builds a full playlist from the current one plus string-array resources
 * and can then save it. SAVE writes the current playlist to a file. Results go out as broadcasts
 * that carry the filename, the playlist id or the status as extras. The working playlist sits in a
 * static field shared by all instances, so LOAD or setCurrentPlaylist must run before EXPAND or
 * SAVE has anything to use, and progress is stored in shared preferences so the static is* checks
 * can read it from any context.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.PlaylistExpander;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305538_PlaylistManager extends IntentService {
    private static final String TAG = "Audio305538_PlaylistManager";
    private static final String PREFS_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305538.PlaylistManager";

    static public final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305538.PlaylistManager.action.LOAD";
    static public final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305538.PlaylistManager.action.EXPAND";
    static public final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305538.PlaylistManager.action.SAVE";
    static public final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305538.PlaylistManager.action.CANCEL";

    static public final String BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305538.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static public final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static public final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305538.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static public final String BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305538.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static public final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305538.PlaylistManager.broadcast.ERROR";

    static public final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
    static public final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
    static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static public final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static public final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
    static public final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static public final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
    static public final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
    static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared by service instances and the static accessors; it is set on a successful LOAD or
     * EXPAND, read as the descriptor for EXPAND and used as the source for SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; only ACTION_CANCEL sets it.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the file helper of the current load or save so onStartCommand and onDestroy can mark
     * it cancelled from another thread.
     */
    private volatile PlaylistFile playlistLoader = null;
    private volatile PlaylistExpander playlistExpander = null;
    /**
     * In-memory copy of the last status; setStatus also persists it, and every error or not-loaded
     * broadcast reports this value in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Persists with commit(), which writes before returning, so the status is stored before the
     * following step sends its broadcast and a receiver calling isLoading or isSaving reads the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status rather than a live service instance; EXPANDING counts as loading
     * here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving too, because an EXPAND intent may save its result once it
     * finishes.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Falls back to UNKNOWN when no status has been stored yet; stored values come only from
     * setStatus, which writes enum names.
     */
    static private PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Every failure and cancel path ends here; receivers read EXTRA_STATUS to learn which case it
     * was, and the filename or playlist id is added only when it is known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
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

    /**
     * Writes playlist to filename through a new PlaylistFile, moving status through SAVING then
     * SAVED and broadcasting PLAYLIST_SAVED; a null playlist, a null or empty filename, or an
     * IOException from save ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field rather than a local so onDestroy sees status SAVING and leaves
            // this save alone.
            playlistLoader = new PlaylistFile(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                saved = true;

                setStatus(PlaylistStatus.SAVED);

                // Broadcast Intent indicating a playlist was saved.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            // Didn't get the playlist or it couldn't be saved to local storage.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns null unless the file was read and is fresh. A cancelled read sets no status here,
     * so LOADING remains; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxMillisecsUnchanged) {
        Playlist playlist = null;
        playlistLoader = new PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The clock is read before load, so the time the read itself takes is not counted
                // as age.
                long timeNow = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!(playlistLoader.isCancelled() || playlistLoader.isFailed())) {
                    long age = timeNow - playlistLoader.lastModified;
                    // A limit of zero or less turns the age check off; otherwise age must lie in
                    // 0..limit. With the default limit of 86,400,000 ms, a file modified 25 hours
                    // ago has an age of 90,000,000 ms and is STALE, and a last-modified time in
                    // the future gives a negative age and is also STALE.
                    if ((maxMillisecsUnchanged <= 0) || ((age >= 0) && (age <= maxMillisecsUnchanged))) {
                        // Use the saved playlist
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else { // The playlist file is stale (too old).
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    public Audio305538_PlaylistManager() {
        // The name passed to super is used for the IntentService worker thread.
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a pending or running load is marked CANCELLED and
        // a pending or running expand is cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxMillisecsUnchanged = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
                if (filename != null && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxMillisecsUnchanged);

                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even though loadPlaylist left status at LOADING and
                    // returned null.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so a receiver that calls
                            // getCurrentPlaylist gets the loaded playlist.
                            currentPlaylist = playlist;
                            successIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(successIntent);
                        }
                    } else {
                        // EXTRA_STATUS tells NOT_FOUND, STALE and ERROR_LOADING apart.
                        Intent failedIntent = new Intent();
                        failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        failedIntent.putExtra(EXTRA_STATUS, status.name());
                        failedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(failedIntent);
                    }
                } else {
                    // A null or empty filename skips the read and is reported as ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND starts from the playlist left by an earlier LOAD or setCurrentPlaylist;
                // with none it fails at once, and the error broadcast carries no id.
                final Playlist playlistDescriptor = getCurrentPlaylist();
                if (playlistDescriptor != null) {
                    // Taken before the work starts so the error broadcasts below can still carry
                    // the id.
                    final String playlistId = playlistDescriptor.id;
                    // Each resource id names a string array; the four arrays are read below and
                    // handed to expand together.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename turns the save off.
                    final boolean savePlaylist = ((filename != null) && (!"".equals(filename)) &&
                            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                    Playlist playlist = null;

                    // A cancel that arrived before this point stops the work before any resource
                    // is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistDescriptor.id);
                        return;
                    } else if (playlistDescriptor != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            playlistExpander = new PlaylistExpander(playlistDescriptor.id,
                                    playlistDescriptor.baseUrl);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                PlaylistExpander expander = playlistExpander;
                                expander.description = playlistDescriptor.description;
                                expander.title = playlistDescriptor.title;
                                expander.folder = playlistDescriptor.folder;
                                expander.trackType = playlistDescriptor.trackType;
                                playlist = expander.
                                        expand(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }

                    // A cancel during expand takes precedence over any playlist it returned.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the descriptor as the current
                            // playlist, so a later SAVE writes the expanded one.
                            currentPlaylist = playlist;
                            successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(successIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; with no playlist, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // CANCEL intents are passed on too and reach onHandleIntent, where they do nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
