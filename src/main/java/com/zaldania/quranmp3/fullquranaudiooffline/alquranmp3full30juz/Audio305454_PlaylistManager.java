/*
 * Runs playlist jobs on the IntentService worker thread: it loads a playlist from a local file,
 * expands the current playlist from string-array resources, and saves it to a file, reporting each
 * outcome by broadcast. The last loaded or expanded playlist is held in a static field, which
 * expand and save then read, so a load must come before an expand or save can succeed. Every
 * status change is kept in a volatile field and also written to SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks work from any context. Cancelling runs on the main
 * thread in onStartCommand and onDestroy, which flag the file reader and expander that the worker
 * is using.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305454_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD =
        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305454.PlaylistManager.action.LOAD"; //$NON-NLS-1$
    public static final String ACTION_SAVE =
        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305454.PlaylistManager.action.SAVE"; //$NON-NLS-1$
    public static final String ACTION_EXPAND =
        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305454.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
    public static final String ACTION_CANCEL =
        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305454.PlaylistManager.action.CANCEL"; //$NON-NLS-1$

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening; this is the
     * default max age when a load intent carries no EXTRA_MAX_AGE.
     */
    private static final long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * Status is persisted under this preferences file and key so that getStatus can read it
     * through any ContextWrapper, not only this service instance.
     */
    private static final String STATUS_PREFS =
        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305454.PlaylistManager"; //$NON-NLS-1$
    private static final String STATUS_KEY = "STATUS"; //$NON-NLS-1$

    private static final String EXTRA_BASE =
        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra"; //$NON-NLS-1$
    public static final String EXTRA_STATUS = EXTRA_BASE + ".STATUS"; //$NON-NLS-1$
    public static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME"; //$NON-NLS-1$
    public static final String EXTRA_MAX_AGE = EXTRA_BASE + ".MAX_AGE_MILLISECS"; //$NON-NLS-1$
    public static final String EXTRA_FILES_RESID = EXTRA_BASE + ".FILES_RES_ID"; //$NON-NLS-1$
    public static final String EXTRA_TITLES_RESID = EXTRA_BASE + ".TITLES_RES_ID"; //$NON-NLS-1$
    public static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    public static final String EXTRA_TRACK_TYPES_RESID = EXTRA_BASE + ".TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID"; //$NON-NLS-1$
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

    public static final String BROADCAST_BASE =
        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305454.PlaylistManager.broadcast"; //$NON-NLS-1$
    public static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR"; //$NON-NLS-1$
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED"; //$NON-NLS-1$
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED"; //$NON-NLS-1$
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED"; //$NON-NLS-1$

    /**
     * Shared across instances. The load and expand paths store the result here before
     * broadcasting, and the expand and save paths read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These three are set on the worker thread and read on the main thread by onStartCommand and
     * onDestroy to cancel work in progress.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audio305454_PlaylistManager() {
        super("Audio305454_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, or a null playlist, gives ERROR_SAVING and an error broadcast
     * without touching storage. Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED
     * broadcast, or ERROR_SAVING if the write throws IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // Invalid playlist or filename
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
        catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the parsed playlist only when the file reads fully and is fresh, and null in every
     * other case. The status left behind tells the caller why: STALE, NOT_FOUND or ERROR_LOADING,
     * or it is unchanged after a cancel.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // Taken before the load so the age is measured from when loading began, not after
                // the read has finished.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // A failed read sets ERROR_LOADING here. After a cancelled read the status is
                // left for the caller to set.
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    // Reading was cancelled or failed
                    if (playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: with maxAgeMillisecs 86,400,000 and a file modified two days ago, age
                // is 172,800,000, which is greater than the limit, so the result is STALE and read
                // is skipped. A negative age, meaning a modification time later than now, also
                // counts as stale. A maxAgeMillisecs of zero or less turns the check off.
                boolean stale = false;
                long age = now - playlistFile.lastModified;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    stale = true;
                    setStatus(PlaylistStatus.STALE);
                }

                if (!stale) {
                    playlist = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException fnfException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * commit writes synchronously, so the new status is stored before this returns and before any
     * broadcast that follows it.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before this method or
     * receivers get the previous state. Filename and playlist id are added only when they are not
     * null.
     */
    private void broadcastError(final String filename, final String playlistId) {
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
     * Both isLoading and isSaving also return true while EXPANDING, because an expand can end with
     * a save.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored values come from name(), so
     * valueOf maps them back to the same constant.
     */
    private static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    @Override
	public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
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
	public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();        
        if (ACTION_LOAD.equals(action)) {
            // Load a playlist from a local file
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is missing, the file may be at most one day old.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, MILLISECONDS_PER_DAY);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                // Parse the local file
                Playlist currentPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a playlist that loaded but was
                // cancelled along the way is thrown away and reported as CANCELLED_LOADING.
                if ((cancelled) || 
                    (playlistFile != null && playlistFile.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (currentPlaylist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(notLoadedIntent);
                }
                else {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is stored before the broadcast, so receivers that call
                    // getCurrentPlaylist already see the new one.
                    Audio305454_PlaylistManager.setCurrentPlaylist(currentPlaylist);
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(loadedIntent);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever playlist the last load or expand stored. With none
            // stored, it ends at once with ERROR_EXPANDING.
            Playlist expandPlaylist = Audio305454_PlaylistManager.getCurrentPlaylist();
            String playlistId = null;
            Playlist expandedPlaylist = null;
            if (expandPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            else {
                playlistId = expandPlaylist.id;
                // All four ids must be supplied. The default 0 is not a valid resource id, and
                // Resources.getStringArray throws Resources.NotFoundException for an id it cannot
                // find.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null or empty filename turns the save off.
                boolean saveAfterExpanding = saveFilename != null && !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this point stops the job before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (expandPlaylist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander takes the id and base URL of the source playlist, and
                        // copies its title, description, folder and track type.
                        expander = new Playlist.PlaylistExpander(expandPlaylist.id, expandPlaylist.baseUrl);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.title = expandPlaylist.title;
                            expander.description = expandPlaylist.description;
                            expander.folder = expandPlaylist.folder;
                            expander.trackType = expandPlaylist.trackType;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation during expand wins over any result that was built.
                if (expander != null && expander.isCancelled()) {
                    // Operation was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Expansion succeeded, tell listeners the id of the expanded playlist
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers and a following save see the
                    // expanded playlist. When saving, the status then moves from EXPANDED to
                    // SAVING and on to SAVED or ERROR_SAVING.
                    Audio305454_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    sendBroadcast(loadedIntent);

                    if (saveAfterExpanding) {
                        // Save the playlist to a file
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                }
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // If no playlist has been loaded or expanded yet, savePlaylist gets null and reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(Audio305454_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // no-op, cancelling is handled in onStartCommand
        }
    }

}
