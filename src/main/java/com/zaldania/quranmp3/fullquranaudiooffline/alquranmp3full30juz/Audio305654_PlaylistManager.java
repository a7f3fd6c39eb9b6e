/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through broadcasts that carry the filename or playlist id. The
 * last loaded or expanded playlist is kept in a static field. An expand therefore works on
 * whatever a previous load left there, and a save writes that same object. Each step records its
 * status both in a volatile field and in a private SharedPreferences file, which the static
 * isLoading, isSaving and isExpanding helpers read from any context. A cancel intent is caught in
 * onStartCommand before it is queued, and it flags the running loader or expander.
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

public class Audio305654_PlaylistManager extends IntentService {
    public static final String APP_NAME = "Audio305654";

    /**
     * Action strings that onHandleIntent matches against the intent's action.
     */
    public static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz." + APP_NAME + ".PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz." + APP_NAME + ".PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz." + APP_NAME + ".PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz." + APP_NAME + ".PlaylistManager.action.CANCEL";

    private static final String PACKAGE_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz";
    /**
     * The status is stored in this private preferences file under SP_KEY_STATUS, as the
     * PlaylistStatus enum name.
     */
    protected static final String SP_NAME = String.format("%s.%s.PlaylistManager", PACKAGE_NAME, APP_NAME);
    protected static final String SP_KEY_STATUS = "STATUS";

    // extra
    public static final String EXTRA_FILENAME = String.format("%s.PlaylistManager.extra.FILENAME", PACKAGE_NAME);//File Name
    /**
     * A maximum age of zero or less accepts a file of any age; when the extra is absent, the load
     * uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = String.format("%s.PlaylistManager.extra.MAX_AGE_MILLISECS", PACKAGE_NAME);
    public static final String EXTRA_STATUS = String.format("%s.PlaylistManager.extra.STATUS", PACKAGE_NAME);
    public static final String EXTRA_PLAYLIST_ID = String.format("%s.PlaylistManager.extra.PLAYLIST_ID", PACKAGE_NAME);

    public static final String EXTRA_FILES_RES_ID = String.format("%s.PlaylistManager.extra.FILES_RES_ID", PACKAGE_NAME);
    public static final String EXTRA_TITLES_RES_ID = String.format("%s.PlaylistManager.extra.TITLES_RES_ID", PACKAGE_NAME);
    public static final String EXTRA_DESCRIPTIONS_RES_ID = String.format("%s.PlaylistManager.extra.DESCRIPTIONS_RES_ID", PACKAGE_NAME);
    public static final String EXTRA_TRACK_TYPES_RES_ID = String.format("%s.PlaylistManager.extra.TRACK_TYPES_RES_ID", PACKAGE_NAME);
    /**
     * This flag is honoured only when a non-empty EXTRA_FILENAME is also supplied.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = String.format("%s.PlaylistManager.extra.SAVE_AFTER_EXPANDING", PACKAGE_NAME);
    // EXTRA

    // broadcast
    public static final String BROADCAST_PLAYLIST_LOADED = String.format("%s.%s.PlaylistManager.broadcast.PLAYLIST_LOADED", PACKAGE_NAME, APP_NAME);
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =  String.format("%s.%s.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", PACKAGE_NAME, APP_NAME);
    public static final String BROADCAST_PLAYLIST_EXPANDED = String.format("%s.%s.PlaylistManager.broadcast.PLAYLIST_EXPANDED", PACKAGE_NAME, APP_NAME);
    public static final String BROADCAST_PLAYLIST_SAVED =  String.format("%s.%s.PlaylistManager.broadcast.PLAYLIST_SAVED", PACKAGE_NAME, APP_NAME);
    /**
     * Error broadcasts always carry EXTRA_STATUS, and they carry the filename or playlist id only
     * when one is known.
     */
    public static final String BROADCAST_ERROR =  String.format("%s.%s.PlaylistManager.broadcast.ERROR", PACKAGE_NAME, APP_NAME);
    // BROADCAST

    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrored into SharedPreferences by setStatus; broadcastError and the not-loaded broadcast
     * read this field, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent, and nothing in this class clears it, so every later intent
     * handled by the same instance sees it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance; it is replaced only after a successful load or
     * expand, and it is read by expand and save.
     */
    private static Playlist currentPlaylist;

