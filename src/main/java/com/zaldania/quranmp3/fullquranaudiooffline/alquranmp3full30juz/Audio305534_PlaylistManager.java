package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, expanding and saving playlists.
 */
public class Audio305534_PlaylistManager extends IntentService {

	/** The current playlist file this is loading or saving. */
    private volatile Playlist.PlaylistFile playlistFile;

    /** The current playlist expander this is using to expand a playlist. */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** The status of the service. */
    private volatile PlaylistStatus status;

    /** Whether the current load/save/expand has been cancelled. */
    private volatile boolean cancelled;

    /** The currently loaded playlist. */
    private static Playlist currentPlaylist;

    /**
     * Constructor.
     */
    public Audio305534_PlaylistManager() {
        // The string is the name of the worker thread. Only the in-memory status starts as
        // UNKNOWN; the persisted copy is left as it was until setStatus runs.
        super("Audio305534_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * @return The current Playlist.
     */
    static Playlist getCurrentPlaylist() {
        // This is static, so all callers in the process share it. onHandleIntent replaces it from
        // the worker thread after a load or expand succeeds.
        return currentPlaylist;
    }

    /**
     * Sets the current Playlist.
     *
     * @param currentPlaylist The playlist to set as the current.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio305534_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns true if the playlist is being expanded.
     *
     * @param context A ContextWrapper.
     * @return Whether or not the playlist is being expanded.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // This reads the persisted status rather than a service field, so any component with a
        // context can ask without holding the service instance.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the service is loading or expanding a playlist.
     *
     * @param context A ContextWrapper.
     * @return Whether or not the service is loading a playlist.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the service is saving or expanding a playlist.
     *
     * @param context A ContextWrapper.
     * @return Whether or not the service is saving a playlist.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // An expand may finish by saving, so EXPANDING is reported as saving too.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Loads a playlist.
     *
     * @param a_fileName The filename of the playlist to load.
     * @param maxAgeMillisecs The number of milliseconds after which a playlist is considered
     * outdated.
     * @return null if loading failed for any reason.
     */
    private Playlist loadPlaylist(final String a_fileName, final long maxAgeMillisecs) {
        // Returns null if the file is not found, an IOException occurs, the file is stale, or open
        // leaves it cancelled or failed. A failed open sets ERROR_LOADING; a cancelled one leaves
        // the status at whatever the caller set.
        Playlist retval = null;

        // Create a new PlaylistFile.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Get current system time.
                final long now = System.currentTimeMillis();

                // now is taken before open, so time spent opening is not added to the age.
                playlistFile.load(this, a_fileName);

                // Don't go any further if the operation was cancelled.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // With the default max age of 86,400,000 ms, a file stamped 25 hours ago has
                    // an age of 90,000,000 and is STALE. A timestamp in the future gives a
                    // negative age, which is also STALE.
                    final long age = now - playlistFile.lastModified;
                    // A max age of zero or less turns off the age check entirely.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        retval = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or it would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return retval;
    }

    /**
     * Saves a Playlist.
     *
     * @param a_playlist The playlist to save.
     * @param a_fileName The filename of the playlist to save.
     */
    private void savePlaylist(final Playlist a_playlist, final String a_fileName) {
        // A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
        // without writing anything.
        if (a_playlist != null && a_fileName != null && !"".equals(a_fileName)) {
            setStatus(PlaylistStatus.SAVING);

            boolean didSave = false;

            // Create a PlaylistFile and hand the Playlist to it to save it.
            playlistFile = new Playlist.PlaylistFile(a_playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, a_fileName);
                // didSave becomes true only if save returns without throwing. In that case SAVED
                // is set before the broadcast goes out.
                didSave = true;
                setStatus(PlaylistStatus.SAVED);

                // Send a broadcast.
                final Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305534.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                        a_fileName);
                sendBroadcast(playlistSavedIntent);
            } catch (final IOException e) {
                e.printStackTrace();
            }

            // This is only reached after an IOException from save.
            if (!didSave) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(a_fileName, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(a_fileName, null);
        }
    }

    /**
     * Sets the service's status.
     *
     * @param a_status The new status of the service.
     */
    private void setStatus(final PlaylistStatus a_status) {
        // The status is kept both in the field and in shared preferences, so the static getters
        // can read it. commit() writes synchronously, so the new status is stored before any
        // broadcast that follows.
        status = a_status;
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305534.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final Editor editor = prefs.edit();
            if (editor != null) {
                // The status is stored by enum name. If a constant is renamed, an older stored
                // value will make valueOf in getStatus throw IllegalArgumentException.
                editor.putString("STATUS", a_status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error.
     *
     * @param fileName The filename of the playlist that experienced the error.
     * @param playlistId The ID of the playlist that experienced the error.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        // The STATUS extra is taken from the field, so callers set the error status first. Null
        // filename or ID extras are left out.
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305534.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent
                .putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            errorIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                    fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * Gets the status from the shared preferences.
     *
     * @param context The ContextWrapper to use to get the shared preferences.
     * @return The persisted PlaylistStatus object representing the Service's status.
     */
    private static PlaylistStatus getStatus(final ContextWrapper context) {
        // Returns UNKNOWN when no status has ever been stored.
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305534.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                retval = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return retval;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A save in progress is left to finish. A load or expand that is still active is marked
     * cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel anything that's currently loading, saving or expanding.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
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
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // LOAD needs a non-empty FILENAME. MAX_AGE_MILLISECS defaults to 1000 * 60 * 60 * 24 =
        // 86,400,000 ms.
        if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305534.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent
                    .getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
            final long maxAgeMillisecs = intent
                    .getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            1000L * 60 * 60 * 24); // 24 hours
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a playlist read just before a
                // cancel is discarded and the current playlist stays unchanged.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // The STATUS extra lets receivers tell NOT_FOUND, STALE and ERROR_LOADING
                    // apart.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS",
                            status.name());
                    notLoadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(notLoadedIntent);
                } else if (playlist != null) {
                    // Send a broadcast.
                    final Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305534.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is set before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new one.
                    setCurrentPlaylist(playlist);
                    playlistLoadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(playlistLoadedIntent);
                }
            }
        } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305534.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND builds a new playlist from four string-array resources, keeping the current
            // playlist's id, title and extra info. Without a current playlist it fails with
            // ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;

