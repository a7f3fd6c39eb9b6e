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
 * PlaylistManager is an IntentService that we use to load, save and expand
 * playlists in the background.
 * 
 */
public class Audio305608_PlaylistManager extends IntentService {
	// String constants
	static final String PACKAGE_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305608.PlaylistManager";
	/**
	 * Action strings use the ACTION_BASE prefix, but extras use EXTRA_BASE, which has a different
	 * prefix. Senders must use these constants rather than rebuild the strings.
	 */
	private static final String ACTION_BASE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305608.PlaylistManager.action";
	static final String ACTION_LOAD = ACTION_BASE + ".LOAD";
	static final String ACTION_SAVE = ACTION_BASE + ".SAVE";
	static final String ACTION_EXPAND = ACTION_BASE + ".EXPAND";
	static final String ACTION_CANCEL = ACTION_BASE + ".CANCEL";
	static final String EXTRA_BASE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra";
	static final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";
	static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".TITLES_RES_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".FILES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";
	/**
	 * The status is stored in a private prefs file named after PACKAGE_NAME, so getStatus can read
	 * it from any ContextWrapper in the app.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = PACKAGE_NAME;
	private static final String STATUS_PREF_KEY = "STATUS";
	/**
	 * Static, so it outlives each service instance. It is replaced only after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist;
	
	// Status flag for playlist management
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Member vars that control the playlist loading/expansion process.
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides touch them to cancel work.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	// Flag to indicate when user cancels the loading/expanding operation
	private volatile boolean cancelled;
	
	/**
	 * IntentService handles queued intents one at a time on a worker thread with this name.
	 */
	public Audio305608_PlaylistManager() {
		super("Audio305608_PlaylistManager");
	}
	
	/**
	 * Getter for accessing current in-memory playlist.
	 * 
	 * @return
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Setter for current in-memory playlist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Loads the playlist from local storage. Verifies that it is not too stale
	 * before returning it.
	 * 
	 * @param filename
	 * @param maxAge 0 indicates max age doesn't apply
	 * @return
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// now is read before open(), so time spent opening the file does not add to the
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(this,filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long age = now - playlistFile.lastModified;
					// A maxAge of 0 or less turns the check off. A negative age means lastModified
					// is in the future, and that also counts as stale. Example: maxAge 86400000
					// with a file modified 25 hours ago gives age 90000000, so the result is
					// STALE.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Returns null on stale, not found, IO error, or a cancelled or failed open. A failed
		// open sets ERROR_LOADING; a cancelled open leaves the status unchanged.
		return playlist;
	}
	
	/**
	 * Saves playlist to local storage.
	 * 
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null &&
				filename != null &&
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return; // ********** METHOD BAIL POINT **********
			}
			try {
				playlistFile.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				// Returning here skips the error path below, which only rejected arguments or an
				// IOException reach.
				return; // ********** METHOD BAIL POINT **********
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// save status to shared prefs so everyone knows the status of the
		// current playlist operation
		SharedPreferences sp = getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers learn the cause from the current status name. The filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(PACKAGE_NAME + ".broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus st = getStatus(contextWrapper);
		return st == PlaylistStatus.LOADING ||
				st == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus st = getStatus(contextWrapper);
		return st == PlaylistStatus.SAVING ||
				st == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS_PREF_KEY)) {
			status = PlaylistStatus.valueOf(sp.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Stop loading or expanding if service is about to be
		// destroyed.
		if (status != PlaylistStatus.SAVING) {
			// A save in progress is left to finish; only a load is marked cancelled.
			if (playlistFile != null) {
				if (playlistFile.isRunning() || playlistFile.isPending()) {
					playlistFile.state =
						Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status is.
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action  = intent.getAction();
			// LOADING is set before the filename is checked, so an invalid filename overwrites it
			// with ERROR_LOADING.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// retrieve extra info - filename, max age
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the default is 86400000 ms (24 hours). Passing 0
				// disables the staleness check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// call loadPlaylist to load and check playlist file
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Final checks before broadcasting event
					if (cancelled
							|| (playlistFile != null
							&& playlistFile.isCancelled())
							|| (expander != null
							&& expander.isCancelled())) {
						// Any one of the three cancel signals set from onStartCommand wins over a
						// loaded playlist.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// Fire off a broadcast event when the loading
								// has finished successfully.
								Intent plLoaded = new Intent();
								plLoaded.setAction(PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED");
								plLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// static variable points to currently loaded playlist
								Audio305608_PlaylistManager.currentPlaylist = playlist;
								plLoaded.putExtra(EXTRA_FILENAME, filename);
								// currentPlaylist is assigned before sending, so receivers calling
								// getCurrentPlaylist see the new playlist. The status stays FRESH.
								sendBroadcast(plLoaded);
							}
						} else { // not loaded
							// Fire off a broadcast event to indicate that the loading of the playlist
							// has failed.
							Intent plLoaded = new Intent();
							plLoaded.setAction(PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED");
							plLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							plLoaded.putExtra(EXTRA_STATUS, status.name());
							plLoaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(plLoaded);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Use currently loaded playlist. Should be loaded already.
				Playlist playlist = Audio305608_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// get parms from the Intent
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is neither null nor empty.
					boolean saveAfterExpanding =
							(saveFilename != null && !"".equals(saveFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Check for an early 'cancel' signal before expanding.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						if (playlist != null) {
							// expand the playlist in memory
							Resources resources = getResources();
							if (resources != null) {
								// Kept in the field so onStartCommand and onDestroy can cancel it
								// during expand().
								expander = new Playlist.PlaylistExpander(playlist.id,playlist.baseUrl);
								if (expander != null) {
									String[] audioFiles = resources.getStringArray(filesResId);
									String[] audioTitles = resources.getStringArray(titlesResId);
									String[] audioDescriptions = resources.getStringArray(
											descriptionsResId);
									String[] audioTypes = resources.getStringArray(
											trackTypesResId);
									expander.baseUrl = playlist.baseUrl; // base URL
									expander.title = playlist.title; // title
									expander.description = playlist.description; // description
									expander.folder = playlist.folder; // asset folder
									// Only the local variable changes here. currentPlaylist keeps
									// the unexpanded playlist until the success branch below.
									playlist = expander.expand(audioFiles, audioTitles,
											audioDescriptions, audioTypes)
										.build(); // complete expanding into an actual Playlist
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						}
					}
					// Final checks before broadcasting event
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// Fire off a broadcast event when the expanding has finished successfully.
							Intent plExpanded = new Intent();
							plExpanded.setAction(PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED");
							plExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// static variable points to currently loaded and expanded playlist
							Audio305608_PlaylistManager.currentPlaylist = playlist;
							plExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(plExpanded);
						}
						// The save runs after the EXPANDED broadcast within this same intent,
						// moving the status on to SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, saveFilename);
						}
					} else {
						setStatus(status = PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist has been loaded, so the error carries neither a filename nor an
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// get the filename, then call savePlaylist
				// and finally update the status flag
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whichever playlist was last loaded or expanded.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Work queued for onHandleIntent runs only after earlier intents finish, too late
				// to interrupt them.
				; // cancelling is handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work already in
		// progress.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stop the service, which causes onDestroy to be called.
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
