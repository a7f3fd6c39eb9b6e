/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a broadcast in CATEGORY_DEFAULT. ACTION_CANCEL is acted on in
 * onStartCommand on the main thread, so it can reach the work already running through the volatile
 * loader, expander and cancelled fields. Each step records a PlaylistStatus both in the status
 * field and in SharedPreferences, so the static isLoading, isExpanding and isSaving helpers can
 * read it from any ContextWrapper. A loaded or expanded playlist goes into the static
 * currentPlaylist, which EXPAND and SAVE read, so one of them or setCurrentPlaylist must run
 * first.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and sends the results
 * as broadcasts.
 * 
 */
public class Audio305513_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file where setStatus stores the latest status under the key STATUS
	 * and getStatus reads it back.
	 */
	public static final String PREFS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305513.PlaylistManager";
	public static final String STATUS = "STATUS";
	
	public static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305513.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305513.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305513.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305513.PlaylistManager.action.CANCEL";
		
	public static final String ACTION_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305513.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305513.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305513.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String ACTION_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305513.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	
	/**
	 * Static, so it outlives a single service instance and is seen by every caller in the package;
	 * LOAD and EXPAND write it and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * sets and uses these on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the value last written by setStatus; onDestroy reads it so that it does not cancel a
	 * loader that is saving.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	public Audio305513_PlaylistManager() {
		super("Audio305513_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here because onHandleIntent calls are queued behind the running one, so a
            // cancel handled there would only be seen after the work it should stop had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which again cancels any pending or
				// running loader and expander.
				stopSelf();
            }
        }

		// The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// does nothing more.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Cancel a running loader unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
			
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// Force the expander to cancel if it's running
			expander.cancel();
		}
		super.onDestroy();
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
			if (ACTION_LOAD.equals(action)) {
				// Stored before any work so isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 * 3600 * 1000 = 86,400,000 ms (one day) is computed in int,
				// which it fits, and then widened to long.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The expander may be one left by an earlier EXPAND, so its cancelled state
					// also turns this load into CANCELLED_LOADING.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
						
					} else {
						// Notify that the playlist is loaded or not loaded
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast is sent so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
				            }
						} else {
							final Intent broadcast = new Intent();
				            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				            // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
				            // receivers can tell why nothing was loaded.
				            broadcast.putExtra(EXTRA_STATUS, status.name());
				            broadcast.putExtra(EXTRA_FILENAME, filename);
				            sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String filename = null;
				boolean saveAfterExpanding = false;
				Playlist playlist = null;
				// The source is whatever the last LOAD, EXPAND or setCurrentPlaylist left; when it
				// is null, the expand ends in ERROR_EXPANDING with no playlist id.
				Playlist fromPlaylist = currentPlaylist;
				
				if (fromPlaylist != null) {
					String playlistId = fromPlaylist.id;

					// Callers must pass all four ids; with the default 0, getStringArray throws
					// Resources.NotFoundException, which nothing here catches.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename turns the save off.
					saveAfterExpanding =  (filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived before the expand began sends CANCELLED_EXPANDING with
					// the source id and skips the work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromPlaylist.id);
						
					} else if (fromPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expand runs so a CANCEL arriving
							// meanwhile can call expander.cancel() on it.
							expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.baseUrl);
						    if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
				
							    	// The playlist details for the expanded playlist are copied from the
							    	// source playlist
							    	expander.title = fromPlaylist.title;
									expander.description = fromPlaylist.description;
									expander.folder = fromPlaylist.folder;
									expander.trackType = fromPlaylist.trackType;
							    	
							    	playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						    }
						}
					}

				    // Checked first, so a cancelled expand reports CANCELLED_EXPANDING even when
				    // expand still returned a playlist.
				    if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

				    } else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// Set currentPlaylist as soon as the expand is complete
							final Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(expandedBroadcast);
						}
						
						// Runs after the EXPANDED broadcast; savePlaylist then moves the status to
						// SAVING and on to SAVED or ERROR_SAVING and sends its own broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
				    } else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared current playlist, not one from the intent; if it is null,
				// savePlaylist ends in ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Done in onStartCommand()
			}
        }
	}

	/**
	 * Loads the Playlist or returns null if it is not saved or is stale.
	 * 
	 * @param maxAgeMillis
	 * 				   maximum age in milliseconds of the saved playlist; zero or less
	 * 				   means no limit
	 * @return the Playlist or null if it is not saved or if it is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can mark it CANCELLED while load runs.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before load, so time spent loading does not add to the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null. A failed one sets ERROR_LOADING; a
				// cancelled one leaves the status, which stays LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.lastModified;
					// Example: maxAgeMillis 86,400,000 and a file changed two hours ago gives age
					// 7,200,000, which is read as FRESH; a negative age, from a file time in the
					// future, counts as STALE unless maxAgeMillis is zero or less.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						// Read only when fresh; a stale file is not read, and the method returns
						// null with status STALE.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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

	/**
	 * Saves the Playlist to the given file and records the current status.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field with one that wraps the playlist; with status SAVING,
			// onDestroy leaves it running.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
	            broadcast.setAction(ACTION_PLAYLIST_SAVED);
	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcast.putExtra(EXTRA_FILENAME, filename);
	            sendBroadcast(broadcast);
	            return; // Finished!
				
			} catch (IOException e) {
				e.printStackTrace();
				// Return error below
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException while saving.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Store the current status
		SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				// commit writes on the calling thread before returning, so the stored status is
				// current by the time the following broadcast is sent.
				editor.commit();
			}
		}		
	}
	
	/** Broadcast an error for the filename or playlist */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = (getStatus(context) == PlaylistStatus.EXPANDING);
		
		return isExpanding;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		// EXPANDING also counts as loading.
		boolean isLoading = (currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING);
		
		return isLoading;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		// True for SAVING and also for EXPANDING.
		boolean isSaving = (currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING);
		
		return isSaving;
	}
	
	/**
	 * Reads the stored value, so it reflects what setStatus last wrote from any instance; valueOf
	 * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		// Default to UNKNOWN
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Read the stored status
		SharedPreferences preferences = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}		

		return status;
	}

}
