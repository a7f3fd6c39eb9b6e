package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling loading, expanding and saving of {@link Playlist} objects.
 */
public class Audio306000_PlaylistManager extends IntentService {
    private static final java.lang.String PREFS_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio306000.PlaylistManager";
    private static final java.lang.String PREFS_KEY_STATUS = "STATUS";

    public static final java.lang.String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio306000.PlaylistManager.action.LOAD";
    public static final java.lang.String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio306000.PlaylistManager.action.EXPAND";
    public static final java.lang.String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio306000.PlaylistManager.action.SAVE";
    public static final java.lang.String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio306000.PlaylistManager.action.CANCEL";

    public static final java.lang.String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
    public static final java.lang.String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final java.lang.String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
    public static final java.lang.String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
    public static final java.lang.String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final java.lang.String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final java.lang.String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
    public static final java.lang.String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
    public static final java.lang.String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it is shared by all instances of the service and outlives each one.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are written on the worker thread and read from onStartCommand and onDestroy on
     * the main thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio306000_PlaylistManager() {
        super("Audio306000_PlaylistManager");
    }

    /**
     * Returns the current {@link Playlist}.
     */
    static Playlist getCurrentPlaylist() { return Audio306000_PlaylistManager.currentPlaylist; }

    /**
     * Load a {@link Playlist} object from file storage directly.
     *
     * @param filename Filename to look for and return.
     * @param max_age_millisecs Maximum age of the file to load. Passing -1 will load it regardless.
     * @return The playlist loaded from file storage or null if the file was not found, was too old or load failed.
     */
    private Playlist loadPlaylist(final java.lang.String filename, final long max_age_millisecs) {
        Playlist playlist = null;

        storage = new Playlist.PlaylistFile();
        if (storage != null) {
            try {
                final long now = System.currentTimeMillis();
                storage.load(this, filename);
                // If open leaves the file cancelled, no status is set here and null is returned. The
                // caller's LOADING status then stands. If it is in error, ERROR_LOADING is set.
                if (!storage.isCancelled() && !storage.isFailed()) {
                    final long last_modified_age = (now - storage.lastModified);
                    // Any max age of zero or less loads the file regardless of age. A negative
                    // age, meaning a modification time in the future, counts as stale. With the
                    // default of 86,400,000 ms, a file 25 hours old is STALE and null is returned.
                    if ((max_age_millisecs <= 0) || ((last_modified_age >= 0) && (last_modified_age <= max_age_millisecs))) {
                        playlist = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (storage.isFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
            }
            catch (FileNotFoundException ignored) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Sets our current {@link Playlist}.
     *
     * @param playlist Sets our current {@link Playlist}
     */
    static void setCurrentPlaylist(final Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Saves the passed {@link Playlist} to file storage.
     *
     * @param playlist Playlist to save.
     * @param filename Filename used to save the Playlist.
     */
    private void savePlaylist(final Playlist playlist, final java.lang.String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename)) ) { setStatus(PlaylistStatus.ERROR_SAVING); sendErrorBroadcast(filename, null); return; }

        // The SAVING status is what stops onDestroy from cancelling this write.
        setStatus(PlaylistStatus.SAVING);
        storage = new Playlist.PlaylistFile(playlist);
        if (storage == null) { return; }

        try {
            storage.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            final Intent intent = new Intent();
            intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio306000.PlaylistManager.broadcast.PLAYLIST_SAVED");
            // Receivers' intent filters must list the default category, or this broadcast will not
            // match them.
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);

            return; // Done.
        }
        catch (IOException e) { e.printStackTrace(); }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Store the current status in the shared preferences and also update the internal status variable.
     *
     * @param status Status to store
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString(PREFS_KEY_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Send a broadcast message to provide either an error loading or saving of the expected {@link Playlist}.
     *
     * @param filename Filename loading or saving.
     * @param playlist_id Playlist identifier that was expanded.
     */
    private void sendErrorBroadcast(final java.lang.String filename, final java.lang.String playlist_id) {
        final Intent intent = new Intent();
        intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio306000.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
        if (playlist_id != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id); }
        sendBroadcast(intent);
    }

    /**
     * Checks the last stored status for an expansion in progress.
     *
     * @param ctx Context wrapper used to get shared preferences and hence the last status.
     * @return True if expanding right now, false otherwise. NOTE: Always returns false if the
     * status was not stored in the preferences for any reason...
     * @see PlaylistStatus
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        return (getStoredStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks the last stored status for a load or expansion in progress.
     *
     * @param ctx Context wrapper used to get shared preferences and hence the last status.
     * @return True if loading or expanding right now, false otherwise. NOTE: Always returns false
     * if the status was not stored in the preferences for any reason...
     * @see PlaylistStatus
     */
    static boolean isLoading(final ContextWrapper ctx) {
        final PlaylistStatus status = getStoredStatus(ctx);
        // EXPANDING also counts as loading, because an expansion replaces the current playlist.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks the last stored status for a save or expansion in progress.
     *
     * @param ctx Context wrapper used to get shared preferences and hence the last status.
     * @return True if saving or expanding right now, false otherwise. NOTE: Always returns false
     * if the status was not stored in the preferences for any reason...
     * @see PlaylistStatus
     */
    static boolean isSaving(final ContextWrapper ctx) {
        // EXPANDING also counts as saving, because an expansion may be followed by a save.
        final PlaylistStatus status = getStoredStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the last status stored in the shared preferences.
     *
     * @param ctx Context wrapper used to get shared preferences and hence the last status.
     * @return The value or UNKNOWN if is was not stored in the preferences for any reason.
     * @see PlaylistStatus
     */
    private static PlaylistStatus getStoredStatus(final ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((sp != null) && sp.contains(PREFS_KEY_STATUS)) {
            // valueOf throws if the stored name no longer matches a constant, so renaming
            // PlaylistStatus constants breaks previously stored values.
            result = PlaylistStatus.valueOf(sp.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    @Override
    public void onCreate() { super.onCreate(); }

    @SuppressWarnings("deprecation")
    @Override
    public void onDestroy() {
        // Unless we're saving, cancel any file operation still in progress...
        if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        // The expander is cancelled whether it is pending or running, even during a save.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) { expander.cancel(); }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started
     * the service. When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final java.lang.String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // First, load the existing playlist...
                setStatus(PlaylistStatus.LOADING);
                final java.lang.String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, which is 24
                // hours.
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60L*60L*24L);
                if ((filename == null) || "".equals(filename)) { setStatus(PlaylistStatus.ERROR_LOADING); sendErrorBroadcast(filename, null); }
                else {
                    final Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                    // A storage that reports finished is treated the same as an explicit cancel.
                    if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled()) ) { setStatus(PlaylistStatus.CANCELLED_LOADING); sendErrorBroadcast(filename, null); }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent new_intent = new Intent();
                                new_intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio306000.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published before the broadcast, so receivers can
                                // read it through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                new_intent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(new_intent);
                            }
                        } else {
                            final Intent new_intent = new Intent();
                            new_intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio306000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This may carry NOT_FOUND, STALE or ERROR_LOADING.
                            new_intent.putExtra(EXTRA_STATUS, status.name());
                            new_intent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(new_intent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist current = currentPlaylist;
                if (current != null) {
                    // The id is captured now because currentPlaylist is replaced once expansion
                    // succeeds.
                    final java.lang.String current_id = current.id;
                    // All four resource ids default to 0, and getStringArray throws for an id that
                    // does not exist, so each extra must be supplied.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final java.lang.String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing or empty filename turns saving off.
                    final boolean save = (filename != null) && (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    if (cancelled) { setStatus(PlaylistStatus.CANCELLED_EXPANDING); sendErrorBroadcast(null, current.id); return; }
                    else {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(current.id, current.baseUrl);
                            if (expander != null) {
                                final java.lang.String[] files = res.getStringArray(files_res_id);
                                final java.lang.String[] titles = res.getStringArray(titles_res_id);
                                final java.lang.String[] descriptions = res.getStringArray(descriptions_res_id);
                                final java.lang.String[] track_types = res.getStringArray(track_types_res_id);
                                // Carry the current playlist's settings over to the expanded one
                                final Playlist.PlaylistExpander playlist_expander = expander;
                                playlist_expander.description = current.description;
                                playlist_expander.title = current.title;
                                playlist_expander.folder = current.folder;
                                playlist_expander.trackType = current.trackType;
                                expanded = playlist_expander.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }

                    if ((expander != null) && expander.isCancelled()) { setStatus(PlaylistStatus.CANCELLED_EXPANDING); sendErrorBroadcast(null, current_id);}
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            final Intent new_intent = new Intent();
                            new_intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio306000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The EXPANDED broadcast goes out before any save, so receivers see it
                            // before the save's own SAVED or ERROR broadcast.
                            currentPlaylist = expanded;
                            new_intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(new_intent);
                        }

                        if (save) { savePlaylist(expanded, filename); }
                    }
                    else { setStatus(PlaylistStatus.ERROR_EXPANDING); sendErrorBroadcast(null, current_id); }
                } else { setStatus(PlaylistStatus.ERROR_EXPANDING); sendErrorBroadcast(null, null); }
            } else if (ACTION_SAVE.equals(action)) {
                // If there is no current playlist or filename, savePlaylist overwrites this with
                // ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                final java.lang.String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing required, cancelling is handled in onStartCommand...
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final java.lang.String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class clears this flag, so every later intent handled by this
                // same instance also sees it as set.
                cancelled = true;
                if (storage != null) { storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED; }
                if (expander != null) { expander.cancel(); }
                stopSelf();
            }
        }

        // The value returned indicates how to resume activity in case of service termination...
        return super.onStartCommand(intent, flags, startId);
    }
}
