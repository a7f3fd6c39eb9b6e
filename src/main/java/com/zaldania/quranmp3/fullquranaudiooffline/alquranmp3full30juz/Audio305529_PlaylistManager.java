/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) on the
 * IntentService worker thread, one intent at a time, and reports each outcome as a broadcast. Each
 * step's status is kept in a field and also written to private shared preferences, so the static
 * isLoading, isSaving and isExpanding checks can read it from any context. The playlist from the
 * last successful load or expand sits in a static field shared with other components. An expand
 * works on that field, so a load or setCurrentPlaylist must come first. A cancel intent is caught
 * in onStartCommand on the main thread, where it sets a flag and cancels the live PlaylistFile or
 * PlaylistExpander; onDestroy cancels them too, except that it leaves a running save alone.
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

public class Audio305529_PlaylistManager extends IntentService
{
	/**
	 * Shared preferences file where setStatus stores the status under the key "STATUS" and
	 * getStatus reads it back, so the status outlives any one service instance.
	 */
	private static final String PREFS_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305529.PlaylistManager";
    
    /**
     * Broadcast actions sent to report results; every broadcast sent here also carries
     * CATEGORY_DEFAULT.
     */
    private static final String PLAYLIST_LOADED_BROADCAST = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305529.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305529.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305529.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305529.PlaylistManager.broadcast.ERROR";
    
    /**
     * Actions handled in onHandleIntent; CANCEL is acted on in onStartCommand instead, before it
     * reaches the queue.
     */
    private static final String LOAD_ACTION = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305529.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305529.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305529.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305529.PlaylistManager.action.CANCEL";
    
