/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports results through broadcasts in the default category. Progress is kept in the volatile
 * status field and also in a private shared-preferences file under the key "STATUS", so the static
 * isLoading, isExpanding and isSaving queries can read it from any context. A loaded or expanded
 * playlist is held in the static currentPlaylist, which EXPAND and SAVE then work on, so a
 * successful LOAD or a setCurrentPlaylist call must come first. CANCEL requests are handled in
 * onStartCommand, which marks the active loader and expander as cancelled and stops the service.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * You can handle loading, expanding and saving of playlists using the
 * PlaylistManager service.
 */
public class Audio305452_PlaylistManager  extends IntentService {
	/**
	 * Prefix for actions, broadcasts and the preferences file name, while extras use
	 * EXTRA_PACKAGE_NAME; the two prefixes differ, so senders and receivers must use these
	 * constants rather than building the strings themselves.
	 */
	public static final String OUR_PACKAGE_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305452";
	/** Prefix of the names of the extras */
	private static final String EXTRA_PACKAGE_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz";
	
	/** Action to load a playlist */
	public static final String ACTION_LOAD = OUR_PACKAGE_NAME
			+ ".PlaylistManager.action.LOAD";
	/** Action to expand a playlist */
	public static final String ACTION_EXPAND = OUR_PACKAGE_NAME
			+ ".PlaylistManager.action.EXPAND";
	/** Action to save a playlist */
	public static final String ACTION_SAVE = OUR_PACKAGE_NAME
			+ ".PlaylistManager.action.SAVE";
	/** Action to cancel loading, expanding or saving */
	public static final String ACTION_CANCEL = OUR_PACKAGE_NAME
			+ ".PlaylistManager.action.CANCEL";

	// Parameters for LOAD action:

