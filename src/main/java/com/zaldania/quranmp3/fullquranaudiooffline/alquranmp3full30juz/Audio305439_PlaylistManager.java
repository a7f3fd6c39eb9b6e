/*
 * Runs playlist work in the background, one queued intent at a time: it loads a saved playlist and
 * checks its age, builds an expanded playlist from string-array resources, and saves a playlist to
 * a file. Each step records a PlaylistStatus in the status field and in private shared
 * preferences, so other components can poll isLoading, isExpanding and isSaving; outcomes go out
 * as DEFAULT-category broadcasts. A successfully loaded or expanded playlist is kept in a
 * process-wide static that EXPAND and SAVE read, so one of those must be set before they can
 * succeed. Cancel intents are caught in onStartCommand, which flags and stops the loader or
 * expander in progress.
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

public class Audio305439_PlaylistManager extends IntentService {
    /**
     * Load request: reads EXTRA_FILENAME and the optional EXTRA_MAX_AGE_MILLISECS, and answers
     * with BC_PLAYLIST_LOADED, BC_PLAYLIST_NOT_LOADED or BC_ERROR.
     */
    public static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305439.PlaylistManager.action.LOAD";
    public static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Default maximum age for a loaded playlist: one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    
    /**
     * Save request: writes the current playlist to EXTRA_FILENAME and answers with
     * BC_PLAYLIST_SAVED or BC_ERROR.
     */
    public static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305439.PlaylistManager.action.SAVE";
    
    /**
     * Expand request: builds a new playlist from the current one plus the four resource-ID extras
     * below, then saves it if EXTRA_SAVE_AFTER_EXPANDING is true and a filename is given.
     */
    public static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305439.PlaylistManager.action.EXPAND";
    /**
     * Absent resource IDs are read as 0 and passed to getStringArray unchanged.
     */
    public static final String EXTRA_FILES_RESOURCE_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESOURCE_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * EXTRA_STATUS holds a PlaylistStatus name(); EXTRA_PLAYLIST_ID holds a playlist id.
     */
    public static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
    
    public static final String BC_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305439.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BC_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BC_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305439.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BC_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305439.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BC_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305439.PlaylistManager.broadcast.ERROR";
    
    /**
     * Shared by the whole process; written after a successful load or expand, or through
     * setCurrentPlaylist, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * The status is stored under PREF_KEY_STATUS as the enum constant's name, so it outlives this
     * service instance and can be read through getStatus.
     */
    public static final String PREFS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305439.PlaylistManager";
    public static final String PREF_KEY_STATUS = "STATUS";
    
    /**
     * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set by a cancel intent on the main thread and checked by the worker; once set, it stays set
     * for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last setStatus call; broadcastError, the not-loaded broadcast and onDestroy read
     * it.
     */
    private volatile PlaylistStatus status;

    /**
     * The name passed to super names the worker thread. Only the field starts at UNKNOWN;
     * preferences are left alone, so getStatus can still report the last run's value.
     */
    public Audio305439_PlaylistManager() {
        super("Audio305439_PlaylistManager");
        
        status = PlaylistStatus.UNKNOWN;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can end in a
     * save.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Falls back to UNKNOWN when there are no preferences or no stored key. valueOf throws on a
     * string that is not a constant name; setStatus writes only name() values.
     */
    private static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Returns null unless the file loads and is young enough. If the loader reports cancelled, no
     * status is set here, so the caller's status stays; if it reports failed, ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        
        // Kept in the field so a cancel intent or onDestroy can mark this load cancelled while it
        // runs.
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the file's
                // measured age.
                final long currentTimeMillis = System.currentTimeMillis();
                
                fileLoader.load(this, filename);
                
                if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
                    // Example with the default one-day limit (86,400,000 ms): a file modified 10
                    // hours ago gives 36,000,000 ms and is read as FRESH; one modified 26 hours
                    // ago gives 93,600,000 ms and is STALE, so null is returned. A negative age,
                    // from a modification time in the future, also counts as STALE.
                    final long elapsedTimeMillis = currentTimeMillis - fileLoader.lastModified;
                    
                    // A maximum age of zero or less turns the age check off.
                    if ((maxAgeMilliseconds > 0) && ((elapsedTimeMillis < 0) || (elapsedTimeMillis > maxAgeMilliseconds))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast, which is the same path an IOException from save takes.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            // Replacing fileLoader while the status is SAVING means onDestroy leaves this save
            // running instead of marking it cancelled.
            fileLoader = new Playlist.PlaylistFile(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                
                setStatus(PlaylistStatus.SAVED);
                
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BC_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                
                // The early return keeps a successful save from reaching the error status and
                // broadcast below.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * The field is set first, then the preference is written with commit(), which writes
     * synchronously, so a following getStatus call sees the new value. The blocking write runs on
     * the worker thread.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        
        final SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The broadcast carries the current status field, so callers set the status before calling
     * this. Filename and id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BC_ERROR);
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
        super.onCreate();
    }
    
    /**
     * A loader is left alone while the status is SAVING, so a save in progress is not flagged; a
     * pending or running load is flagged CANCELLED through its state, and an active expander is
     * cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((fileLoader != null) && (fileLoader.isPending() || fileLoader.isRunning())) {
                fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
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
        // A null intent is ignored and leaves the status unchanged.
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a bad request shows as
                // loading until the error status replaces it.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the limit is one day.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Any of the three cancellation sources replaces whatever status loadPlaylist
                    // set. The expander field still holds any expander from an earlier expand in
                    // this instance, and its cancelled state counts here too.
                    if (cancelled || ((fileLoader != null) && fileLoader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BC_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // The static is replaced before the broadcast goes out, so
                                // receivers calling getCurrentPlaylist see the new playlist.
                                setCurrentPlaylist(playlist);
                                
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The broadcast carries the status loadPlaylist left behind, such as
                            // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why no
                            // playlist came back.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BC_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A missing or empty filename fails at once, with no file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // This local copy shadows the static field for the rest of this branch.
                final Playlist currentPlaylist = Audio305439_PlaylistManager.getCurrentPlaylist();
                Playlist playlist = null;
                if (currentPlaylist != null) {
                    final String currentPlaylistId = currentPlaylist.id;
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing or empty filename turns the save off.
                    final boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // A cancel that arrived before the build starts stops here, and no expanded or
                    // saved broadcast follows.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a cancel intent or onDestroy can stop the
                            // expansion. It takes the id and baseUrl from the current playlist,
                            // and the lines below copy the title, description, folder and
                            // trackType; the resource arrays supply the per-track data.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.baseUrl);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                expander.title = currentPlaylist.title;
                                expander.description = currentPlaylist.description;
                                expander.folder = currentPlaylist.folder;
                                expander.trackType = currentPlaylist.trackType;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // A cancelled expander takes precedence, even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BC_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The static is replaced before the broadcast, which carries the new
                            // playlist's id.
                            setCurrentPlaylist(playlist);
                            
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        
                        // The save runs after the expanded broadcast, so the status then moves on
                        // to SAVING and then to SAVED or ERROR_SAVING, with its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and moves to ERROR_SAVING if no playlist has been
                // loaded or expanded yet.
                setStatus(PlaylistStatus.SAVING);
                
                final Playlist currentPlaylist = Audio305439_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    public static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305439.PlaylistManager.action.CANCEL";
    
    /**
     * Runs on the main thread as soon as an intent arrives, before it is queued, so a cancel
     * reaches work the worker thread is busy with. The cancel intent is still passed to super and
     * reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
