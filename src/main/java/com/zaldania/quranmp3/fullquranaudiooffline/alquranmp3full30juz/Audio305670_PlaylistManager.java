/*
 * Runs playlist work on the IntentService worker thread: a LOAD intent reads a playlist file and
 * checks its age, an EXPAND intent builds a new playlist from four string-array resources on top
 * of the current one, and a SAVE intent writes the current playlist to a file. Each step records a
 * PlaylistStatus in the volatile field and under the "STATUS" key of a private preferences file,
 * so the static isLoading, isExpanding and isSaving checks can read it from any ContextWrapper.
 * Results reach other components only as broadcasts in the default category. The playlist from a
 * successful load or expand is kept in the static currentPlaylist, which a later EXPAND or SAVE
 * reads. A CANCEL intent is acted on in onStartCommand on the main thread by flagging the live
 * loader and expander.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305670_PlaylistManager extends IntentService {

    public static final String PREFERENCES_FILE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305670.PlaylistManager";
    public static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305670.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305670.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305670.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305670.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305670.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305670.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305670.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305670.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Holds the latest file reader or writer, shared by loadPlaylist and savePlaylist; volatile
     * because onStartCommand and onDestroy run on the main thread and mark it cancelled while the
     * worker thread may be using it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it after a load and
     * before an expand.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast report its name in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared across the process: a successful load or expand sets it, as does setCurrentPlaylist,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist()
    {
	return currentPlaylist;
    }

    public Audio305670_PlaylistManager() {
	super("Audio305670_PlaylistManager");
    }

    /**
     * Returns the parsed playlist only when the file loads and is fresh enough; otherwise it
     * returns null and leaves the reason in status. A max_age_ms of zero or less turns the age
     * check off. Example: with max_age_ms 86 400 000 and a file modified 90 000 000 ms ago, age 90
     * 000 000 exceeds the limit, so status becomes STALE and the file is not read. A negative age,
     * meaning a modification time in the future, also counts as stale.
     */
    private Playlist loadPlaylist(final String filename, final long max_age_ms)
    {
	Playlist playlist = null;
	final long current_time = System.currentTimeMillis();

	loader = new Playlist.PlaylistFile();
	// FileNotFoundException is caught before its superclass IOException, so a missing file is
	// reported as NOT_FOUND and not as ERROR_LOADING.
	if (loader != null) try {
	    loader.load(this, filename);
	    // A load that was cancelled without failing sets no status here, so status stays at the
	    // LOADING set by onHandleIntent, whose cancel check then handles it.
	    if (! loader.isCancelled() && ! loader.isFailed()) {
		long age = current_time - loader.lastModified;

		if (max_age_ms > 0 && (age < 0 || age > max_age_ms)) {
		    // Playlist out of date
		    setStatus(PlaylistStatus.STALE);
		}
		else {
		    // Load newer playlist
		    playlist = loader.read(this);
        	    // If read throws an IOException, this line is skipped and the catch below records
        	    // ERROR_LOADING.
        	    setStatus(PlaylistStatus.FRESH);
		}
	    }
	    else if (loader.isFailed()) {
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	catch (FileNotFoundException e) {
	    // Playlist file not found
	    setStatus(PlaylistStatus.NOT_FOUND);
	}
	catch (IOException e) {
	    // Playlist file can't be opened or read
	    e.printStackTrace();
	    setStatus(PlaylistStatus.ERROR_LOADING);
	}

	return playlist;
    }

    static void setCurrentPlaylist(Playlist p)
    {
	currentPlaylist = p;
    }

    /**
     * Writes p to filename and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
     * null or empty filename, or an IOException all fall through to ERROR_SAVING and an error
     * broadcast that carries the filename, when it is not null, and no playlist id.
     */
    private void savePlaylist(Playlist p, String filename)
    {
	if (p != null && filename != null && ! "".equals(filename)) {
	    setStatus(PlaylistStatus.SAVING);
	    // Replaces loader with a writer for p, so a cancel arriving now targets this writer;
	    // onDestroy leaves it alone while status is SAVING.
	    loader = new Playlist.PlaylistFile(p);
        
	    if (loader == null)
		return;

	    try {
		loader.save(this, filename);
		setStatus(PlaylistStatus.SAVED);

		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
		// Returning here keeps the success path from reaching the ERROR_SAVING status below.
		return;
	    }
	    catch (IOException e) {
		// Playlist file can't be saved
		e.printStackTrace();
	    }
	}

	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
    }

    /**
     * Stores the status in memory and also persists its enum name under "STATUS". Because commit
     * writes synchronously, the stored value is in place before this method returns.
     */
    private void setStatus(PlaylistStatus st)
    {
	status = st;

	    // Update status <string> in preferences
	SharedPreferences.Editor editor = null;
	SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);

	if (prefs != null)
	    editor = prefs.edit();

	if (editor != null) {
	    // Save current status
	    editor.putString("STATUS", st.name());
	    editor.commit();
	}
    }

    /**
     * Sends the current in-memory status as EXTRA_STATUS. The filename and playlist id are added
     * only when not null, so receivers must allow either one to be absent.
     */
    private void broadcastError(final String filename, final String playlist_id) {
	Intent broadcast = new Intent();
	broadcast.setAction(BROADCAST_ERROR);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);

	broadcast.putExtra(EXTRA_STATUS, status.name());
	if (filename != null)
	    broadcast.putExtra(EXTRA_FILENAME, filename);
	if (playlist_id != null)
	    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);

	sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving both
     * return true.
     */
    static boolean isLoading(ContextWrapper context) {
	PlaylistStatus st = getStatus(context);
	return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
	PlaylistStatus st = getStatus(context);
	return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored name back
     * to the enum with valueOf.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);

	if (prefs != null) {
	    if (prefs.contains("STATUS")) {
		String sts = PlaylistStatus.UNKNOWN.name();

		sts = prefs.getString("STATUS", sts);
		status = PlaylistStatus.valueOf(sts);
	    }
	}

	return status;
    }

    @Override
    public void onCreate()
    {
	super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
	// A pending or running load is marked cancelled directly through its state field, except while
	// saving, so a save in progress can finish. A running or pending expander is stopped through
	// cancel().
	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
	    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

	if (expander != null) {
	    if (expander.isRunning() || expander.isPending())
		expander.cancel();
	}

	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
	if (intent != null) {
	    final String action = intent.getAction();
	    Playlist playlist = null;

	    if (ACTION_LOAD.equals(action)) {
		setStatus(PlaylistStatus.LOADING);

		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// The default maximum age is 24 hours: 24 × 60 × 60 × 1000 = 86 400 000 ms. Passing 0 or a
		// negative value disables the age check in loadPlaylist.
		final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

		// A missing or empty filename fails at once, without creating a loader.
		if (filename == null || "".equals(filename)) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);
		}
		else {
		    playlist = loadPlaylist(filename, max_age);
		    // Cancellation is checked before the result, so a cancelled load reports
		    // CANCELLED_LOADING through BROADCAST_ERROR even if a playlist was read. The expander
		    // field may still hold the one from an earlier EXPAND in this service instance, and
		    // its cancelled state counts here too.
		    if (cancelled || (loader != null && loader.isCancelled())
				    || (expander != null && expander.isCancelled())) {
		        setStatus(PlaylistStatus.CANCELLED_LOADING);
		        broadcastError(filename, null);
		    }
		    else if (playlist != null) {
			if (playlist != null) {
			    Intent broadcast = new Intent();
			    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
			    // The static playlist is replaced only after a successful load that was not
			    // cancelled.
			    currentPlaylist = playlist;
			    broadcast.putExtra(EXTRA_FILENAME, filename);
			    sendBroadcast(broadcast);
			}
		    }
		    else {
			// Reached for STALE, NOT_FOUND, ERROR_LOADING or an invalid file. EXTRA_STATUS tells
			// receivers which one; for an invalid file it is ERROR_LOADING.
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
			broadcast.putExtra(EXTRA_STATUS, status.name());
			broadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcast);
		    }
		}
	    }
	    else if (ACTION_EXPAND.equals(action)) {
		// Expanding needs a playlist already in currentPlaylist, from an earlier load or from
		// setCurrentPlaylist; without one it fails with ERROR_EXPANDING and an error broadcast
		// that has no filename or id.
		setStatus(PlaylistStatus.EXPANDING);
		Playlist pl = currentPlaylist;

		if (pl != null) {
		    String id = pl.id;
		    // Each missing resource id defaults to 0, and getStringArray below throws
		    // Resources.NotFoundException for an id that does not exist.
		    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    int desc_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    int type_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    String filename = intent.getStringExtra(EXTRA_FILENAME);

		    boolean save = false;
	    
		    // A null or empty filename leaves save off.
		    if (filename != null && ! "".equals(filename))
			save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Expand playlist from the resource arrays
		    if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			// This return comes before any expander is created, so the status stays
			// CANCELLED_EXPANDING.
			broadcastError(null, pl.id);
			return;
		    }
		    else if (pl != null) {
			Resources res = getResources();

			if (res != null) {
			    // The new expander takes the current playlist's id, base URL, title, description,
			    // folder and track type, and the four arrays supply the tracks.
			    expander = new Playlist.PlaylistExpander(pl.id, pl.baseUrl);

			    if (expander != null) {
		    		String[] files = res.getStringArray(files_res_id);
				String[] titles = res.getStringArray(titles_res_id);
				String[] descriptions = res.getStringArray(desc_res_id);
				String[] track_types = res.getStringArray(type_res_id);

				expander.title = pl.title;
				expander.description = pl.description;
				expander.folder = pl.folder;
				expander.trackType = pl.trackType;
				playlist = expander.expand(files, titles, descriptions, track_types).build();
			    }
			}
		    }
		    // A cancel that arrives during expand() is caught here and takes precedence over any
		    // playlist that was built.
		    if (expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, id);
		    }
		    else if (playlist != null) {
			setStatus(PlaylistStatus.EXPANDED);

			if (playlist != null) {
			    Intent broadcast = new Intent();
			    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			    currentPlaylist = playlist;
			    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    sendBroadcast(broadcast);
			}

			// Saving runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED before
			// PLAYLIST_SAVED or an error, and status then moves through SAVING to SAVED or
			// ERROR_SAVING.
			if (save) {
			    // Save expanded playlist to file
			    savePlaylist(playlist, filename);
			}
		    }
		    else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, id);
		    }
		}
		else {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		}
	    }
	    else if (ACTION_SAVE.equals(action)) {
		// Save current playlist to file
		setStatus(PlaylistStatus.SAVING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);

  		// currentPlaylist may be null here, and savePlaylist then reports ERROR_SAVING.
  		savePlaylist(currentPlaylist, filename);
	    }
	    else if (ACTION_CANCEL.equals(action)) {
		// Cancelling is handled in onStartCommand
	    }
	}
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier intent is still being handled on the worker thread. It flags the live loader and
     * expander, and calls stopSelf. The intent is then handed to super like any other intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
	final String action;

	if (intent != null) {
	    action = intent.getAction();
	    if (ACTION_CANCEL.equals(action)) {
		cancelled = true;

		if (loader != null)
		    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		if (expander != null)
		    expander.cancel();
		stopSelf();
	    }
	}
	return super.onStartCommand(intent, flags, startId);
    }
}