	/**
	 * Maximum age of cached playlist in milliseconds; loaded playlist will be
	 * ignored if it is older
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_NAME
			+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Parameters for EXPAND action:

	/** Resource ID of string array of audio files */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_NAME
			+ ".PlaylistManager.extra.FILES_RES_ID";
	/** Resource ID of string array of titles */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_NAME
			+ ".PlaylistManager.extra.TITLES_RES_ID";
	/** Resource ID of string array of descriptions */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_NAME
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Resource ID of string array of track types */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_NAME
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Flag for {@link #ACTION_EXPAND}: if set, save expanded playlist with file
	 * name EXTRA_FILENAME.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_NAME
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	
	// Parameter for LOAD, EXPAND and SAVE actions:
	
	/** Filename of playlist to use */
	public static final String EXTRA_FILENAME = EXTRA_PACKAGE_NAME
			+ ".PlaylistManager.extra.FILENAME";

	
	// Extra of the EXPANDED and ERROR broadcasts:

	/** Unique playlist ID */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_NAME
			+ ".PlaylistManager.extra.PLAYLIST_ID";

	

	// Broadcasts
	
	public static final String BROADCAST_PLAYLIST_LOADED = OUR_PACKAGE_NAME
			+ ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	// (filename extra is present)

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = OUR_PACKAGE_NAME
			+ ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// (status and filename extras are present)

	public static final String BROADCAST_PLAYLIST_EXPANDED = OUR_PACKAGE_NAME
			+ ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// (playlist ID extra is present)

	public static final String BROADCAST_PLAYLIST_SAVED = OUR_PACKAGE_NAME
			+ ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	// (filename extra is present)

	public static final String BROADCAST_ERROR = OUR_PACKAGE_NAME
			+ ".PlaylistManager.broadcast.ERROR";
	// (status and filename/playlist ID extras depending what action was)

	// Extras of broadcasts

	public static final String EXTRA_STATUS = EXTRA_PACKAGE_NAME
			+ ".PlaylistManager.extra.STATUS";

	

	

	/**
	 * Written by loadPlaylist and savePlaylist on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread; volatile so the cancel path sees the instance currently in
	 * use.
	 */
	private volatile Playlist.PlaylistFile playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Read by broadcastError and the NOT_LOADED broadcast, so setStatus must run before those
	 * broadcasts are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true here, by a CANCEL in onStartCommand; onHandleIntent checks it to
	 * report CANCELLED_LOADING or CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives any single service instance while the process lives and is shared
	 * with package code through the accessors below.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio305452_PlaylistManager() {
		super("Audio305452_PlaylistManager");
	}

	// ---------------------- Internal utility methods -------------------

	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first for this instance's broadcasts; commit writes the preference
		// synchronously, so a receiver that calls getStatus after a following broadcast reads the
		// new value.
		status = newStatus;
		final SharedPreferences statusPrefs = getSharedPreferences(
				OUR_PACKAGE_NAME + ".PlaylistManager", Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			final SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
			if (statusPrefsEditor != null) {
				statusPrefsEditor.putString("STATUS", newStatus.name());
				statusPrefsEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status name plus whichever of filename and playlistId is non-null;
	 * callers pass null for the one that does not apply to their action.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}
	
	// ---------------------- Public interface methods -------------------

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		// EXPANDING also counts as loading, because an expand replaces the current playlist.
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		// EXPANDING also counts as saving, because an expand may end with a save when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the playlist status stored in the shared preferences of the
	 * specified context
	 * 
	 * @param context
	 *            activity or other context
	 * @return current PlaylistStatus
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		// Stays UNKNOWN when nothing has been stored yet; a stored string that matches no enum
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences statusPrefs = context.getSharedPreferences(
				OUR_PACKAGE_NAME + ".PlaylistManager", Context.MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns a playlist only when the stored file loaded and is fresh, and sets STALE, NOT_FOUND
	 * or ERROR_LOADING otherwise; a cancelled load returns null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		boolean fresh = false;
		this.playlistStorage = new Playlist.PlaylistFile();
		if (playlistStorage != null) {
			try {
				// Taken before the load starts, so the time spent loading is not counted in the
				// file's age.
				final long now = System.currentTimeMillis();
				this.playlistStorage.load(this, filename);
				if (!this.playlistStorage.isCancelled() && !this.playlistStorage.isFailed()) {
					final long age = now - playlistStorage.lastModified;
					// A maxAgeMillisecs of zero or less disables the check. With the default
					// 86,400,000 (one day) and a file written two hours ago, age is 7,200,000 and
					// the file is fresh; a negative age, meaning a modification time in the
					// future, counts as stale.
					if(maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						fresh = true;
					} else {
						setStatus(PlaylistStatus.STALE);						
					}
				} else if (this.playlistStorage.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if(fresh) {
					// Only a fresh file is read into a Playlist; an IOException from read falls to
					// the catch and sets ERROR_LOADING instead of FRESH.
					newPlaylist = this.playlistStorage.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the write and falls through to the
	 * ERROR_SAVING broadcast. On success it sets SAVED, sends BROADCAST_PLAYLIST_SAVED and returns
	 * early, so the closing error lines run only on bad input or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistStorage = new Playlist.PlaylistFile(playlist);
			if (playlistStorage == null) {
				return;
			}
			try {
				this.playlistStorage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Called by android on service creation
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/** Called by android on service shutdown */
	@Override
	public void onDestroy() {
		// While SAVING, the storage is not cancelled, so a save in progress is left to finish; a
		// running or pending load and a running or pending expansion are cancelled.
		if (status != PlaylistStatus.SAVING && playlistStorage != null
				&& (playlistStorage.isRunning() || playlistStorage.isPending())) {
			this.playlistStorage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning()
				|| playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its single worker thread, one queued intent at a time in
		// arrival order.
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
	
				setStatus(PlaylistStatus.LOADING);
				// Get the input parameters:
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms when the extra is
				// absent.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); /* 1 day */
	
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The cancel check comes before the null check, so a cancelled load is
					// reported as CANCELLED_LOADING through BROADCAST_ERROR rather than as
					// NOT_LOADED.
					if(cancelled || (playlistStorage != null && playlistStorage.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist == null) {
						// The status extra is whatever loadPlaylist set, such as STALE or
						// NOT_FOUND, so receivers can tell why nothing was loaded.
						final Intent notFoundIntent = new Intent();
						notFoundIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notFoundIntent.putExtra(EXTRA_STATUS, status.name());
						notFoundIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notFoundIntent);
					} else if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast is sent so that receivers calling
						// getCurrentPlaylist see the new playlist.
						setCurrentPlaylist(playlist);
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(loadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the playlist left by an earlier LOAD or setCurrentPlaylist;
				// without one it reports ERROR_EXPANDING with neither filename nor ID.
				Playlist originalPlaylist = getCurrentPlaylist();
				Playlist newPlaylist = null;

				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = originalPlaylist.id;
					// Get the input parameters:
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Saving needs both the flag and a non-empty filename; otherwise the expanded
					// playlist only becomes the current one.
					if (filename != null && !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}

	
					// Read once, so a cancel that arrived before expansion is reported here only,
					// and the branches below skip their own reports.
					final boolean cancelledBeforeExpanding = cancelled;
					if(cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					} else if (originalPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The new expander keeps the original ID and base URL, and the title,
							// description, folder and track type are copied across before expand
							// runs, so the result keeps the original's header fields.
							this.playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.baseUrl);
							if(playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
	
								
								this.playlistExpander.title = originalPlaylist.title;
								this.playlistExpander.description = originalPlaylist.description;
								this.playlistExpander.folder = originalPlaylist.folder;
								this.playlistExpander.trackType = originalPlaylist.trackType;
								
								newPlaylist = playlistExpander.expand(files, titles,
										descriptions, trackTypes)
										.build();
	
							}
						}
					}
					// A cancel during expansion takes precedence over any playlist that was built.
					if (!cancelledBeforeExpanding && playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
	
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// which carries its ID.
							setCurrentPlaylist(newPlaylist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							sendBroadcast(expandedIntent);
						}
	
						// The save runs after the EXPANDED broadcast, so the status moves
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING, and receivers get a
						// second broadcast for the save.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else if (!cancelledBeforeExpanding) {
						// Reached when nothing was built without a cancel, for example when
						// getResources returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist reports ERROR_SAVING together with this
				// filename.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do in here, but see onStartCommand
			}
		}
	}
	
	/**
	 * Called by android for every startService() call; a cancel request
	 * cancels the running work and stops the service before the intent is
	 * queued
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for each startService call, before the intent is queued, so a
		// CANCEL can act while the worker thread is still busy.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistStorage != null) {
					// Setting the loader state directly is what makes loadPlaylist's isCancelled
					// check see the cancel.
					this.playlistStorage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still handed to super and queued, and onHandleIntent
		// treats CANCEL as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	

}
