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
 * IntentService runs each intent one at a time on a worker thread. Status is mirrored into
 * SharedPreferences so the static is*() queries can read it without a service instance. Every
 * outcome is reported by a broadcast carrying CATEGORY_DEFAULT.
 */
public class Audio305546_PlaylistManager extends IntentService {
	/** An action constant that denotes loading a playlist. */
	public static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305546.PlaylistManager.action.LOAD";
	/** An action constant that denotes saving the current playlist. */
	public static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305546.PlaylistManager.action.SAVE";
	/** An action constant that denotes expanding the current playlist. */
	public static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305546.PlaylistManager.action.EXPAND";
	/** An action constant that cancels an ongoing operation. */
	public static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305546.PlaylistManager.action.CANCEL";
	
	/** An intent broadcast constant that denotes successfully loading a playlist. */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305546.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** An intent broadcast constant that denotes a failure loading a playlist. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** An intent broadcast constant that denotes successfully saving the current playlist. */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305546.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** An intent broadcast constant that denotes successfully expanding the current playlist. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305546.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** An intent broadcast constant that denotes a non-fatal error occurred. */
	public static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305546.PlaylistManager.broadcast.ERROR";
	
	/** An intent extra constant used to identify the playlist file. */
	public static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	/** An intent extra constant that contains the playlist status (of type {@link PlaylistStatus}). */
	public static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
	/** An intent extra constant that contains the playlist ID (a string). */
	public static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
	
	/** An intent extra constant that contains the XML array resource ID for playlist track files. */
	public static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	/** An intent extra constant that contains the XML array resource ID for playlist track titles. */
	public static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	/** An intent extra constant that contains the XML array resource ID for playlist track descriptions. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** An intent extra constant that contains the XML array resource ID for playlist track types. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** An intent extra constant that contains a maximum playlist age in milliseconds for loading playlists. */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** An intent extra constant that, if true, tells the playlist manager to save the playlist to a file after expanding. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** The current playlist. */
	private static Playlist currentPlaylist;
	
	/** The `PlaylistFile` instance used to load and save playlist files. */
	private volatile Playlist.PlaylistFile playlistFile;
	/** The `PlaylistExpander` instance used to expand the current playlist. */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/** The current playlist status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** If true, the current operation (if any) has been cancelled. */
	private volatile boolean cancelled;

	/* Preference key under which the status is stored. */
	private static final String PIP_STATUS = "STATUS"; 
	
	/**
	 * Return the currently loaded playlist, or null if none have been loaded yet.
	 * @return The currently-loaded playlist, or null if none have been loaded yet.
	 */
	static final Playlist getCurrentPlaylist() {
		// Shared static state. The worker thread replaces it only after a successful load or
		// expand.
		return currentPlaylist;
	}
	
