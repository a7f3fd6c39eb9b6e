/*
 * Runs as a background IntentService that loads, expands and saves one shared current playlist,
 * handling queued intents one at a time according to their action. LOAD reads a playlist file
 * through Playlist.PlaylistFile and keeps it only when it is recent enough. EXPAND rebuilds the
 * current playlist with a Playlist.PlaylistExpander from four string-array resources and can then
 * save the result, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in the status field and in private shared preferences, which lets the static
 * isLoading, isSaving and isExpanding queries read it through any context, and each outcome is
 * announced by a broadcast. A CANCEL intent is caught in onStartCommand, which marks the running
 * store and expander as cancelled and then stops the service.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305667_PlaylistManager extends IntentService {
    /**
     * Holds the file reader or writer of the latest load or save; it is replaced on each of them.
     * It is volatile because onStartCommand and onDestroy run on the main thread and reach it
     * there to cancel work on the worker thread.
     */
    private volatile Playlist.PlaylistFile store;
    /**
     * Set only by EXPAND and never cleared, so later LOAD cancel checks and later cancel requests
     * still consult the expander left by the last expansion.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value given to setStatus, starting at UNKNOWN, and supplies the STATUS
     * extra of error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never reset, so any LOAD or EXPAND this instance handles
     * afterwards ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Shared by every instance in the process: a successful LOAD or EXPAND replaces it, and EXPAND
     * and SAVE read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist theCurrentPlaylist) {
        currentPlaylist = theCurrentPlaylist;
    }

    // <editor-fold defaultstate="collapsed" desc="status queries (isExpanding, isLoading, isSaving)">
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than a field, so it works from any component that has
        // a context, even when no service instance is running.
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus  status = getStatus(context);
        // EXPANDING counts as loading here, and isSaving counts it as saving too.
        return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus  status = getStatus(context);
        return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
    }

    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus  status = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one used in setStatus; otherwise the key is never
        // found and getStatus returns UNKNOWN.
        final
        SharedPreferences prefs =
            context.getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305667.PlaylistManager", MODE_PRIVATE);

        // With no stored STATUS the result stays UNKNOWN. A stored string that is not a
        // PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
        if ( (null != prefs) && prefs.contains("STATUS") )
            status =
                PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="onXxx (onCreate, onDestroy, onHandleIntent, onStartCommand)">
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running load is stopped by writing its state directly. The check on SAVING
        // leaves a store that is being used for saving untouched.
        if ( (PlaylistStatus.SAVING != this.status) &&
             (null != this.store) &&
             (this.store.isPending() || this.store.isRunning())) {
            this.store.state =
                Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if ( (null != this.expander) &&
             (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and sends no broadcast.
        if (null != intent) {
            final
            String  action = intent.getAction();

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305667.PlaylistManager.action.LOAD".equals(action))
            {
                // LOAD PLAYLIST FROM FILE
                setStatus(PlaylistStatus.LOADING);
                final
                String  filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 hours, or 86,400,000 ms. A value of zero or less
                // makes loadPlaylist accept a file of any age.
                final
                long    maxAge =
                    intent.getLongExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000); // 24 hours

                // A missing or empty filename skips loading entirely and reports ERROR_LOADING,
                // with no FILENAME extra when the filename is null.
                if ( (null != filename) && (! "".equals(filename)) ) {
                    final
                    Playlist    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after loading finishes, so a cancel that arrives
                    // mid-load throws away even a playlist that was read successfully.
                    if ( this.cancelled ||
                         ( (null != this.store) && this.store.isCancelled() )  ||
                         ( (null != this.expander) && this.expander.isCancelled() ) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        setPlaylist: {
                            if (null != playlist) {
                                // The playlist is made current before PLAYLIST_LOADED goes out, so
                                // a receiver can fetch it with getCurrentPlaylist.
                                Audio305667_PlaylistManager.setCurrentPlaylist(playlist);

                                final
                                Intent  broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305667.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(
                                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                    } else {
                        // No playlist was produced, so status holds whatever loadPlaylist last
                        // set, such as NOT_FOUND, STALE, ERROR_LOADING or FRESH after an empty
                        // read, and receivers get that value in the STATUS extra.
                        final
                        Intent  broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305667.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPAND PLAYLIST USING DATA FROM RESOURCES
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND always starts from the current playlist; when none is set it ends in
                // ERROR_EXPANDING with neither a filename nor an id in the error broadcast.
                Playlist    playlist = Audio305667_PlaylistManager.getCurrentPlaylist();

                if (null != playlist) {
                    final
                    String  id = playlist.id;
                    // All four resource-ID extras must be supplied. A missing one reads as 0, and
                    // getStringArray throws Resources.NotFoundException for that ID.
                    final
                    int     filesResID =
                        intent.getIntExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
                    final
                    int     titlesResID =
                        intent.getIntExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final
                    int     descriptionsResID =
                        intent.getIntExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final
                    int     trackTypesResID =
                        intent.getIntExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // The save target is read from the same FILENAME extra that LOAD and SAVE use.
                    final
                    String  storeLocationDir =
                        intent.getStringExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                    // A null or empty location turns saving off.
                    final
                    boolean hasStoreLocation =
                            (null != storeLocationDir) &&
                            (! "".equals(storeLocationDir)) &&
                            intent.getBooleanExtra(
                                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived earlier ends the intent here, before any resource is
                    // read or any expander is built.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else  if (null != playlist) {
                        final
                        Resources   resources = getResources();

                        if (null != resources) {
                            this.expander =
                                new Playlist.PlaylistExpander(playlist.id, playlist.baseUrl);

                            if (null != this.expander) {
                                final
                                String[]    files = resources.getStringArray(filesResID);
                                final
                                String[]    titles = resources.getStringArray(titlesResID);
                                final
                                String[]    descriptions = resources.getStringArray(descriptionsResID);
                                final
                                String[]    trackTypes = resources.getStringArray(trackTypesResID);

                                // Playlist-level fields are copied onto the expander so the
                                // rebuilt playlist keeps the title, description, folder and track
                                // type of the one it replaces.
                                this.expander.title = playlist.title;
                                this.expander.description = playlist.description;
                                this.expander.folder = playlist.folder;
                                this.expander.trackType = playlist.trackType;

                                // The expanded build replaces only the local variable; the shared
                                // current playlist is swapped after the cancel check below.
                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // A cancel that arrives during expand takes priority over a built result, so a
                    // cancelled expansion is never published or saved.
                    if ( (null != this.expander) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (null != playlist) {
                            final
                            Intent  broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast is sent,
                            // so receivers of PLAYLIST_EXPANDED read the new list.
                            Audio305667_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(
                                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Saving happens after the EXPANDED broadcast, so receivers can see
                        // EXPANDED and then SAVED or ERROR. Meanwhile status moves to SAVING, and
                        // isLoading becomes false.
                        if (hasStoreLocation) {
                            savePlaylist(playlist, storeLocationDir);
                        }
                    }  else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305667.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVE PLAYLIST TO FILE
                setStatus(PlaylistStatus.SAVING);
                final
                String  filename =
                    intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");

                // Writes the current playlist. If none is set, or the filename is null or empty,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(Audio305667_PlaylistManager.getCurrentPlaylist(), filename);
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305667.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
         * NOTE:    the CANCEL action is handled here, before the intent
         *          is queued for onHandleIntent
         */
        if ( (null != intent) &&
             "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305667.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
            // LOAD checks this flag after loading and EXPAND checks it before expanding, so it
            // only takes effect at those points.
            this.cancelled = true;
            if (null != this.store) {
                // The store is stopped the same way as in onDestroy, but here the check on SAVING
                // is absent, so a store that is saving is also marked.
                this.store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (null != this.expander) {
                this.expander.cancel();
            }

            // stopSelf with no start id is not tied to a particular start request, so the service
            // stops even if other intents are still queued.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
    // </editor-fold>

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist    playlist = null;

        // A new PlaylistFile is created for each load and stored in the field so that
        // onStartCommand and onDestroy can cancel it while load is running.
        this.store = new Playlist.PlaylistFile();

        if (null != this.store) {
            try {
                final
                long    before = System.currentTimeMillis();

                this.store.load(this, filename);

                // A load that was cancelled but did not fail leaves status at LOADING and returns
                // null; the caller's cancel check then reports it.
                if ( this.store.isCancelled() ||
                     this.store.isFailed() ) {
                    if (this.store.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Gives the file's age in ms relative to the start of the load. With a maximum
                    // age of 86,400,000, a file written 2 hours earlier gives 7,200,000 and is
                    // FRESH, while one written 25 hours earlier gives 90,000,000 and is STALE, so
                    // null is returned.
                    final
                    long    uptodateIn = before - this.store.lastModified;

                    // the stored playlist is only used if it is not older than maxAgeMillisecs
                    if ( (maxAgeMillisecs <= 0) ||
                         ( (uptodateIn >= 0) && (uptodateIn <= maxAgeMillisecs) ) ) {
                        final
                        Playlist    playlistLoaded = this.store.read(this);

                        if (null != playlistLoaded) {
                            playlist = playlistLoaded;
                        }

                        // Status is FRESH even when read returns null, so the caller's not-loaded
                        // broadcast can carry FRESH.
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfEx) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is its subclass; that order makes a missing file report NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // On success this sends PLAYLIST_SAVED and returns early. A null playlist, a null or empty
        // filename, or an IOException all fall through to ERROR_SAVING and an ERROR broadcast.
        if ( (null != playlist ) && (null != filename) && (! "".equals(filename)) ) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the store means onDestroy and onStartCommand now act on this save and no
            // longer on any earlier load.
            this.store =
                new Playlist.PlaylistFile(playlist);

            if (null != this.store) {
                try {
                    this.store.save(this, filename);

                    // SAVED is set before the broadcast, so a receiver that calls isSaving sees
                    // false.
                    setStatus(PlaylistStatus.SAVED);

                    final
                    Intent  broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305667.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);

                    return ;
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }
        }

        // fall back
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the calling thread, so getStatus in another component sees
     * the new value as soon as this returns. The field copy feeds the broadcasts from this
     * instance.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final
        SharedPreferences   prefs =
            getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305667.PlaylistManager", MODE_PRIVATE);

        if (null != prefs) {
            final
            SharedPreferences.Editor    editor = prefs.edit();

            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status name so receivers can tell which phase
     * failed. The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String id) {
        final
        Intent  broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305667.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", this.status.name());
        if (null != filename) {
            broadcastIntent.putExtra(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != id) {
            broadcastIntent.putExtra(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * IntentService needs a public no-argument constructor so the system can create it; the name
     * passed to super labels its worker thread.
     */
    public Audio305667_PlaylistManager() {
        super("Audio305667_PlaylistManager");
    }
}
