/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast carrying a filename, a playlist id or a status name.
 * onHandleIntent dispatches on the intent action: LOAD goes through loadPlaylist, SAVE goes
 * through savePlaylist, and EXPAND may call savePlaylist after it finishes. A successful load or
 * expand replaces the static current playlist, which SAVE and EXPAND then read. Status lives in an
 * instance field and in private shared preferences, so the static isLoading, isExpanding and
 * isSaving checks can read it from elsewhere. CANCEL acts in onStartCommand on the main thread by
 * flagging the loader or expander in use, and the worker sees this once its current step returns.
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

/**
 * Service for managing asynchronous playlist loading, saving, and expanding
 * operations.
 */
public class Audio305520_PlaylistManager
extends IntentService
{
    /**
     * Action names choose the branch in onHandleIntent. Broadcast names are the actions of result
     * intents, each sent with CATEGORY_DEFAULT. Extras carry request parameters in and result
     * details out.
     */
    public static final String
    ACTION_LOAD   = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305520.PlaylistManager.action.LOAD",
    ACTION_SAVE   = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305520.PlaylistManager.action.SAVE",
    ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305520.PlaylistManager.action.CANCEL",
    ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305520.PlaylistManager.action.EXPAND",

    BROADCAST_PLAYLIST_LOADED    = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305520.PlaylistManager.broadcast.PLAYLIST_LOADED",
    BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
    BROADCAST_PLAYLIST_SAVED     = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305520.PlaylistManager.broadcast.PLAYLIST_SAVED",
    BROADCAST_PLAYLIST_EXPANDED  = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305520.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
    BROADCAST_ERROR              = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305520.PlaylistManager.broadcast.ERROR",

    EXTRA_FILENAME               = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
    EXTRA_STATUS                 = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS",
    EXTRA_PLAYLIST_ID            = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID",
    EXTRA_FILES_RES_ID           = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
    EXTRA_TITLES_RES_ID          = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
    EXTRA_DESCRIPTIONS_RES_ID    = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    EXTRA_TRACK_TYPES_RES_ID     = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    EXTRA_MAX_AGE_MILLISECS      = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
    EXTRA_SAVE_AFTER_EXPANDING   = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any one service instance; an IntentService stops itself once its
     * queue is empty. It is replaced only by a successful load or expand, or by
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread. It
     * mirrors the value that setStatus stores in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and never reset in this instance, so once it is set, any later LOAD or
     * EXPAND handled by the same instance takes its cancelled branch.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader or saver in use. Each load and each save replaces it, and CANCEL or
     * onDestroy marks it CANCELLED so the running load can stop.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Assigned only during EXPAND and kept after the expand ends, so the cancellation check in a
     * later LOAD also looks at it.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Audio305520_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio305520_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist)
    {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * EXPANDING also counts as loading here, and isSaving below counts it as saving too, because
     * an expand can be followed by a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the status that setStatus wrote, so callers outside the running service can see it.
     * Returns UNKNOWN when no status has been stored yet.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305520.PlaylistManager",
            MODE_PRIVATE
        );

        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );

        return status;
    }

    /**
     * Updates the field first and then the preference. commit() writes synchronously, so getStatus
     * callers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305520.PlaylistManager",
            MODE_PRIVATE
        );

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent is queued. CANCEL must act here because
     * onHandleIntent takes intents in order and would reach a queued CANCEL only after the running
     * task had ended.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // stopSelf() without a start id asks the service to stop; onDestroy then cancels
                // any loader or expander that is still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A loader is cancelled only when the status is not SAVING, so a file write already in
     * progress is left to finish. An expander that is pending or running is always cancelled.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && playlistFile != null)
            if (playlistFile.isPending() || playlistFile.isRunning())
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename             = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the age limit is one day (86,400,000 ms).
                long   maxAgeMillisecs      = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // default: 1 day

                // A null or empty filename skips loading and reports ERROR_LOADING through an
                // error broadcast.
                if (filename != null && !"".equals(filename))
                {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // The result is published only if none of the three cancellation signals is
                    // set. Example: CANCEL arrives just after read returns, so loadedPlaylist is
                    // non-null but cancelled is true; the branch reports CANCELLED_LOADING and
                    // leaves the current playlist unchanged.
                    if (!cancelled &&
                        (playlistFile == null || !playlistFile.isCancelled()) && // skip if loading was cancelled
                        (expander == null || !expander.isCancelled()))
                        if (loadedPlaylist != null)
                        {
                            if (loadedPlaylist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The current playlist is swapped in before the broadcast, so
                                // receivers that call getCurrentPlaylist see the new one. The
                                // status stays FRESH, as loadPlaylist set it.
                                setCurrentPlaylist(loadedPlaylist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVE writes out whatever the current playlist is. savePlaylist reports
                // ERROR_SAVING when that playlist is null or the filename is empty.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist       = getCurrentPlaylist();
                String filename         = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                Playlist playlist = getCurrentPlaylist();

                if (playlist != null)
                {
                    String playlistId       = playlist.id;
                    int filesResId          = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename     = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename turns the save off.
                    boolean saveAfterExp    = (saveFilename != null && !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Cancellation is checked before any work starts, and the error reports the
                    // source playlist's id.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // The expander is stored in the field before expand runs, so CANCEL
                            // and onDestroy can reach it while expand is working.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.baseUrl);

                            if (expander != null)
                            {
                                String[] files              = resources.getStringArray(filesResId);
                                String[] titles             = resources.getStringArray(titlesResId);
                                String[] descriptions       = resources.getStringArray(descriptionsResId);
                                String[] trackTypes         = resources.getStringArray(trackTypesResId);

                                // Copies the metadata so the expanded playlist keeps the source
                                // playlist's title, description, folder and track type.
                                expander.description  = playlist.description;
                                expander.title        = playlist.title;
                                expander.folder       = playlist.folder;
                                expander.trackType    = playlist.trackType;

                                // Builds a new playlist from the four resource arrays on the
                                // worker thread. A cancel during this call is seen by the check
                                // that follows.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expand reports
                    // CANCELLED_EXPANDING whatever expand returned.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is replaced before the broadcast and before the
                            // optional save. The save runs right after, on this thread, and moves
                            // the status to SAVING and then to SAVED or ERROR_SAVING.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }

                        if (saveAfterExp)
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // Reached when there is no current playlist to expand, so the error carries no
                    // filename and no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
        }
    }

    /**
     * Returns a playlist only when the file loads, is within the age limit and reads without
     * error. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING. After a
     * cancelled load it also returns null, but leaves the status at LOADING for the caller's
     * cancellation check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        try
        {
            playlistFile = new Playlist.PlaylistFile();

            if (playlistFile != null)
            {
                // The time is taken before loading, so the time spent in load does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.isFailed())
                {
                    long age = now - playlistFile.lastModified;

                    // Example: with maxAge 86,400,000 and a file last modified two days ago, age
                    // is 172,800,000, which exceeds the limit, so the status is STALE. A negative
                    // age means a modification time in the future, and that counts as stale too. A
                    // maxAge of 0 or less turns the check off.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistFile.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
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

        return playlist;
    }

    /**
     * The new PlaylistFile replaces the field, and the status is SAVING while it writes, so
     * onDestroy does not cancel it.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // Set again here because EXPAND calls this method directly while the status is
            // EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile != null)
                try
                {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * EXTRA_STATUS carries the status at the time of the call, which tells receivers which kind of
     * failure happened. Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(broadcast);
    }
}
