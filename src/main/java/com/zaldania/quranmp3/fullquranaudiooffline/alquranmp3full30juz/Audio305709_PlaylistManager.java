/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, picked by the intent
 * action, and reports each outcome as a broadcast. The loaded or expanded playlist lives in a
 * static field shared with other classes in the package, and ACTION_SAVE writes whatever that
 * field holds, so a load or expand must come first. Every status change goes through setStatus,
 * which stores it in a volatile field and in shared preferences, where the static helpers read it
 * back from any context. Cancel requests arrive through onStartCommand on the main thread and set
 * flags that the worker checks after loading or expanding.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305709_PlaylistManager extends IntentService {

	/**
	 * Shared-preferences file that holds only the last status, under PREF_LAST_STATUS, so the
	 * status outlives the service instance.
	 */
	private static final String PREFS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305709.PlaylistManager";
	private static final String PREF_LAST_STATUS = "STATUS";

	public static final String ACTION_LOAD =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305709.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305709.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305709.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305709.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305709.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305709.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305709.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305709.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default staleness limit: 24 * 60 * 60 * 1000 = 86,400,000 ms. A caller passing 0 or a
	 * negative value turns the age check in loadPlaylist off.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Static, so the playlist stays after the service stops and can be reached through
	 * getCurrentPlaylist and setCurrentPlaylist; ACTION_EXPAND and ACTION_SAVE work on it.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields rather than locals so that a cancel on the main thread can reach the store or
	 * expander while it is working.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelRequested = false;

	public Audio305709_PlaylistManager() {
		super("Audio305709_PlaylistManager");
	}

	/**
	 * Handles one queued intent at a time on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of three cancel signals wins over a result: the service flag, or the
					// cancelled state of the store or the expander.
					if (cancelRequested || (playlistStore != null && playlistStore.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent loadIntent = new Intent();
							loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast, so receivers that
							// call getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							loadIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadIntent);
						}
					}
					else {
						// Reached for STALE, NOT_FOUND or ERROR_LOADING. EXTRA_STATUS tells
						// receivers which one.
						final Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadIntent.putExtra(EXTRA_STATUS, status.name());
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(loadIntent);
					}
				}
				else {
					// A missing or empty filename reports ERROR_LOADING without trying to load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a loaded playlist; with none, the error broadcast carries
				// neither filename nor id.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String id = playlist.id;
					Playlist expanded = null;
					// Callers must pass all four array resource ids; the 0 default is not a valid
					// resource id for getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs both the flag and a non-null, non-empty filename.
					final boolean saveAfterExpanding = filename != null && !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before reading the resources, so a cancel that arrived earlier skips
					// the expansion entirely.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field before expand runs so onStartCommand can cancel
							// it mid-expansion.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.baseUrl);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Playlist-level metadata is copied onto the expander so the
								// rebuilt playlist keeps it.
								expander.title = playlist.title;
								expander.description = playlist.description;
								expander.folder = playlist.folder;
								expander.trackType = playlist.trackType;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander may have been cancelled while expand ran, so cancellation is
					// checked before the result is used.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							final Intent expandIntent = new Intent();
							expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							expandIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(expandIntent);
						}
						// The save comes after the EXPANDED broadcast and sends its own SAVED or
						// error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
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
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or an empty filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the status becomes FRESH. Otherwise it returns null with status
	 * STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING in place when the store was cancelled;
	 * the caller picks its broadcast from that.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Assigned to the field before loading so a cancel can mark it CANCELLED while load runs.
		playlistStore = new Playlist.PlaylistFile();

		if (playlistStore != null) {
			try {
				// Taken before the load, so the time spent loading does not add to the file's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					final long age = now - playlistStore.lastModified;
					// Example: with maxAge 86,400,000 and a file modified 25 h ago, age =
					// 90,000,000 > maxAge, so the status is STALE and nothing is read. A negative
					// age (lastModified ahead of now) is stale too.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Only a successful save returns early. A null playlist, an empty filename or an IOException
	 * all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field; onDestroy leaves it alone while the status is SAVING, so a save
			// is not cut short.
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent saveIntent = new Intent();
				saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(saveIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Writes with commit, which is synchronous, so readStatus in another component sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_LAST_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the status first. Filename and id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus lastStatus = readStatus(context);
		// Counts EXPANDING as loading as well.
		return lastStatus == PlaylistStatus.LOADING
				|| lastStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus lastStatus = readStatus(context);
		// Also true during EXPANDING.
		return lastStatus == PlaylistStatus.SAVING
				|| lastStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been recorded. valueOf throws IllegalArgumentException
	 * for a stored name that is not a PlaylistStatus constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_LAST_STATUS)) {
				final String statusName = prefs.getString(PREF_LAST_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A load or expansion still pending or running is cancelled, but the store is skipped
		// while the status is SAVING.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
}
