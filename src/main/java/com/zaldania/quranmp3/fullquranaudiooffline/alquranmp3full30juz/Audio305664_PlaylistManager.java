/*
 * Runs playlist loading, expansion and saving as queued background requests and reports each
 * outcome by broadcast. onHandleIntent handles LOAD, EXPAND and SAVE actions one at a time on the
 * worker thread. LOAD reads a file into the shared static current playlist, EXPAND rebuilds that
 * playlist from string-array resources and can chain into a save, and SAVE writes it out. Each
 * stage records a PlaylistStatus both in a field and in private shared preferences, which the
 * static isLoading, isSaving and isExpanding helpers read from other components. A CANCEL request
 * is caught in onStartCommand on the main thread and flags the running loader or expander through
 * volatile fields.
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

public class Audio305664_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance: a LOAD in one run can feed an EXPAND or
     * SAVE in a later run within the same process.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader for a LOAD and also the writer for a save, which is why onDestroy checks
     * the status before cancelling it.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * set them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request and never cleared in this class, so later LOAD and EXPAND requests
     * handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;

    public Audio305664_PlaylistManager() {
        super("Audio305664_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so an expansion looks busy
        // to callers of either check.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305664.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Parses back the name that setStatus stores; a missing key or missing preferences
            // yield UNKNOWN.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns null unless the file reads cleanly and is fresh. STALE, NOT_FOUND and ERROR_LOADING
     * record why, ERROR_LOADING also for a read that reports failure without throwing. A read
     * that reports cancellation without throwing leaves the status as it was.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // now is taken before load, so age runs from just before the read; with the
                    // default one-day limit of 86,400,000 ms, a file modified two hours earlier
                    // has age 7,200,000 and counts as fresh.
                    long age = now - playlistLoader.lastModified;
                    // A non-positive max age accepts a playlist of any age
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        result = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save also runs through playlistLoader, so the SAVING check lets an in-progress write
        // finish instead of being cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The cancel flags are set here, before the intent is queued, so a load or expand already
        // running on the worker thread can see them.
        if (intent != null && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305664.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued and later reaches onHandleIntent, where it does
        // nothing further.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305664.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                // Without the extra, the age limit defaults to one day.
                final long maxAgeMillisecs = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Success needs all three cancel signals clear; playlistExpander may be left
                    // over from an earlier EXPAND on this instance.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent intentResult = new Intent();
                                intentResult.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305664.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                intentResult.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(intentResult);
                            }
                        } else {
                            final Intent intentResult = new Intent();
                            intentResult.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            intentResult.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
                            intentResult.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intentResult);
                        }
                    } else {
                        // Cancellation is reported through the generic error broadcast, with
                        // CANCELLED_LOADING in its status extra.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist; broadcastError then
                    // leaves out the filename extra if it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305664.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on a playlist already set by an earlier LOAD, EXPAND or
                // setCurrentPlaylist.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // The id is captured before playlist is replaced, so error broadcasts still
                    // carry the original id when the expansion yields null.
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int titlesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int filesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // A null or empty filename leaves save off.
                    if (filename != null && !"".equals(filename)) {
                        save = intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);

                                    playlistExpander.description = playlist.description;
                                    playlistExpander.title = playlist.title;
                                    playlistExpander.folder = playlist.folder;
                                    playlistExpander.trackType = playlist.trackType;
                                    // The arrays are read titles first but passed to expand as
                                    // files, titles, descriptions, trackTypes; build then produces
                                    // the new Playlist that replaces the local one.
                                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Checked after expanding, so a cancel that arrives mid-expansion discards any
                    // built playlist and leaves currentPlaylist unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                final Intent intentResult = new Intent();
                                intentResult.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                intentResult.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                sendBroadcast(intentResult);
                            }
                            // Saving runs after the expanded broadcast, and savePlaylist moves the
                            // status on to SAVING and then SAVED or ERROR_SAVING, so EXPANDED is
                            // not the final status.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }

                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305664.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                // currentPlaylist may be null here, in which case savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305664.PlaylistManager.action.CANCEL".equals(action)) {

            }
        }
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED on success; a null playlist, a null or
     * empty filename, or an IOException all fall through to ERROR_SAVING and the error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Reusing the loader field for the save lets onDestroy recognise it and leave it
            // running.
            playlistLoader = new Playlist.PlaylistFile(playlist);

            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                final Intent intentResult = new Intent();
                intentResult.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305664.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                intentResult.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intentResult);
                // Returning here is what keeps a successful save from reaching the error path
                // below.
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Stores the status in the field for this instance's broadcasts and in preferences for the
     * static readers.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305664.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so once setStatus returns, a readStatus call from
                // another component sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intentResult = new Intent();
        intentResult.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305664.PlaylistManager.broadcast.ERROR");
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra comes from the current field, so callers set the status before calling
        // this; every error case shares the ERROR action and differs only in this extra.
        intentResult.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intentResult.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intentResult.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intentResult);
    }
}
