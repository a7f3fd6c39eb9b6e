package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for performing a variety of tasks related to 
 * handling a user's playlist.
 */
public class Audio305631_PlaylistManager extends IntentService {
	
	/**
	 * Prefix for actions, broadcasts and the preferences file name. Changing it orphans any status
	 * already persisted under the old name and breaks receivers that match the old action strings.
	 */
	private static final String 
		S = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305631.PlaylistManager";

	// Prefix of the intent extras.
	private static final String 
		EXTRA_PREFIX = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager";

	// IntentService actions
	private static final String 
		ACTION_LOAD = S + ".action.LOAD",
		ACTION_SAVE = S + ".action.SAVE",
		ACTION_EXPAND = S + ".action.EXPAND",
		ACTION_CANCEL = S + ".action.CANCEL";

	// Parameters
	private static final String 
		EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID",
		EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS"; 

	// Broadcasts
	private static final String 
		BROADCAST_PLAYLIST_LOADED = 
				S + ".broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = 
				S + ".broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_SAVED = 
				S + ".broadcast.PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_EXPANDED = 
				S + ".broadcast.PLAYLIST_EXPANDED",
		BROADCAST_ERROR = 
				S + ".broadcast.ERROR"; 
	
	// The audio playlist.
	private static Playlist currentPlaylist;
	
	/**
	 * Status lives in a preferences file so the static getters can read it from any Context,
	 * without a running service instance.
	 */
	private static final String PREFS_NAME = S;
	
	// Loads or saves a playlist to or from a file.
	private volatile Playlist.PlaylistFile loader;
	
	// Expands a playlist with the tracks from resource arrays.
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Written by onStartCommand on the main thread while onHandleIntent runs on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	
	// Current status of this process, also persisted via shared prefs.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// *************************************************************************
	//                           PUBLIC CONSTRUCTOR
	// *************************************************************************

