/*
 * Runs playlist work (load from file, expand from string-array resources, save to file) on an
 * IntentService worker thread, one queued intent at a time, and reports each outcome as a
 * broadcast. A single static current playlist links the actions: LOAD and EXPAND replace it,
 * EXPAND also reads it as its source, and SAVE writes it out. Each step is stored as a status in
 * private SharedPreferences, so other components can query progress through the static helpers
 * without a service instance. CANCEL is acted on in onStartCommand on the main thread, so it can
 * reach the loader or expander that an earlier intent is still running.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305604_PlaylistManager
extends IntentService
{
    /**
     * Shared across the process: set after a successful LOAD or EXPAND, read as the EXPAND source
     * and as the SAVE input, and null until one of those succeeds.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; the shown code never sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * The expander in flight, kept in a field so onStartCommand and onDestroy can cancel it from
     * another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The loader or saver in flight; replaced by each load or save, and its state is set to
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * In-memory copy of the last status written by setStatus, read by broadcastError and
     * onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio305604_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio305604_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file loads, is neither cancelled nor failed, and is within maxAge.
     * If the load is cancelled, no status is set here, so the status stays LOADING; a failed load
     * sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured from the start of the
                // load. For example, with maxAge at one day (86,400,000 ms) and a file last
                // modified 25 hours earlier, age is 90,000,000, so the file is STALE.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, fileName);
                if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.isFailed()))
                {
                    long age = now - this.playlistFile.lastModified;
                    // A file older than maxAge, or dated in the future, is stale
                    if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = this.playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (this.playlistFile.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException notFound)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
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
     * A null playlist, or a null or empty file name, skips the save and ends at ERROR_SAVING with
     * an error broadcast. A successful save broadcasts PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
        {
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try
            {
                this.playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305604.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory("android.intent.category.DEFAULT");
                savedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(savedIntent);
                // Returning here keeps a successful save from reaching the error tail below.
                return;
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
            }
        }
        // Reached when the arguments are invalid or when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field and then persists the name. commit writes synchronously, so a readStatus
     * call from another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        // This preferences name must match the one in readStatus.
        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305604.PlaylistManager", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the status first. File name
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305604.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            errorIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
          errorIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * Each of these checks reads the persisted status, not the field, so it works from any
     * component holding a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus savedStatus = readStatus(wrapper);
        return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus savedStatus = readStatus(wrapper);
        return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored. Only names written by setStatus should sit
     * under STATUS, since valueOf throws for any other string.
     */
    private static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305604.PlaylistManager", MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the file object is left alone, so an unfinished save is not
        // marked cancelled. The expander is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.playlistFile != null) && ((this.playlistFile.isPending()) || (this.playlistFile.isRunning()))) {
                this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread. The CANCEL branch does nothing because onStartCommand has already
     * acted on that intent.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305604.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before the extras are read, so isLoadingOrExpanding reports
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                // If MAX_AGE_MILLISECS is absent, the limit is one day.
                long maxAge = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((fileName != null) && (!"".equals(fileName)))
                {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Any of the three cancel signals, whether set during the load or before it
                    // started, turns the result into CANCELLED_LOADING even if a playlist was
                    // read.
                    if ((!this.cancelled)
                            && ((this.playlistFile == null) || (!this.playlistFile.isCancelled()))
                            && ((this.expander == null) || (!this.expander.isCancelled())))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305604.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // The current playlist is replaced before the broadcast, so
                                // receivers that call getCurrentPlaylist get the new one.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(loadedIntent);
                            }
                        }
                        else
                        {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", this.status.name());
                            notLoadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
                else
                {
                    // A missing or empty FILENAME fails at once. The error broadcast then has no
                    // FILENAME extra, because broadcastError skips null values.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305604.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPANDING is stored first, so isExpanding, isLoadingOrExpanding and
                // isSavingOrExpanding all report true while resources are read.
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once into a local, so the expansion uses a single snapshot even if the
                // static field changes.
                Playlist source = currentPlaylist;
                if (source != null)
                {
                    String playlistId = source.id;
                    // Each of the four ids defaults to 0 and is passed to getStringArray, so the
                    // caller must supply all four as string-array resources.
                    int filesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                    // A null or empty FILENAME turns saving off.
                    boolean saveAfterExpanding = (fileName != null) && (!"".equals(fileName))
                            && intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist;
                    // A cancel that arrived before expansion starts ends the intent here, with
                    // CANCELLED_EXPANDING and the source id.
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        playlist = null;
                        return;
                    }
                    else if (source != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander takes its id and base URL from the source, and the
                            // source's title, description, folder and track type are copied onto
                            // it before expand runs.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.baseUrl);
                            if (this.expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.title = source.title;
                                playlistExpander.description = source.description;
                                playlistExpander.folder = source.folder;
                                playlistExpander.trackType = source.trackType;
                                // The arrays are passed in the order files, titles, descriptions,
                                // track types, and build yields the new playlist.
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                        else
                        {
                            playlist = null;
                        }
                    }
                    else
                    {
                        playlist = null;
                    }
                    // Cancellation is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((this.expander != null) && (this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // Set before the broadcast, as in LOAD, so receivers read the expanded
                            // playlist.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // The save runs on the same worker thread after PLAYLIST_EXPANDED is sent,
                        // moving the status on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist there is no id to report, so the error broadcast
                    // has no id or file name.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305604.PlaylistManager.action.SAVE".equals(action))
            {
                // With no current playlist, or a missing FILENAME, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305604.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a CANCEL can stop the
        // intent currently being handled rather than wait behind it. The CANCEL intent is still
        // passed to super and later reaches onHandleIntent.
        if ((intent != null) && ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305604.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