    /**
     * Extra keys used both on incoming intents and on outgoing broadcasts.
     */
    private static final String STATUS_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
    private static final String FILES_RES_ID_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String FILENAME_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_ID_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Static, so it is shared across service instances and with callers of getCurrentPlaylist;
     * replaced only by a successful load, a successful expand or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because the worker thread writes them in onHandleIntent while the
     * main thread reads them in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status;
    private volatile PlaylistFile storage;
    private volatile PlaylistExpander expander;
    /**
     * Set to true only by a CANCEL intent and never cleared in this instance, so any LOAD or
     * EXPAND this instance handles afterwards reports a cancel.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio305529_PlaylistManager()
    {
        super("Audio305529_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns the stored playlist only when the file loads and is fresh enough; every other path
     * returns null and leaves the reason in status (NOT_FOUND, STALE, ERROR_LOADING, or still
     * LOADING on cancel).
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist;
        
        playlist = null;
        // The new loader goes into the field so onStartCommand and onDestroy can mark it cancelled
        // while load runs.
        storage = new PlaylistFile();   
        if (storage != null)
        {
            try
            {
                // The time is taken before the load, so time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                storage.load(this, fileName);
                // On cancel this return sets no status, so the status stays LOADING as set by the
                // caller; a failure sets ERROR_LOADING.
                if (storage.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (storage.isCancelled() || storage.isFailed())
                    return null;
                // With the default one-day limit of 86,400,000 ms, a file written 2 hours ago has
                // age 7,200,000 and is read as FRESH; one written 25 hours ago has age 90,000,000
                // and gives STALE with a null result; a last-modified time in the future gives a
                // negative age, which is STALE unless the limit is zero or less.
                long fileAge = now - storage.lastModified;
                // A non-positive maximum age means the stored playlist never goes stale.
                if (maxAgeMillis <= 0L || fileAge >= 0L && fileAge <= maxAgeMillis)
                {
                    playlist = storage.read(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new PlaylistFile, then sends PLAYLIST_SAVED with the file
     * name, or ERROR with status ERROR_SAVING when the input is missing or the write throws.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field, so a CANCEL intent marks this writer too; onDestroy skips it
        // while status is SAVING.
        storage = new PlaylistFile(playlist);   
        if (storage != null)
        {
            try
            {
                storage.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio305529_PlaylistManager.PLAYLIST_SAVED_BROADCAST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
                sendBroadcast(broadcastIntent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(fileName, null);
            }
        }
    }
    
    /**
     * Updates the field and persists the name with commit(), which writes synchronously, so a
     * static getStatus call sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        SharedPreferences prefs;

        prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }        
    }
    
    /**
     * The broadcast carries the current status name so receivers can tell which step failed; file
     * name and playlist id are added only when not null.
     */
    private void sendErrorBroadcast(String fileName, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS_EXTRA, status.name());
        if (fileName != null)
            errorIntent.putExtra(FILENAME_EXTRA, fileName);
        if (playlistId != null)
            errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        sendBroadcast(errorIntent);
    }

    /**
     * Static checks read the persisted status, not an instance field, so they need no reference to
     * a running service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
     * expand.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status;
        
        status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status;
        
        status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    private static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status;
        SharedPreferences prefs;

        status = PlaylistStatus.UNKNOWN;
        prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            String prefsStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(prefsStatus);
        }
        return status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    /**
     * Cancels a pending or running load but not a save in progress, so the file being written is
     * not cut off; an active expander is cancelled in every case.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (storage != null && (storage.isPending() || storage.isRunning()))
                storage.state = PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
    
    /**
     * Called on the worker thread, one queued intent at a time, so the actions never overlap
     * within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action;
        String intentDigest;
        int filesId;
        int titlesId;
        int descriptionsId;
        int trackTypesId;
        String fileName;
        Resources resources;
 
        if (intent != null)
        {
            action = intent.getAction();
            if (LOAD_ACTION.equals(action))
            {
                Playlist newPlaylist;
                
                // LOADING is set before the file name is checked, so isLoading reports true from
                // the start of the job.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(FILENAME_EXTRA);
                // The default maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 1000L * 60L * 60L * 24L);
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }
                newPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // The expander check can match an expander left in the field by an earlier EXPAND,
                // so a cancelled expand also makes this load report CANCELLED_LOADING.
                if (cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(fileName, null);
                }
                else
                {
                    if (newPlaylist != null)
                    {
                        if (newPlaylist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist is published before the broadcast, which carries
                            // only the file name, so receivers fetch it through
                            // getCurrentPlaylist.
                            currentPlaylist = newPlaylist;
                            loadedIntent.putExtra(FILENAME_EXTRA, fileName);
                            sendBroadcast(loadedIntent);
                        }
                    }
                    else
                    {
                        // The status extra lets receivers tell a missing file, a stale file or a
                        // read error apart.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
                        notLoadedIntent.putExtra(FILENAME_EXTRA, fileName);
                        sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if (EXPAND_ACTION.equals(action))
            {
                Playlist newPlaylist;
                boolean savePlaylist;
                
                setStatus(PlaylistStatus.EXPANDING);
                newPlaylist = currentPlaylist;
                if (newPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                // Keeps the source playlist's id so the error broadcasts below can name it even
                // after newPlaylist is replaced or set to null.
                intentDigest = newPlaylist.id;
                // A missing extra gives resource id 0, which getStringArray cannot resolve.
                filesId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                titlesId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);                
                fileName = intent.getStringExtra(FILENAME_EXTRA);
                // A null or empty file name turns saving off.
                savePlaylist = fileName != null && !"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, newPlaylist.id);
                    return;
                }
                else if (newPlaylist != null)
                {
                    resources = getResources();
                    if (resources != null)
                    {
                        // The expander starts from the current playlist's id and baseUrl and is
                        // given its title, folder, description and track type, so the built
                        // playlist keeps them; holding it in the field lets a cancel reach it.
                        expander = new PlaylistExpander(newPlaylist.id, newPlaylist.baseUrl);
                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            expander.title = newPlaylist.title;
                            expander.folder = newPlaylist.folder;
                            expander.description = newPlaylist.description;
                            expander.trackType = newPlaylist.trackType;
                            // The four arrays go to expand in this order, and build produces the
                            // new playlist that replaces the source one in newPlaylist.
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                        else
                            newPlaylist = null;
                    }
                    else
                        newPlaylist = null;
                }
                else
                    newPlaylist = null;
                // A cancel during expansion is checked first, and currentPlaylist is then left as
                // it was before the expand.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, intentDigest);
                }
                else if (newPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (newPlaylist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before the broadcast,
                        // which carries its id.
                        currentPlaylist = newPlaylist;
                        expandedIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                        sendBroadcast(expandedIntent);
                    }
                    // Saving runs in the same handler call, so status moves on from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (savePlaylist)
                        savePlaylist(newPlaylist, fileName);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, intentDigest);
                }
            }
            else if (SAVE_ACTION.equals(action))
            {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or no file name.
                setStatus(PlaylistStatus.SAVING);
                fileName = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(currentPlaylist, fileName);
            }
            else if (CANCEL_ACTION.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach a
     * job already running on the worker thread; the cancel intent is still passed on to super and
     * queued, where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action;
        
        if (intent != null)
        {
            action = intent.getAction();
            if (CANCEL_ACTION.equals(action))
            {
                cancelled = true;
                if (storage != null)
                    storage.state = PlaylistFile.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which repeats the cancel checks on the
                // loader and the expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
