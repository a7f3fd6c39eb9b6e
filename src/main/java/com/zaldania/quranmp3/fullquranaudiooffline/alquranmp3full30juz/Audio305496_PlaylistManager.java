package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs queued intents one at a time on a single worker thread. CANCEL is intercepted
 * in onStartCommand on the main thread so it reaches work that is already running. Status is
 * mirrored into SharedPreferences so the static is* queries can read it without a reference to
 * this service.
 */
public class Audio305496_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives each service instance in this process and is shared with
	 * callers through getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are written on the main thread (onStartCommand, onDestroy) and read on the
	 * worker thread, hence volatile.
	 */
	private volatile Playlist.PlaylistFile playlistStorage;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio305496_PlaylistManager() {
		// The name labels the worker thread.
		super("Audio305496_PlaylistManager");
	}
	
	/**
	 * Return the playlist most recently loaded or expanded by the
	 * PlaylistManager. Returns null if no playlist has been loaded or expanded.
	 * @return the most recently loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Load a cached playlist from the given file. If the cached copy is older
	 * than the given maximum age, it is not loaded and the status is set to
	 * STALE.
	 * 
	 * @param filename the filename to use when loading the file
	 * @param maxAge the maximum time in milliseconds we'll accept for a cached
	 * 		playlist. If it is 0 or less, a cached playlist of any age is
	 * 		accepted.
	 * @return the loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStorage = new Playlist.PlaylistFile();
		if (playlistStorage != null) {
			try {
				// Age is measured from before the file is opened, so time spent opening does not
				// make the cache look older.
				long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				// On cancel the status is left as the caller set it (LOADING from onHandleIntent),
				// on failure it is ERROR_LOADING, and null is returned.
				if (playlistStorage.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistStorage.isCancelled() || playlistStorage.isFailed()) return playlist;
				long age = now - playlistStorage.lastModified;
				// A timestamp in the future (negative age) also counts as stale. For example, with
				// maxAge 86400000, a file written 25 hours ago gives age 90000000, so the status
				// is STALE and null is returned.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // the playlist is stale
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistStorage.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
                // A missing file returns null with NOT_FOUND and sends no broadcast here. The
                // caller then sends PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Set the playlist that is returned by getCurrentPlaylist().
	 * @param playlist the most recently loaded playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the given playlist to the given file.
	 * @param playlist the playlist to save
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, fails before anything is written. The
		// ERROR broadcast then carries ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistFile(playlist);
            if (playlistStorage != null) {
				try {
					playlistStorage.save(this, filename);
					// PLAYLIST_SAVED is sent only after write() returns without throwing.
					setStatus(PlaylistStatus.SAVED);
	                Intent broadcast = new Intent();
	                broadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305496.PlaylistManager.broadcast.PLAYLIST_SAVED");
	                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
	                sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
            }
		}
	}
	
	private void setStatus(PlaylistStatus s) {
		// The field is set first, then the prefs. commit() writes synchronously, so getStatus()
		// from another component sees the new value once this returns.
		status = s;
		SharedPreferences prefs = getSharedPreferences(
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305496.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
		        editor.commit();
			}
		}
	}
	
	/**
	 * Notify the caller that an error has occurred.
	 * @param filename the filename the caller chose for this operation, or null
	 * @param id the unique identifier of the playlist, or null
	 */
    private void sendErrorBroadcast(String filename, String id) {
		// The STATUS extra is read from the status field, so setStatus must be called before this.
		Intent broadcast = new Intent();
		broadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305496.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
		if (id != null) broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", id);
        sendBroadcast(broadcast);
    }

	/**
	 * Return true if a playlist is being expanded in the background right now.
	 * @param context context to use to determine status
	 * @return true if a playlist is being expanded, or false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return true if a playlist is being loaded or expanded right now.
	 * @param context context to use to determine status
	 * @return true if a playlist is being loaded or expanded, or false otherwise
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading as well.
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Return true if a playlist is being saved or expanded right now.
	 * @param context context to use to determine status
	 * @return true if a playlist is being saved or expanded, or false otherwise
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving too, since an expand can end in a save.
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Return the current status of the playlist manager.
	 * @param context context to use to get the shared preferences
	 * @return the current status, in PlaylistStatus form
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305496.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException for a stored name that is no longer an
				// enum constant. Renaming a PlaylistStatus constant therefore breaks reads of
				// existing prefs.
				status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	// Lifecycle methods
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish. Only a pending or running load is marked
    	// CANCELLED.
    	if (status != PlaylistStatus.SAVING && playlistStorage != null &&
    			(playlistStorage.isPending() || playlistStorage.isRunning())) {
    		playlistStorage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    	}
    	// Only abort expansion if it hasn't finished
    	if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
    		playlistBuilder.cancel();
    	}
        super.onDestroy();
    }

	// Command processing methods
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305496.PlaylistManager.action.LOAD".equals(action)) {
				// Get the filename and/or the max age from the intent
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					// Load playlist, if possible
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over a loaded result: the playlist is discarded and
					// CANCELLED_LOADING is reported.
					if (cancelRequested ||
						playlistStorage != null && playlistStorage.isCancelled() ||
						playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						// Playlist is loaded
						if (playlist != null) {
							// Notify caller that load has suceeded
					        Intent broadcast = new Intent();
					        broadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305496.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast, so receivers
							// calling getCurrentPlaylist() see the new one. Status stays FRESH
							// from loadPlaylist.
							setCurrentPlaylist(playlist);
							broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
					        sendBroadcast(broadcast);
						}
					} else {
						// Load failed; notify caller that load has failed
				        Intent broadcast = new Intent();
				        broadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
				        sendBroadcast(broadcast);
					}
				}
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305496.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist != null) {
					// masterId is kept so that failure broadcasts can still name the base
					// playlist.
					String masterId = basePlaylist.id;
					// All four ids must name string arrays. The default 0 makes getStringArray
					// throw Resources.NotFoundException, which is not caught here.
					final int filesResID = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra(
						"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResID = intent.getIntExtra(
						"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
					// A null or empty filename turns the save off.
					final boolean saveAfterExpanding =
						filename != null && !"".equals(filename) && intent.getBooleanExtra(
							"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistBuilder = new Playlist.PlaylistExpander(
								basePlaylist.id, basePlaylist.baseUrl);
							if (playlistBuilder != null) {
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(
										descriptionsResID);
								String[] trackTypeResources = res.getStringArray(
										typesResID);
								playlistBuilder.title = basePlaylist.title;
								playlistBuilder.description = basePlaylist.description;
								playlistBuilder.folder = basePlaylist.folder;
								playlistBuilder.trackType = basePlaylist.trackType;

								// Expand the playlist
								expandedPlaylist = playlistBuilder.expand(
									files, titles, descriptions, trackTypeResources).build();
							}
						}
					}
					// A cancel during expand() overrides any result.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, masterId);
					} else if (expandedPlaylist != null) {
						// Notify caller that expansion has succeeded						
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
					        Intent broadcast = new Intent();
					        broadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the base as current before receivers
							// are told.
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
					        sendBroadcast(broadcast);
						}
						// The save sends its own PLAYLIST_SAVED or ERROR broadcast, and the final
						// status becomes SAVED or ERROR_SAVING, not EXPANDED.
						if (saveAfterExpanding) {
							// Save the expanded playlist under the given filename
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Notify caller that expansion has failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, masterId);
					}
				} else {
					// There is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305496.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist this reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(),
					intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME"));
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305496.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305496.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread at once, not after earlier queued intents. The
				// CANCEL intent is still queued for onHandleIntent, which does nothing with it.
				cancelRequested = true;
				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) playlistBuilder.cancel();
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startid);
    }
}