	/**
	 * Constructor required by Android.
	 */
	public Audio305631_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio305631_PlaylistManager");
	}
	
	// *************************************************************************
	//                               PUBLIC API
	// *************************************************************************

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// *************************************************************************
	//                          PRIVATE/PROTECTED 
	// *************************************************************************
	
	/**
	 * Loads the playlist from the specified file, but only if it's not too old.
	 * 
	 * @param filename the file to load from.
	 * @param maxAgeMillisecs the max age of the playlist file to be loaded. 
	 * @return the newly loaded playlist, or null if not loaded or exceeded max age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Ends as STALE, FRESH, NOT_FOUND or ERROR_LOADING. If the loader is cancelled without
		// throwing, the caller's status is left as it was.
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Check whether the file we are trying to load is too old 
				// and should not be loaded.
				long rightNow = System.currentTimeMillis();
				// rightNow is taken before the load, so time spent reading does not count toward
				// the file's age.
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long fileAge = rightNow - loader.lastModified;
					// A max age of zero or less skips the check. A negative age (file dated after
					// rightNow) counts as stale. Example: max 86400000, file 90000000 ms old, so
					// STALE and null is returned.
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// File age criteria satisfied or skipped, load the file.
						newPlaylist = loader.read(this);						
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e1) {
				// This catch must stay before the IOException one, since FileNotFoundException is
				// its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		return newPlaylist;
	}
	
	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the playlist to the specified file.
	 * 
	 * Once the file is saved, a broadcast message is sent if successful,
	 * otherwise an error is broadcast.
	 * 
	 * @param playlist the playlist to save.
	 * @param filename the file to save to. If no filename is specified, 
	 * an error is broadcast. 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once. The error broadcast includes
		// the filename only when it is non-null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return; // error
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			// SAVED is persisted before the broadcast, so receivers that query isSaving already
			// see the finished state.
			setStatus(PlaylistStatus.SAVED); 
			// After we've saved, broadcast success and include filename that we saved to.
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename); 
			sendBroadcast(intent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	/**
	 * Updates (and persists) the current status of the load or save operation.
	 * 
	 * @param newStatus the new playlist operation status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// broadcastError reads this field, so callers set the status before broadcasting. commit()
		// writes synchronously, so a reader right after sees the new value.
		status = newStatus;
		SharedPreferences prefs = 
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}		
	}
	
	/**
	 * Broadcasts an error to notify any registered activities
	 * of the problem.
	 * 
	 * @param filename may be null if not broadcasting related 
	 * to loading or saving file.
	 * @param playlistId may be null if not broadcasting related
	 * to expanding a playlist.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID,  playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Indicates whether the manager is expanding a playlist.
	 * 
	 * @param context the application context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These read the persisted value, not the field, so they answer from any Context.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Indicates whether the manager is loading a playlist,
	 * including if it is expanding a playlist.
	 * 
	 * @param context the application context.
	 */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING counts as loading here and as saving in isSaving.
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Indicates whether the manager is saving a playlist, including
	 * if it is expanding a playlist.
	 * 
	 * @param context the application context.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Gets the last known playlist status, which is persisted in shared preferences.
	 * 
	 * @param context the application context.
	 * 
	 * @return the previous playlist status, or UNKNOWN if 
	 * it hasn't yet been set.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusValue = prefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus constant name.
				status = PlaylistStatus.valueOf(statusValue);
			}
		}
		return status;
	}
	
	// *************************************************************************
	//                               PUBLIC 
	// *************************************************************************

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running; only loads are marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && 
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Default android lifecycle method.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// Intents arrive here one at a time on the worker thread. A CANCEL queued here would only
		// run after the work it should stop.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = 
						intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				final long maxAgeMilliSeconds = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								DateUtils.DAY_IN_MILLIS);
				if (fileName != null && !"".equals(fileName)) {
					
					// Try to load the playlist
					Playlist loadedPlaylist = 
							loadPlaylist(fileName, maxAgeMilliSeconds);
					
					// If we're asked to cancel, do final cleanup and broadcast
					// result.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						// An explicit cancel, a cancelled loader or a cancelled expander all end here
						// as CANCELLED_LOADING, replacing the status loadPlaylist left.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (loadedPlaylist != null) {

						// Successfully loaded playlist
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist get the new one.
							setCurrentPlaylist(loadedPlaylist); 
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName); 
							sendBroadcast(broadcastIntent);
						}							
					} else { 
						
						// The playlist was not loaded; report the status.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing was loaded, e.g. STALE or NOT_FOUND as set
						// by loadPlaylist.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				
				// Get the playlist we are working with.
				final Playlist playlist = Audio305631_PlaylistManager.getCurrentPlaylist();
				String loadedPlaylistId = null;
				
				// Only proceed if we have a current playlist
				if (playlist != null) {
					// Captured so cancel and error broadcasts can still name the playlist.
					loadedPlaylistId = playlist.id;
					// Callers must supply all four array ids. The 0 default is not a valid
					// resource id, and getStringArray throws Resources.NotFoundException for it.
					final int filesRes = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesRes = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsRes = 
							intent.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesRes = 
							intent.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean savePlaylist = 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A null or empty name disables saving.
					if (fileName == null || "".equals(fileName)) {
						savePlaylist = false;
					}
					
					// Cancelled before we started expanding the playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Context context = Audio305631_PlaylistManager.this;						
						if (playlist != null) {
							Resources res = context.getResources();
							if (res != null) {								
								// Create a new playlist object and start expanding
								// it with the tracks from the resource arrays.
								expander = new Playlist.PlaylistExpander(
										playlist.id, playlist.title);
								if (expander != null) {
									String[] filenames = res.getStringArray(filesRes);
									String[] titles = res.getStringArray(titlesRes);
									String[] descriptions = res.getStringArray(descriptionsRes);
									String[] trackTypes = res.getStringArray(trackTypesRes);
									// Metadata is carried over so the expanded playlist keeps the
									// original's description, category, author and language.
									expander.description = playlist.description;
									expander.title = playlist.title;
									expander.folder = playlist.folder;
									expander.trackType = playlist.trackType;
									// Start loading the playlist.
									Playlist newPlaylist = expander.expand(filenames, 
											titles, 
											descriptions, 
											trackTypes).build();
									// expand() runs synchronously on this worker thread, and
									// onStartCommand may cancel it from the main thread meanwhile.
									expandedPlaylist = newPlaylist;
								}
							}
						}
					}
					
					// If cancelled while expanding the file, 
					// broadcast results.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED); 
						// Having expanded the playlist, broadcast it if successful.
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id); 
							sendBroadcast(broadcastIntent);
						}
						// Saving follows the broadcast. savePlaylist moves the persisted status on
						// to SAVING, then SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// May be null if nothing was loaded or expanded; savePlaylist then reports
				// ERROR_SAVING.
				Playlist playlist = Audio305631_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);				
			} else if (ACTION_CANCEL.equals(action)) {
				
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread while the worker may be mid-operation. The flags let the
				// load or expansion stop early.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The super call still queues the CANCEL intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