	/**
	 * Set the current playlist.
	 * @param value The playlist to set as the current playlist.
	 */
	static final void setCurrentPlaylist(final Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * Create a new instance and set an appropriate name for the `IntentService`.
	 */
	public Audio305546_PlaylistManager() {
		super(Audio305546_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Return `true` if the playlist management process is currently saving.
	 * @param context The current context.
	 * @return `true` if the playlist management process is currently saving.
	 */
	static final boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		
		// EXPANDING counts as both saving and loading, so isSaving and isLoading are both true
		// during an expand.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Return `true` if the playlist management process is currently loading or expanding.
	 * @param context The current context.
	 * @return `true` if the playlist management process is currently loading or expanding.
	 */
	static final boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Return `true` if the playlist management process is currently expanding a playlist.
	 * @param context The current context.
	 * @return `true` if the playlist management process is currently expanding a playlist.
	 */
	static final boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Retrieve the playlist management status. This can be one of the enum values in `PlaylistStatus`.
	 * @param context The current context.
	 * @return The playlist management status.
	 */
	private static final PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preference file name must match the one in updateStatus, or this method will always
		// return UNKNOWN.
		final SharedPreferences prefs = context.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305546.PlaylistManager", Context.MODE_PRIVATE);
		
		// A missing key yields UNKNOWN. valueOf throws IllegalArgumentException for a stored name
		// that is not a PlaylistStatus constant.
		if (prefs != null && prefs.contains(PIP_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PIP_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A missing or empty filename fails with ERROR_LOADING before any file is opened.
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked after the load. Either the service flag set in
					// onStartCommand or a cancelled loader or expander discards the result and
					// reports CANCELLED_LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final String broadcast = BROADCAST_PLAYLIST_LOADED;
							final Intent bIntent = new Intent();
							bIntent.setAction(broadcast);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
							// Set before broadcasting, so receivers that call getCurrentPlaylist
							// already see the new playlist.
							currentPlaylist = playlist;
							bIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bIntent);
						}
					} else {
						final String broadcast = BROADCAST_PLAYLIST_NOT_LOADED;
						final Intent bIntent = new Intent();
						bIntent.setAction(broadcast);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
						// The status here comes from loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING. It is also ERROR_LOADING when the file reported failure
						// without throwing.
						bIntent.putExtra(EXTRA_STATUS, status.name());
						bIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(bIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static, so the same playlist is used throughout even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist playlistToExpand = currentPlaylist;
				Playlist playlist = null;
				
				if (playlistToExpand != null) {
					final String currentPlaylistId = playlistToExpand.id;
					
					// All four IDs are needed. 0 is not a valid resource ID, and getStringArray
					// throws Resources.NotFoundException for it.
					final int filesEntry = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesEntry = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsEntry = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesEntry = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra set to true and a non-empty filename.
					final boolean saveAfterExpanding = (filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
						final Resources res = getResources();
						
						if (res != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it. The
							// source playlist's metadata is copied onto it below.
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.baseUrl);
							
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesEntry);
								final String[] titles = res.getStringArray(titlesEntry);
								final String[] descriptions = res.getStringArray(descriptionsEntry);
								final String[] trackTypes = res.getStringArray(trackTypesEntry);
								
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.title = playlistToExpand.title;
								playlistExpander.folder = playlistToExpand.folder;
								playlistExpander.trackType = playlistToExpand.trackType;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Expander cancellation takes precedence over a built playlist.
					// currentPlaylist keeps its previous value.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancelled before expanding; already reported above.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						
					} else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							final String broadcast = BROADCAST_PLAYLIST_EXPANDED;
							final Intent bIntent = new Intent();
							bIntent.setAction(broadcast);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
							currentPlaylist = playlist;
							bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(bIntent);
						}
						
						// The save runs after the EXPANDED broadcast, on the same worker thread.
						// savePlaylist then moves the status to SAVING, SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// Nothing has been loaded or set yet, so there is nothing to expand.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current when this intent is handled. A null playlist
				// or a missing filename gives ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may still be busy on the
		// worker. A queued CANCEL intent would only be handled after the current operation, so
		// cancellation is flagged here.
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
		// super still enqueues the CANCEL intent. onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A file being saved is left to finish. Pending or running loads and expansions are
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Load the playlist from the given file.
	 * @param filename The filename of the playlist to load.
	 * @param maxAgeMillis The maximum age of the playlist file (in milliseconds) to allow usage of it.
	 * @return The loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile == null) return null;
		
		try {
			// Captured before loading, so time spent reading the file does not count toward the
			// age.
			final long now = System.currentTimeMillis();
			
			playlistFile.load(this, filename);
			
			if (playlistFile.isCancelled() || playlistFile.isFailed()) {
				// Cancelled or failed: nothing to return.
				if (playlistFile.isFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
			} else {
				final long age = (now - playlistFile.lastModified);
				
				// maxAgeMillis <= 0 disables the check. A negative age, from a timestamp in the
				// future, counts as stale. Example: max 86,400,000 with a file written 25 h
				// earlier gives an age of 90,000,000, so the result is STALE and null is returned.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					updateStatus(PlaylistStatus.STALE); 
				} else {
					playlist = playlistFile.read(this);
					updateStatus(PlaylistStatus.FRESH); 
				}
			}
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		} 
			
		return playlist;
	}
	
	/**
	 * Save the given playlist to file.
	 * @param playlist The playlist to save to file.
	 * @param filename The filename to save the playlist to.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Rejects the save before creating a file object. The error broadcast omits the filename
		// extra when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Set again because the expand path reaches here with status EXPANDED. onDestroy
			// relies on SAVING to leave the save running.
			updateStatus(PlaylistStatus.SAVING);
			// Replaces the loader in the field, so a later cancel or destroy acts on this saver.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) return;
			
			try {
				playlistFile.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				
				final String broadcast = BROADCAST_PLAYLIST_SAVED;
				final Intent intent = new Intent();
				intent.setAction(broadcast);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Set the playlist status and store it in the shared preferences.
	 * @param status The status to set.
	 */
	private void updateStatus(final PlaylistStatus status) {
		this.status = status;
		final Context context = this;
		final SharedPreferences prefs = context.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305546.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(PIP_STATUS, status.name());
				// commit blocks until the write finishes, which is acceptable on the worker
				// thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error Intent, using the private `status`.
	 * @param filename The filename of the playlist that generated this error.
	 * @param playlistId The ID of the playlist that generated this error.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final String broadcast = BROADCAST_ERROR;
		final Intent intent = new Intent();
		intent.setAction(broadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers must call updateStatus first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}
}
