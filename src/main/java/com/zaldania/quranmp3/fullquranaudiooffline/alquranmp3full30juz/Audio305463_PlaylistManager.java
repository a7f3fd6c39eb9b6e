/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a broadcast. LOAD reads a file through Playlist.PlaylistFile. EXPAND turns the current
 * playlist into a fuller one from four string-array resources through Playlist.PlaylistExpander.
 * SAVE writes the current playlist to a file. The current playlist lives in a static field shared
 * by every instance, so EXPAND and SAVE need an earlier successful LOAD or EXPAND. Each status
 * change is persisted to private SharedPreferences, which the static isLoading, isSaving and
 * isExpanding queries read from any context. CANCEL is acted on in onStartCommand, where it flags
 * and cancels the loader or expander that is in flight.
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

public class Audio305463_PlaylistManager extends IntentService {
    /**
     * Holds the result of the last successful LOAD or EXPAND beyond this service instance, and is
     * what EXPAND and SAVE operate on; it stays null until one succeeds or setCurrentPlaylist is
     * called.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set only by CANCEL and never reset, so once it is true every later LOAD or EXPAND handled by
     * this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The expander, the loader and the cancelled flag are volatile because the worker thread
     * writes them while onStartCommand and onDestroy read and cancel them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile loader;
    /**
     * The in-memory copy of the last status, used for the STATUS extra of broadcasts; the static
     * queries read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio305463_PlaylistManager() {
        super("Audio305463_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns null if the file is missing, unreadable or stale. It also returns null if the loader
     * ends cancelled, and then the status is left as it was, or failed, which sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the file's age is measured from the start
                // of the request.
                long curMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // The flag is true for a cancelled loader and for a failed one alike, so the else
                // branch tells them apart: a failure sets ERROR_LOADING, while a plain cancel
                // leaves the LOADING status that the caller set.
                boolean isCancelled = this.loader.isCancelled() || this.loader.isFailed();
                if (!isCancelled) {
                    long fileAgeMillis = curMillis - this.loader.lastModified;
                    // A maxAgeMillis of zero or less turns the age check off. With the one-day
                    // default of 86,400,000 ms, a file modified two days ago is 172,800,000 ms old
                    // and is marked STALE without being read. A modification time in the future
                    // makes the age negative and is also STALE.
                    if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.loader.isFailed()) {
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

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;

    }

    private void savePlaylist(Playlist playlistToSave, String filenameToSaveAs) {
        // A null playlist or a null or empty filename fails at once, and the error broadcast
        // carries the filename even when it is null.
        if (playlistToSave == null || filenameToSaveAs == null || "".equals(filenameToSaveAs)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSaveAs, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader here, while the status is SAVING, keeps onDestroy from cancelling
        // this save.
        this.loader = new Playlist.PlaylistFile(playlistToSave);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filenameToSaveAs);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305463.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filenameToSaveAs);
            sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSaveAs, null);
        }
    }

    /**
     * The field is updated first, then the name is persisted under "STATUS"; commit writes
     * synchronously, so the value can be read back as soon as this returns.
     */
    private void setStatus(PlaylistStatus value) {
        this.status = value;
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305463.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set a specific error status just before calling this, and that status name is what
     * receivers get in the STATUS extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305463.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, because an expand may end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305463.PlaylistManager", Context.MODE_PRIVATE);
        // Returns UNKNOWN when no status has been stored yet.
        if (prefs == null || !prefs.contains("STATUS")) {
            return status;
        }
        // valueOf throws IllegalArgumentException if the stored text is not one of the constant
        // names.
        return PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING, so that a save in progress is not marked
        // cancelled; otherwise a pending or running loader is forced to CANCELLED.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null)) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305463.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename is checked, so observers see the
                // request begin even if it then fails.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over a successful read. This also counts an expander still
                // cancelled from an earlier EXPAND in this instance.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305463.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The playlist is stored before the broadcast, so receivers can fetch it
                        // through getCurrentPlaylist; the status stays FRESH as loadPlaylist set
                        // it.
                        setCurrentPlaylist(playlist);
                        playlistLoadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    // The status extra says why nothing was loaded, for example STALE, NOT_FOUND
                    // or ERROR_LOADING, or FRESH if the read itself returned null.
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    playlistNotLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    playlistNotLoadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", this.status.name());
                    playlistNotLoadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(playlistNotLoadedIntent);
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305463.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static current playlist, not from a file, so a LOAD
                // must have succeeded first.
                Playlist unexpandedPlaylist = loadedPlaylist;
                String unexpandedPlaylistId = null;
                if (unexpandedPlaylist != null) {
                    unexpandedPlaylistId = unexpandedPlaylist.id;
                    // Each resource id defaults to 0, which is not a valid id, so getStringArray
                    // below throws Resources.NotFoundException if an extra is absent.
                    int filesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // The FILENAME extra doubles as the save target, and the save also needs
                    // SAVE_AFTER_EXPANDING to be true.
                    String saveAfterTo = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                    // A null or empty filename turns the save off.
                    boolean saveAfterExpanding = saveAfterTo != null && !"".equals(saveAfterTo) && intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        playlist = null;
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is seeded with the source id and baseUrl, then gets the
                            // source's title, description, folder and track type before the four
                            // parallel arrays are expanded and built.
                            this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.baseUrl);
                            if (this.expander != null) {
                                String[] trackFiles = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.title = unexpandedPlaylist.title;
                                playlistExpander.description = unexpandedPlaylist.description;
                                playlistExpander.folder = unexpandedPlaylist.folder;
                                playlistExpander.trackType = unexpandedPlaylist.trackType;
                                playlist = playlistExpander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();

                            } else {
                                playlist = null;
                            }

                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // An expander cancelled through CANCEL takes precedence over any playlist it
                    // produced.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);

                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305463.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory("android.intent.category.DEFAULT");
                            // The new playlist replaces the static one before the broadcast, which
                            // carries the new playlist's id.
                            setCurrentPlaylist(playlist);
                            playlistExpandedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }
                        // The save runs only after EXPANDED has been broadcast, and it moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveAfterTo);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                        return;
                    }
                } else {
                    // With no current playlist there is no id to report, so the error goes out
                    // with neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305463.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME"));
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305463.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued for the worker, so CANCEL can reach work already
        // in progress rather than waiting behind it.
        if (intent != null && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305463.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on to the queue, where onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