            // The static field is read once, so a concurrent setCurrentPlaylist cannot change the
            // base partway through the expand.
            final Playlist activePlaylist = currentPlaylist;
            String playlistId = null;
            if (activePlaylist != null) {
                playlistId = activePlaylist.id;

                // Get the rest of the data.
                final int filesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
                        0);
                final int titlesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
                        0);
                final int descriptionsResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String newFileName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                // An empty or missing (null) FILENAME disables the save.
                boolean saveItAfterExpanding =
                    newFileName != null && !"".equals(newFileName) &&
                    intent.getBooleanExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false
                    );

                // cancelled is set by onStartCommand when a CANCEL intent arrives.
                if (cancelled) {
                    // Cancelled before expanding.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, activePlaylist.id);
                } else if (activePlaylist != null) {
                    // Use this as the base to start expanding from and create a PlaylistExpander.
                    final Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(activePlaylist.id,
                                activePlaylist.baseUrl);

                        if (playlistExpander != null) {
                            // Get expander data from resources.
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copy additional info.
                            playlistExpander.title = activePlaylist.title;
                            playlistExpander.description = activePlaylist.description;
                            playlistExpander.folder = activePlaylist.folder;
                            playlistExpander.trackType = activePlaylist.trackType;

                            // Expand the playlist.
                            playlist = playlistExpander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel takes precedence over any result the expander produced.
                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // Cancelled before expanding; already reported above.
                } else if (playlistExpander != null && (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist == null) {
                    // Expanding failed.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Send a broadcast.
                    final Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    playlistExpandedIntent
                            .putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                    sendBroadcast(playlistExpandedIntent);

                    // Save the playlist.
                    if (saveItAfterExpanding) {
                        // Saving runs after the EXPANDED broadcast and overwrites EXPANDED with
                        // SAVING, then SAVED or ERROR_SAVING.
                        savePlaylist(playlist, newFileName);
                    }
                }
            } else {
                // Can't expand a playlist without an active playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305534.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE writes the static current playlist. If that playlist or FILENAME is null, the
            // result is ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305534.PlaylistManager.action.CANCEL".equals(action)) {
            // Do nothing, because starting this service with this Intent should
            // already have cancelled anything it could currently be doing.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
        // thread. Handling CANCEL here takes effect immediately instead of waiting in the queue,
        // which is why the fields read by both are volatile.
        if(intent != null
                && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305534.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Stays true for the rest of this service instance's life.
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // CANCEL is still passed to super after stopSelf(), where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
