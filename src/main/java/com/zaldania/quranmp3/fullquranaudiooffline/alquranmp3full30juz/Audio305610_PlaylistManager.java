package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Handles loading, expanding, and saving playlists. */
public class Audio305610_PlaylistManager extends IntentService {
    /**
     * CANCEL is acted on in onStartCommand, on the main thread, before it is queued, so it can
     * interrupt a load or expand already running on the worker thread. The other actions are
     * handled one at a time in onHandleIntent.
     */
    public static final String ACTION_LOAD =
        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305610.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305610.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305610.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE =
        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305610.PlaylistManager.action.SAVE";
    
    public static final String EXTRA_FILENAME =
        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * LOAD defaults this to one day (24 * 60 * 60 * 1000 = 86,400,000 ms). A value of 0 or less
     * turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
    /**
     * Honoured only when the filename extra is not the empty string. An absent filename still
     * passes that test, and savePlaylist then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** The last loaded or expanded playlist. */
    private static Playlist currentPlaylist;
    
    /**
     * These are volatile because onStartCommand and onDestroy read and change them on the main
     * thread while the worker thread uses them. Each load, save or expand replaces them, so a
     * cancel reaches only the most recent loader or expander.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request and never cleared here, so every later LOAD or EXPAND on this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError reports this field. setStatus also stores it in shared preferences for other
     * components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** This Service is based on an IntentService, which starts up a separate
     * worker thread to process a stream of requests, one after the other.
     */
    public Audio305610_PlaylistManager() {
        // The name labels the worker thread.
        super("Audio305610_PlaylistManager");
    }

    /** Returns the currently loaded playlist.
     * 
     * @return The currently loaded playlist or null if none. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /** Loads a music playlist from a file.
     * 
     * @param filename The filename of the playlist to load. May not be null.
     * @param maxage Maximum age in milliseconds, or 0 for no maximum age.
     * @return The loaded playlist or null if it couldn't be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Sampled before open, so time spent opening does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isFailed() && !loader.isCancelled()) {
                    long age = now - loader.lastModified;
                    // A negative age means a modification time in the future, which is treated as
                    // stale. Example: maxage 86,400,000 and a file modified 25 hours ago gives age
                    // 90,000,000, so the status is STALE and nothing is read.
                    if (maxage > 0 && (age < 0 || age > maxage)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /** Remembers the given Playlist for later.
     * 
     * @param playlist The Playlist to make current.
     * May be null to erase the current Playlist. */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /** Saves a Playlist to a file.
     * 
     * @param playlist The Playlist being saved.
     * @param filename The filename to use. May not be null or empty string.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // The status is stored before the broadcast, so a receiver that calls isSaving
                    // already sees SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    
                    // Broadcast activities interested in this event.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305610.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                                        
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /** Updates the status and remembers it for later retrieval.
     * 
     * @param status The status is one of the PlaylistStatus values.
     */
    private void setStatus(PlaylistStatus status) {
        // commit() writes synchronously, so the stored value is visible to getStatus once this
        // returns. The enum name is stored and getStatus parses it with valueOf, so renaming a
        // PlaylistStatus constant makes an old stored value throw IllegalArgumentException.
        this.status = status;
        
        // Store the status in shared preferences so that whoever needs it later can
        // retrieve it, even if the status was broadcast out earlier and they
        // missed it.
        SharedPreferences preferences = getSharedPreferences(
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305610.PlaylistManager",
            Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /** Are we in the middle of expanding a playlist?
     * 
     * @return True if a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = (getStatus(context) == PlaylistStatus.EXPANDING);
        return expanding;
    }
    
    /** Is the playlist manager currently busy loading playlist data?
     * 
     * @return True if a playlist is being loaded.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        
        // EXPANDING counts as both loading and saving, so callers waiting on either one also wait
        // out an expand.
        boolean loading =
            status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    
        return loading;
    }
    
    /** Is the playlist manager currently busy saving playlist data?
     * 
     * @return True if a playlist is being saved or expanded.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        
        boolean saving = 
            status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
        
        return saving;
    }
    
    /** Retrieves the last set playlist status, for commands that may have
     * already been broadcast out.
     * 
     * @return The playlist status.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
        SharedPreferences preferences = context.getSharedPreferences(
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305610.PlaylistManager",
            Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString(
                "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /** Broadcasts an error status with some helping details to those listening.
     * 
     * @param filename Optional filename related to the error which occurred, or null.
     * @param playlistId Optional Playlist ID related to the error which occurred, or null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305610.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
    
    @Override
    public void onCreate() {
        // The Service is being created.
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // The Service is being destroyed.
        // Attempt to shut down loading and/or expanding playlists.
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    // This method runs in the worker thread.
    // If several intents are queued up, they will run one after the other.
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent, which is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so an empty filename goes from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxage = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    24 * 60 * 60 * 1000); // One day.

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxage);

                    // A cancelled loader is reported as CANCELLED_LOADING. The expander check looks
                    // at the last expand run by this instance, so a cancelled earlier expand also
                    // marks this load as cancelled.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // Broadcast the finished playlist back to activities that are interested.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305610.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast, so receivers that
                            // call getCurrentPlaylist find it.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Broadcast status out for whoever cares.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a current playlist from an earlier LOAD. Without one the result is
                // ERROR_EXPANDING with no playlist id.
                Playlist skeleton = Audio305610_PlaylistManager.getCurrentPlaylist();
                if (skeleton != null) {
                final String playlistId = skeleton.id;
                // All four resource-id extras must be supplied. A missing one defaults to 0, and
                // getStringArray throws Resources.NotFoundException for it, which is not caught
                // here.
                final int filesid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int tracktypesid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean saveAfterExpanding =
                    filename != null && !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Expand the current playlist with the track data from the given resource arrays.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, skeleton.id);
                    return;
                }
                else if (skeleton != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(skeleton.id, skeleton.baseUrl);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesid);
                        String[] titles = resources.getStringArray(titlesid);
                        String[] descriptions = resources.getStringArray(descriptionsid);
                        String[] trackTypes = resources.getStringArray(tracktypesid);
                        
                        // The category, language, version and author metadata are copied from the
                        // skeleton.
                        expander.title = skeleton.title;
                        expander.description = skeleton.description;
                        expander.folder = skeleton.folder;
                        expander.trackType = skeleton.trackType;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                }
                
                // Checked before the result, so a cancel during expand takes precedence even if a
                // playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Broadcast the finished playlist back to activities that are interested.
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the skeleton as current before the
                        // broadcast.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current. With no current playlist the result is ERROR_SAVING.
                Playlist playlist = Audio305610_PlaylistManager.getCurrentPlaylist();
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The Service is being started.
        if (intent != null) {
            String action = intent.getAction();
            // The CANCEL intent is still passed to super and later reaches onHandleIntent, where
            // it does nothing. stopSelf() stops the service, so requests queued behind the current
            // one are not handled.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Attempt to shut down loading and/or expanding playlists.
                if (loader != null) {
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
