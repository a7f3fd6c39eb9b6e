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
 * It loads/saves playlists from/to a given file and builds/expands playlists
 * from available resources.
 */
public class Audio305668_PlaylistManager extends IntentService {

	private static final String PACKAGE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz";

	/**
	 * This prefix doubles as the SharedPreferences file name (SHARED_PREF_NAME). Changing it
	 * renames every broadcast action and orphans any status already stored under the old name.
	 */
	private static final String SESSION_PREF_NAME = PACKAGE + ".Audio305668.PlaylistManager";

	/**
	 * Action: this service loads a playlist from a file.
	 */
	public static final String ACTION_LOAD = SESSION_PREF_NAME + ".action.LOAD";

	private static final String ACTION_BROADCAST_ERROR = SESSION_PREF_NAME + ".broadcast.ERROR";

	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = SESSION_PREF_NAME
	        + ".broadcast.PLAYLIST_LOADED";

	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = SESSION_PREF_NAME
			+ ".broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = SESSION_PREF_NAME
			+ ".broadcast.PLAYLIST_SAVED";

	/**
	 * Action: this service expands the current playlist given some resources
	 * (names of track files and info) and optionally saves it.
	 */
	public static final String ACTION_EXPAND = SESSION_PREF_NAME + ".action.EXPAND";

	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = SESSION_PREF_NAME
			+ ".broadcast.PLAYLIST_EXPANDED";

	/**
	 * Action: this service cancels the current loading/saving/expanding
	 * operation.
	 */
	public static final String ACTION_CANCEL = SESSION_PREF_NAME + ".action.CANCEL";

	/**
	 * Action: this service saves the current playlist to a file.
	 */
	public static final String ACTION_SAVE = SESSION_PREF_NAME + ".action.SAVE";

	/**
	 * Extra '{@value}': string containing the name of the playlist file to load
	 * or the name of the playlist file for saving the playlist being expanded
	 * (if the save-after-expanding flag is set).
	 */
	public static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";

	/**
	 * Extra '{@value}': string containing the ID of the expanded playlist or of
	 * the playlist whose expansion did not succeed.
	 */
	public static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Status name which can be sent by broadcast as result.
	 */
	public static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";

	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE
			+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = PACKAGE
			+ ".PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final long MAX_AGE_MILLISECS_DEFAULT = DateUtils.DAY_IN_MILLIS;

	private static final String SHARED_PREF_NAME = SESSION_PREF_NAME;

	private static final String STATUS_KEY_NAME = "STATUS";

	/**
	 * The currently loaded/expanded playlist (if any).
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written on the IntentService worker thread and read from onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistFile loader = null;

	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Set on the main thread by onStartCommand and polled by the worker in onHandleIntent.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Returns the currently loaded/expanded playlist, if any.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Audio305668_PlaylistManager() {
		super("Audio305668_PlaylistManager");
	}

	/**
	 * Loads a playlist from an internal file having the given name.
	 * 
	 * @param filename Name of the file from which to load the playlist.
	 * @param maxAgeMillis If greater than 0, the maximum amount of milliseconds
	 *            to consider the loaded playlist "fresh".
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The clock is read before the file, so read time does not count towards the age.
				final long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure, result stays null. A cancel leaves the status as the caller
				// set it; a failure sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long timeAtLastModified = loader.lastModified;
					final long age = timeNow - timeAtLastModified;
					// With maxAgeMillis 86400000 and a file modified 25 h ago, age is 90000000 >
					// 86400000, so it is STALE. A future timestamp (age < 0) is also STALE.
					// maxAgeMillis <= 0 disables the check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// Playlist too old (or time anomaly): don't load.
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to an internal file having the given name.
	 * 
	 * @param playlist The playlist to save.
	 * @param filename Name of the file where to save the playlist.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING plus an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// Skips the error status and broadcast below.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Memorizes the latest status information both in memory and on
	 * persistent storage.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences statusPrefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (statusPrefs != null) {
			final SharedPreferences.Editor prefsEditor = statusPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_KEY_NAME, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Issues an error broadcast with the current status. If one or more
	 * parameters are specified, they will be sent along with the broadcast.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Returns true if the PlaylistManager is currently expanding an object.
	 * 
	 * @param context Context of application.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus elState = readStatus(context);
		return elState == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the PlaylistManager is currently loading OR expanding an
	 * object.
	 * 
	 * @param context Context of application.
	 */
	static boolean isLoading(final ContextWrapper context) {
		// EXPANDING counts as both loading and saving, since an expand may end by saving.
		final PlaylistStatus elState = readStatus(context);
		return elState == PlaylistStatus.LOADING || elState == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the PlaylistManager is currently saving OR expanding an
	 * object.
	 * 
	 * @param context Context of application.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus elState = readStatus(context);
		return elState == PlaylistStatus.SAVING || elState == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the latest status information from persistent storage and returns
	 * it.
	 * 
	 * @param context Context of application.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences trackStatusPrefs = context.getSharedPreferences(SHARED_PREF_NAME,
				MODE_PRIVATE);
		if (trackStatusPrefs != null && trackStatusPrefs.contains(STATUS_KEY_NAME)) {
			// valueOf throws for a stored name that matches no constant. Renaming PlaylistStatus
			// constants breaks reading values persisted before the rename.
			result = PlaylistStatus.valueOf(trackStatusPrefs.getString(STATUS_KEY_NAME,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left to finish. Only loads and expansions are cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			// Stops the loader unless it is saving.
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Caricamento playlist.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						MAX_AGE_MILLISECS_DEFAULT);
				Playlist loaded = null;
				if (filename != null && !"".equals(filename)) {
					loaded = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist was returned.
					if (cancelled || loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loaded != null) {
						if (loaded != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(loaded);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Costruzione e memorizzazione playlist.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				final Playlist newPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// All four ids must be supplied. 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename disables saving even with the flag set.
					final boolean saveAfterExpanding = filename != null && !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// Getting the "resources".
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it from
							// the main thread.
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.baseUrl);
							if (expander != null) {
								final String[] filesArray = resources
										.getStringArray(filesResId);
								final String[] titlesArray = resources
										.getStringArray(titlesResId);
								final String[] descriptionsArray = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypesArray = resources
										.getStringArray(trackTypesResId);

								// Metadata is copied from the current playlist. Only the tracks
								// come from the resource arrays.
								expander.title = playlist.title;
								expander.description = playlist.description;
								expander.folder = playlist.folder;
								expander.trackType = playlist.trackType;

								newPlaylist = expander.expand(filesArray, titlesArray,
										descriptionsArray, trackTypesArray).build();
							} else {
								newPlaylist = null;
							}
						} else {
							newPlaylist = null;
						}
					} else {
						newPlaylist = null;
					}
					// A cancel during expansion wins over a built playlist, which is then
					// discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						// Brodcasting new playlist.
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers calling
							// getCurrentPlaylist get the expanded playlist.
							setCurrentPlaylist(newPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast. The status then moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches a load or expand
	 * still running in onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call queues the intent for onHandleIntent, CANCEL included, where it is a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
