/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome with a broadcast. Each step also writes a status name to private shared
 * preferences, so other components can poll it through isExpanding, isLoading and isSaving.
 * onHandleIntent dispatches on the intent action. LOAD reads a file through Playlist.PlaylistFile
 * and checks its age. EXPAND builds a new playlist with Playlist.PlaylistExpander from four
 * resource string arrays, on top of the static current playlist. SAVE writes the current playlist.
 * CANCEL is caught in onStartCommand on the main thread, where it raises a flag and cancels the
 * loader or expander in use.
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

public class Audio305482_PlaylistManager
        extends IntentService
{

    /**
     * Static, so it is shared by every service instance and by callers of getCurrentPlaylist. It
     * is replaced after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing resets it, so every later LOAD or EXPAND handled by the same instance reports as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so the main thread (onStartCommand, onDestroy) can cancel the object the
     * worker thread is using right now.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile loader;
    /**
     * In-memory copy of the last status; broadcasts read it for their STATUS extra, and setStatus
     * keeps it in step with the stored one.
     */
    private volatile PlaylistStatus status;

    public Audio305482_PlaylistManager()
    {
        super("Audio305482_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the status name stored by setStatus and returns UNKNOWN when the key has never been
     * written; a stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305482.PlaylistManager", MODE_PRIVATE);
        if(sharedPreferences != null && sharedPreferences.contains("STATUS"))
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        else
            return playliststatus;
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true for the
     * whole of an expand.
     */
    static boolean isLoading(ContextWrapper wrapper)
    {
        PlaylistStatus playliststatus = getStatus(wrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper)
    {
        PlaylistStatus playliststatus = getStatus(wrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. Every case
     * except cancelled sets a matching status.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        // Stored in the shared field before loading starts, so a CANCEL arriving mid-load can mark
        // this exact loader as cancelled.
        loader = new Playlist.PlaylistFile();
        if(loader != null)
        {
            try
            {
                // The clock is read before the load, so time spent reading the file does not count
                // toward its age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled open sets no status here; a failed one reports ERROR_LOADING.
                if(!loader.isCancelled() && !loader.isFailed())
                {
                    // Example with the default max age of 86,400,000 ms: a file modified two days
                    // ago gives an age of 172,800,000, which is greater than the max age, so the
                    // result is STALE. A modification time in the future gives a negative age,
                    // which is also treated as STALE.
                    long age = now - loader.lastModified;
                    // a non-positive max age means the saved playlist never goes stale
                    if(maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        // The body is only read once the file has passed the freshness check, and
                        // FRESH is recorded only after read returns.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else
                if(!loader.isCancelled())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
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
     * Needs a non-null playlist and a non-empty filename. On success it sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename. Bad arguments or an IOException both end in ERROR_SAVING
     * plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a writer for this playlist, so a CANCEL handled in
            // onStartCommand during the save reaches this object.
            loader = new Playlist.PlaylistFile(playlist);
            if(loader == null)
                return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305482.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // Returning here skips the ERROR_SAVING path below, which every other route falls
                // through to.
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is visible to getStatus in other components
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305482.PlaylistManager", MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the in-memory status, so every caller sets the status before calling this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305482.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // During a save the loader is left alone, so a save in progress is not cancelled when the
        // service is destroyed; a pending or running expander is cancelled either way.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Set to 1 only when an EXPAND intent asks for a save and carries a usable filename.
        int save = 0;
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305482.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                // The max age defaults to one day when the extra is absent; zero or less disables
                // the age check in loadPlaylist.
                long maxAge = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if(filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel from any source (the service flag, the loader or the expander)
                    // turns the outcome into CANCELLED_LOADING, even if a playlist was read.
                    if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305482.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // The static playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else
                        {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The status left by loadPlaylist tells receivers why nothing loaded:
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else
                {
                    // A missing or empty filename is reported as a load error without touching the
                    // file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else
            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305482.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the whole expand works on the same base
                // playlist even if setCurrentPlaylist runs meanwhile.
                Playlist current = currentPlaylist;
                if(current != null)
                {
                    String playlistId = current.id;
                    // All four array resource ids come from the intent, and each defaults to 0
                    // when its extra is absent.
                    int filesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                    // A null or empty filename turns the save off.
                    if(filename != null && !"".equals(filename) && intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        save = 1;
                    Playlist playlist;
                    // A cancel that arrived before the expand begins stops here, before any
                    // resources are read.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else
                    if(current != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // The expander starts from the base playlist's id and base URL; title,
                            // description, folder and track type are copied onto it below before
                            // it expands the four arrays and builds a new playlist.
                            expander = new Playlist.PlaylistExpander(current.id, current.baseUrl);
                            if(expander != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistexpander = expander;
                                playlistexpander.title = current.title;
                                playlistexpander.description = current.description;
                                playlistexpander.folder = current.folder;
                                playlistexpander.trackType = current.trackType;
                                playlist = playlistexpander.expand(files, titles, descriptions, trackTypes).build();
                            } else
                            {
                                playlist = null;
                            }
                        } else
                        {
                            playlist = null;
                        }
                    } else
                    {
                        playlist = null;
                    }
                    // Checked after the expand, so a cancel during expand() discards its result
                    // and reports the base playlist's id.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else
                    if(playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(playlist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist becomes current before the broadcast; the
                            // extra carries the new playlist's id.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast on the same thread, moving
                        // the stored status on to SAVING and then to SAVED or ERROR_SAVING.
                        if(save != 0)
                            savePlaylist(playlist, filename);
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    // There is no current playlist to expand from, so the error carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305482.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever the static playlist holds right now; if it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME"));
            } else
            {
                // cancelling is handled in onStartCommand
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305482.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as soon as the intent arrives, so a CANCEL takes effect at
        // once instead of waiting in the queue behind the running job.
        if(intent != null && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305482.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still passed to super, which queues it; when it reaches
        // onHandleIntent it matches no branch that acts.
        return super.onStartCommand(intent, flags, startId);
    }
}
