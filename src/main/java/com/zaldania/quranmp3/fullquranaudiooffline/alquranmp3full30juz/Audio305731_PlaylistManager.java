/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, sharing the
 * result through a static currentPlaylist and reporting progress through a status value plus
 * broadcasts. onHandleIntent handles each request in turn: LOAD goes through loadPlaylist, EXPAND
 * builds a new playlist from four string-array resources and can then call savePlaylist, and SAVE
 * writes the current playlist. Each status change goes through setStatus, which also persists it
 * to SharedPreferences so the static isLoading, isSaving and isExpanding checks can read it from
 * any context. CANCEL is acted on in onStartCommand, on the caller's thread, so it can reach a job
 * already running on the worker thread.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305731_PlaylistManager extends IntentService {
	
	/**
	 * Name of the preferences file whose single "STATUS" key mirrors the status field.
	 */
	public static final String PREFS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305731.PlaylistManager";

	public static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305731.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305731.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305731.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305731.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";

	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305731.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305731.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305731.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305731.PlaylistManager.broadcast.ERROR";

	/**
	 * Shared by other classes through getCurrentPlaylist and setCurrentPlaylist; it is replaced
	 * only after a fresh load or a successful expansion, and onDestroy does not clear it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy mark it cancelled from another thread while
	 * onHandleIntent is using it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * In-memory copy of the last status, copied into EXTRA_STATUS of the broadcasts; the persisted
	 * copy is what the static checks read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent and never cleared in this class, so it stays set for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;

	public Audio305731_PlaylistManager() {
		super("Audio305731_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, since an expand request can end with a save.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null when the read is cancelled or fails, when the file is stale, or on I/O errors.
	 * A cancelled read leaves the status unchanged, and onHandleIntent then reports it. A failed
	 * read sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMils) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null) {
			return playlist;
		}

		try {
			// The time is taken before the file is loaded, so the age is measured against the time
			// of the request.
			final long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (playlistFile.isCancelled() || playlistFile.isFailed()) {
				if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			// Worked example: with the default maxAge of 86,400,000 ms, a file modified 90,000,000
			// ms ago is STALE. A negative age, meaning a modification time in the future, is also
			// STALE. A maxAge of zero or less turns the check off.
			final long age = now - playlistFile.lastModified;
			if (maxAgeMils > 0 && (age < 0 || age > maxAgeMils)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			// The contents are read only after the freshness check passes.
			playlist = playlistFile.read(this);
			setStatus(PlaylistStatus.FRESH);
		} catch (final FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	/**
	 * Used by both SAVE and EXPAND. A null playlist or an empty filename fails at once with
	 * ERROR_SAVING and an error broadcast. Otherwise the status runs SAVING then SAVED, and the
	 * SAVED broadcast carries the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}

		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		} catch (final IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Gives UNKNOWN when the key is absent. The stored string always comes from setStatus, so
	 * valueOf gets a constant name.
	 */
	private static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * commit writes synchronously, so the persisted status is already in place when the broadcast
	 * that follows reaches receivers that call getStatus.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString("STATUS", newStatus.name());
				prefsEd.commit();
			}
		}
	}

	/**
	 * The status is taken from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load is marked
		// cancelled and the expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// LOADING is set before the filename is checked, so isLoading is already true while
			// the request is checked.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 1000 × 3600 × 24 = 86,400,000 ms.
			final long maxAgeMils = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l*3600*24); // one day

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist newPlaylist = loadPlaylist(filename, maxAgeMils);
			// A cancel takes precedence over the load result, so a playlist that was read in full
			// is discarded and reported as CANCELLED_LOADING.
			if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
				// loading or expanding was cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// A null playlist covers STALE, NOT_FOUND and ERROR_LOADING, and receivers tell them
			// apart by EXTRA_STATUS. On success, currentPlaylist is set before the broadcast, so
			// receivers already see the new playlist.
			if (newPlaylist != null) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = newPlaylist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			} else {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist ep = getCurrentPlaylist();
			if (ep == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is kept outside the loop so the cancel and error broadcasts after it can name
			// the source playlist.
			final String playlistId = ep.id;

			// All four array ids must be supplied, because 0 is not a valid resource id and
			// getStringArray throws Resources.NotFoundException for an unknown id.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			final String newFilename = intent.getStringExtra(EXTRA_FILENAME);

			// Saving needs the flag and a filename other than null or "".
			final boolean saving = newFilename != null && !"".equals(newFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist result = null;

			// The single-pass loop lets each break skip to the checks below with result still
			// null, which ends in ERROR_EXPANDING.
			do {
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, ep.id);
					return;
				}

				if (ep == null) {
					break;
				}

				final Resources res = getResources();
				if (res == null) {
					break;
				}

				playlistExpander = new Playlist.PlaylistExpander(ep.id, ep.baseUrl);
				if (playlistExpander == null) {
					break;
				}

				final String[] files = res.getStringArray(filesResId);
				final String[] titles = res.getStringArray(titlesResId);
				final String[] descrs = res.getStringArray(descriptionsResId);
				final String[] trkTyps = res.getStringArray(trackTypesResId);

				// The expander takes the title, description, folder and track type from the source
				// playlist, then adds tracks from the arrays.
				playlistExpander.title = ep.title;
				playlistExpander.description = ep.description;
				playlistExpander.folder = ep.folder;
				playlistExpander.trackType = ep.trackType;

				result = playlistExpander.expand(files, titles, descrs, trkTyps).build();
			} while (false);

			// This catches a cancel made through onStartCommand or onDestroy while expand was
			// running.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (result != null) {
				// The EXPANDED broadcast is sent before any save, and the save then moves the
				// status to SAVING and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);

				if (result != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = result;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					sendBroadcast(broadcastIntent);
				}

				if (saving) {
					savePlaylist(result, newFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again. If no current playlist exists, the request ends with
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(getCurrentPlaylist(), filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// nothing
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs before the intent is queued, so a job in progress is flagged at once; the queued
		// CANCEL intent itself does nothing in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
