/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome with a broadcast. onHandleIntent dispatches on the
 * action: load reads the named file and checks its age, expand builds a new playlist from the
 * current one plus string-array resources, and save writes the current playlist to a file. A
 * successful load or expand replaces the static current playlist, which other code reads through
 * the static accessors. Each stage writes a PlaylistStatus to private preferences, so the static
 * isLoading, isSaving and isExpanding checks work from any context. Cancel intents are caught in
 * onStartCommand on the main thread, where they set flags that the worker checks.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305710_PlaylistManager extends IntentService {
	
	/**
	 * Intent actions this service accepts, broadcast actions it sends back, extra keys for both,
	 * and the preferences file name and key under which the last status is persisted.
	 */
	static final String
		ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305710.PlaylistManager.action.LOAD",
		ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305710.PlaylistManager.action.SAVE",
		ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305710.PlaylistManager.action.EXPAND",
		ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305710.PlaylistManager.action.CANCEL",
		BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305710.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305710.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305710.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305710.PlaylistManager.broadcast.ERROR",
		EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS",
		EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
		EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		APP_PREFS_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305710.PlaylistManager",
		STATUS_PROPERTY = "STATUS";
	
	/**
	 * Shared by the whole process; replaced only after a successful load or expand, and read by
	 * the save action.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set from onStartCommand on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in a field so that onStartCommand and onDestroy can mark a running load as cancelled
	 * from another thread.
	 */
	private volatile Playlist.PlaylistFile storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio305710_PlaylistManager() {
		super("Audio305710_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * Returns the read playlist only when the file loaded and is fresh; in every other case it
	 * returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as the status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist loaded = null;
		storage = new Playlist.PlaylistFile();
		if (storage == null) return loaded;
		try {
			final long startTime = System.currentTimeMillis();
			//Load existing playlist with items
			storage.load(this, fileName);
			// A cancelled read sets no status here, so the status stays LOADING and null is
			// returned. A failed read sets ERROR_LOADING.
			if (!(storage.isCancelled() || storage.isFailed())) {
				// A negative value means the file's time lies after the start time, and that also
				// counts as stale below.
				final long elapsedMillisecs = startTime - storage.lastModified;
				//If file exists, check if it's still fresh
				if ((maxAgeMillisecs > 0) && (elapsedMillisecs < 0 || elapsedMillisecs > maxAgeMillisecs))
					setStatus(PlaylistStatus.STALE);
				else {
					loaded = storage.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			else if (storage.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
		}
		catch (FileNotFoundException e) {
			// Caught before IOException because it is a subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loaded;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// Precondition: a playlist and a non-empty file name; otherwise the error broadcast goes
		// out with the file name as given, possibly null.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistFile(playlist);
		if (storage == null) return;
		try {
			storage.save(this, fileName);
			// SAVED is set before the broadcast so that receivers querying the status see the
			// final value.
			setStatus(PlaylistStatus.SAVED);
			//Report back that we saved the playlist.
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio305710_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(Audio305710_PlaylistManager.EXTRA_FILENAME, fileName);
			this.sendBroadcast(broadcastIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	private void setStatus(PlaylistStatus value) {
		status = value;
		// commit writes synchronously, so a getStatus call made right after this returns the new
		// value.
		final SharedPreferences appPrefs = getSharedPreferences(APP_PREFS_NAME, MODE_PRIVATE);
		if (appPrefs != null) {
			final SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
			if (appPrefsEditor != null) {
				appPrefsEditor.putString(STATUS_PROPERTY, value.name());
				appPrefsEditor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers must call setStatus before this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio305710_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio305710_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(Audio305710_PlaylistManager.EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(Audio305710_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		this.sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here, and in isSaving as saving, because an expand can end with
	 * a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		final SharedPreferences appPrefs = context.getSharedPreferences(APP_PREFS_NAME, MODE_PRIVATE);
		if (appPrefs != null && appPrefs.contains(STATUS_PROPERTY))
			value = PlaylistStatus.valueOf(appPrefs.getString(STATUS_PROPERTY, PlaylistStatus.UNKNOWN.name()));
		return value;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A load or expand still in progress is cancelled when the service stops, but a running
		// save is left alone so its write is not marked cancelled.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
			storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			//Fetch the filename from the Extras data
			final String fileName = intent.getStringExtra(Audio305710_PlaylistManager.EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);//Defaults to 24 hours
			//Check for empty/bad file name
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			//Load playlist from storage file
			final Playlist loaded = loadPlaylist(fileName, maxAgeMillisecs);
			//Stop here if the loading was cancelled
			if (cancelled || ((storage != null) && storage.isCancelled())
					|| (expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// Not cancelled but nothing read: the file was stale, missing or unreadable.
			if (loaded == null) {
				//Report back that we couldn't load the playlist
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio305710_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status may be STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(Audio305710_PlaylistManager.EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(Audio305710_PlaylistManager.EXTRA_FILENAME, fileName);
				this.sendBroadcast(broadcastIntent);
				return;
			}
			//Report back that we loaded it successfully
			if (loaded != null) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio305710_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The static playlist is replaced before the broadcast so receivers calling
				// getCurrentPlaylist get the new one.
				currentPlaylist = loaded;
				broadcastIntent.putExtra(Audio305710_PlaylistManager.EXTRA_FILENAME, fileName);
				this.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Local copy of the static field so the whole expand works on one playlist even if it
			// is replaced meanwhile.
			Playlist previousPlaylist = currentPlaylist;
			if (previousPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String previousPlaylistId = previousPlaylist.id;
			// Each resource id defaults to 0 when its extra is absent.
			final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int resIdTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(Audio305710_PlaylistManager.EXTRA_FILENAME);
			// A null or empty name turns saving off.
			final boolean saveAfterExpanding = fileName != null && !"".equals(fileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expanded = null;
			// A cancel that arrived before the expander exists stops here without building
			// anything.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, previousPlaylist.id);
				return;
			}
			else if (previousPlaylist != null) {
				//Create the new empty playlist
				final Resources res = getResources();
				if (res != null) {
					// Stored in the field before expanding so that a cancel or onDestroy can reach
					// it while expand runs.
					expander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.baseUrl);
					if (expander != null) {
						//Load the arrays with all stream urls & track names of all streams to be loaded in the playlist
						final String[] streamUrls = res.getStringArray(resIdFiles);
						final String[] trackNames = res.getStringArray(resIdTitles);
						final String[] trackDescriptions = res.getStringArray(resIdDescriptions);
						final String[] trackTypes = res.getStringArray(resIdTypes);
						// The expanded playlist keeps the id, base URL, title, description, folder
						// and track type of the previous one.
						expander.title = previousPlaylist.title;
						expander.description = previousPlaylist.description;
						expander.folder = previousPlaylist.folder;
						expander.trackType = previousPlaylist.trackType;
						//Generate the full playlist with all the tracks
						expanded = expander.expand(streamUrls, trackNames, trackDescriptions, trackTypes).build();
					}
				}
			}
			//Stop here if the expanding was cancelled
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, previousPlaylistId);
			}
			else if (expanded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, previousPlaylistId);
			}
			else {
				setStatus(PlaylistStatus.EXPANDED);
				//Broadcast that we successfully loaded the tracks in the expanded playlist
				if (expanded != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio305710_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					broadcastIntent.putExtra(Audio305710_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
					this.sendBroadcast(broadcastIntent);
				}
				// After a successful save the final status is SAVED rather than EXPANDED.
				if (saveAfterExpanding)
					savePlaylist(expanded, fileName);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist replaces this with ERROR_SAVING when there is no current playlist or no
			// file name.
			setStatus(PlaylistStatus.SAVING);
			//Fetch the filename from the Extras data
			final String fileName = intent.getStringExtra(Audio305710_PlaylistManager.EXTRA_FILENAME);
			//Save the current playlist to the storage file
			savePlaylist(currentPlaylist, fileName);
		}
		else if (ACTION_CANCEL.equals(action)) {
			//Cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach work the worker
	 * thread is already doing. The cancel intent is still passed to super and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			//Potentially cancelling loading and/or expanding in progress
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null)
					storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Asks the service to stop, which leads to onDestroy.
				stopSelf();
		    }
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
