/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: loading a saved
 * playlist file, expanding the current playlist from string-array resources, and saving it. The
 * result is kept in the static currentPlaylist, which other classes read and write through the
 * static accessors, and each outcome is announced by a broadcast. Progress is stored both in the
 * volatile status field and in private SharedPreferences, so isLoading, isSaving and isExpanding
 * can answer from any context. Cancel intents are handled early in onStartCommand, while the
 * queued work runs in onHandleIntent. Expansion reads currentPlaylist, so a load or
 * setCurrentPlaylist must come before it.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.PlaylistExpander;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.PlaylistFile;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.PlaylistFile.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305560_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL_WHATEVER_IT_WAS_DOING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305560.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND_NAMES_FROM_FILE_NAMES = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305560.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD_PLAYLIST = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305560.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305560.PlaylistManager.action.SAVE";
    /**
     * Static, so it outlives any one service instance and is shared with the accessors below; a
     * successful load or expansion replaces it before broadcasting.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile; each new service instance starts with it false.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status, read by broadcastError and the not-loaded broadcast
     * to fill their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the in-flight expander so that onStartCommand and onDestroy, on the main thread, can
     * cancel work running on the worker thread.
     */
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistFile playlistFile;

    public Audio305560_PlaylistManager() {
        super("Audio305560_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper autoCtx) {
        return readStatus(autoCtx) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion counts as loading here and also as saving in isSaving, so callers treat it as
     * busy in both senses.
     */
    static boolean isLoading(ContextWrapper autoCtx) {
        PlaylistStatus status = readStatus(autoCtx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper autoCtx) {
        PlaylistStatus status = readStatus(autoCtx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when setStatus has never stored a value; a stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper autoCtx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = autoCtx.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305560.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
        }

        return status;
    }

    /**
     * Returns null when the file is missing, fails, is cancelled or is too old. On a cancelled
     * load that throws nothing, the status stays as the caller set it; a failed one sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before load, so the file age is measured from the start of the
                // load, not from when it finishes.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long fileAge = (now - playlistFile.lastModified);
                    // A maxAge of zero or less turns off the age check. Example: maxAge 86,400,000
                    // ms (one day) and a file modified two hours earlier gives fileAge 7,200,000,
                    // which is within the limit, so the file is read and marked FRESH. A negative
                    // age, meaning a modification time later than now, counts as STALE.
                    if (maxAgeInMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeInMillisecs)) {
                        // The file is read only after load reports neither cancellation nor
                        // failure; a cancelled load sets no status here and returns null.
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, such as a save requested before anything was loaded, ends here with
        // ERROR_SAVING and an error broadcast whose filename may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that calls isSaving sees
                    // the save as finished.
                    setStatus(PlaylistStatus.SAVED);

                    Intent notificationIntent = new Intent();

                    notificationIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305560.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notificationIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(notificationIntent);
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A file being saved is left alone, so destroying the service does not mark a save in
        // progress as cancelled; only a pending or running load is cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, so a long load or expansion delays any later queued intent
        // but not onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                // The default max age is one day.
                long maxAgeInMillisecs = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // An empty or missing filename fails at once with ERROR_LOADING, without touching
                // the disk.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING even though loadPlaylist also returned null.
                    if (cancelled || ((playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent notificationIntent = new Intent();

                        notificationIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notificationIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
                        notificationIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(notificationIntent);
                    } else if (playlist != null) {
                        Intent notificationIntent = new Intent();

                        notificationIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305560.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is set before the broadcast, so a receiver calling
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        notificationIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(notificationIntent);
                    }
                }
            } else if (ACTION_EXPAND_NAMES_FROM_FILE_NAMES.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                // Expansion works on the current playlist and has nothing to expand when none is
                // set.
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String oldPlaylistID = oldPlaylist.id;

                    // A missing resource-id extra defaults to 0, and getStringArray rejects that
                    // id with Resources.NotFoundException.
                    int filesResID = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                    // Saving needs a non-empty filename and the flag.
                    final boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;
                    // A cancel that arrived before this point returns without building the
                    // expander, reporting the old playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the old id and base URL, and the lines below copy
                            // the remaining metadata, so the expanded playlist replaces the old
                            // one under the same id.
                            playlistExpander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.baseUrl);
                            if (playlistExpander != null) {
                                String[] filesArray = resources.getStringArray(filesResID);
                                String[] titlesArray = resources.getStringArray(titlesResID);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResID);
                                String[] typesArray = resources.getStringArray(trackTypesResID);
                                playlistExpander.title = oldPlaylist.title;
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.folder = oldPlaylist.folder;
                                playlistExpander.trackType = oldPlaylist.trackType;
                                playlist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, typesArray).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so an expander cancelled midway reports
                    // CANCELLED_EXPANDING even if it produced a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent notificationIntent = new Intent();

                            notificationIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast, so receivers of PLAYLIST_EXPANDED read the
                            // expanded playlist; its id matches the old one.
                            currentPlaylist = playlist;
                            notificationIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            sendBroadcast(notificationIntent);
                        }

                        if (saveAfterExpanding) {
                            // Runs in the same intent, so the status moves from EXPANDED to SAVING
                            // and then to SAVED or ERROR_SAVING, and a listener sees both
                            // broadcasts in that order.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at the moment this intent is handled; if it
                // is null, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME"));
            } else if (ACTION_CANCEL_WHATEVER_IT_WAS_DOING.equals(action)) {
                // do nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expansion already running in onHandleIntent. super still queues the intent, and
        // onHandleIntent ignores it later.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_WHATEVER_IT_WAS_DOING.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305560.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so every caller sets the status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String oldPlaylistID) {
        Intent notificationIntent = new Intent();

        notificationIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305560.PlaylistManager.broadcast.ERROR");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            notificationIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
        }

        if (oldPlaylistID != null) {
            notificationIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", oldPlaylistID);
        }

        sendBroadcast(notificationIntent);
    }
}