    public Audio305654_PlaylistManager() {
        // The name passed to super names the worker thread.
        super(Audio305654_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a parsed playlist only when the file is fresh enough, and otherwise returns null
     * with the status explaining why. Example: with the default maxAgeMs of 86,400,000, a file
     * modified 2 hours ago has an age of 7,200,000, so it is read and the status becomes FRESH; at
     * 30 hours it is STALE. A negative age (a modification time later than now) counts as STALE
     * unless maxAgeMs is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before load(), so time spent opening does not count toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns without changing the status; onHandleIntent then sees
                // isCancelled and reports CANCELLED_LOADING.
                if (loader.isCancelled()) { return null; }
                if (loader.isFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return null; }
                long age = now - loader.lastModified;
                if (maxAgeMs <= 0 || (age >= 0 && age <= maxAgeMs)) {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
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
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. On success, the
     * filename is broadcast with BROADCAST_PLAYLIST_SAVED. An IOException falls through to the
     * same error path as bad arguments.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) { return; }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(Audio305654_PlaylistManager.EXTRA_FILENAME, filename);
                sendBroadcast(i);
                // This return keeps a successful save from reaching the error status and error
                // broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously on the worker thread, so the stored status is persisted before
     * the caller goes on to send its broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SP_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { i.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { i.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        sendBroadcast(i);
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving both report busy
     * during an expansion.
     */
    static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SP_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(SP_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Only interrupt the loader when not saving.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the current status, unlike the loader above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        // Cancellation flags are set before super.onDestroy so the running job can observe them.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio305654_PlaylistManager.EXTRA_FILENAME);
                // The default maximum age of one day applies when the sender gives none.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Any cancel flag wins over the result, so a playlist that was read is
                    // discarded if cancellation arrived meanwhile.
                    if (this.cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before broadcasting, so receivers can fetch
                            // it through getCurrentPlaylist.
                            Audio305654_PlaylistManager.setCurrentPlaylist(playlist);
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    } else {
                        // The status extra tells receivers why nothing was loaded, for example
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist left by a previous load or expand; if there
                // is none, the outer else reports ERROR_EXPANDING with no id.
                Playlist skeleton = getCurrentPlaylist();
                int filesRes, titlesRes, descRes, typeRes;
                filesRes = titlesRes = descRes = typeRes = 0;
                String filename = null;
                Playlist playlist = null;
                boolean save = false;
                if (skeleton != null) {
                    String playlistId = skeleton.id;
                    // Resource ids default to 0 when the extras are absent.
                    filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typeRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(Audio305654_PlaylistManager.EXTRA_FILENAME);
                    // A missing (null) or empty filename leaves saving off.
                    if (filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        save = true;
                    }
                    // A cancel that arrived before this intent was handled skips the expansion
                    // entirely.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeleton.id);
                    } else if (skeleton != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(skeleton.id, skeleton.baseUrl);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesRes);
                                String[] titles = res.getStringArray(titlesRes);
                                String[] descriptions = res.getStringArray(descRes);
                                String[] types = res.getStringArray(typeRes);
                                // The skeleton's descriptive fields are copied onto the expander
                                // so the built playlist keeps them.
                                expander.title = skeleton.title;
                                expander.description = skeleton.description;
                                expander.folder = skeleton.folder;
                                expander.trackType = skeleton.trackType;
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }


                    // Detecting the early cancel through the status avoids sending a second error
                    // broadcast.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // cancelled before expanding; already reported above
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio305654_PlaylistManager.setCurrentPlaylist(playlist);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(i);
                        }
                        // The save happens after the expanded broadcast, so the status moves from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (save) { savePlaylist(playlist, filename); }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist a previous load or expand stored; with none stored,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(Audio305654_PlaylistManager.EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent may
        // be busy on the worker thread, so a cancel reaches the running job instead of waiting in
        // the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf ends the service once the queue drains, which also triggers the
            // cancellation in onDestroy.
            stopSelf();
        }

        // Every intent, including a cancel, is still passed on for queuing; onHandleIntent ignores
        // the cancel.
        return super.onStartCommand(intent, flags, startId);
    }

}
