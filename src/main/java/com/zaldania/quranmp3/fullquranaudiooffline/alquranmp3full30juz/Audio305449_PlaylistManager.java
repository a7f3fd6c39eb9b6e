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
 * Requests run one at a time on the IntentService worker thread. Status is also kept in shared
 * preferences, so the static isLoading/isSaving/isExpanding checks work without a service
 * instance.
 */
public class Audio305449_PlaylistManager extends IntentService {

	// Preference file name
	public static final String PREFS_FILE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305449.PlaylistManager"; //$NON-NLS-1$
	// Preference names
	public static final String PREFS_STATUS = "STATUS"; //$NON-NLS-1$
	// Intent actions
	public static final String ACTION_LOAD_PLAYLIST = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305449.PlaylistManager.action.LOAD"; //$NON-NLS-1$
	public static final String ACTION_EXPAND_PLAYLIST = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305449.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
	public static final String ACTION_SAVE_PLAYLIST = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305449.PlaylistManager.action.SAVE"; //$NON-NLS-1$
	public static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305449.PlaylistManager.action.CANCEL"; //$NON-NLS-1$
	// Broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305449.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305449.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305449.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	public static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305449.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$
	// Broadcast action extras
	public static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	public static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	public static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
	// Load playlist action extras
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	// Expand playlist action extras
	public static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

	// Current active playlist
	private static Playlist currentPlaylist;
	// Current status of playlist loading/saving
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Currently active playlist file loader
	private volatile Playlist.PlaylistFile loader;
	// Currently active playlist expander
	private volatile Playlist.PlaylistExpander expander;
	// Flag to record when we have been asked to stop
	private volatile boolean stopRequested;

	/**
	 * Get the current {@link Playlist}
	 * 
	 * @return the {@link Playlist}
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Get the {@link PlaylistStatus} of the current Playlist
	 * 
	 * @param context
	 *            The {@link ContextWrapper} to use to access preferences
	 * @return the {@link PlaylistStatus}
	 */
	private static PlaylistStatus readStatus(
			ContextWrapper context) {
		// If the key was never written, the result is UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE,
				MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				String str = prefs.getString(PREFS_STATUS,
						PlaylistStatus.UNKNOWN.name());
				// The stored string must be a PlaylistStatus constant name; valueOf throws
				// IllegalArgumentException for any other value.
				status = PlaylistStatus.valueOf(str);
			}
		}
		return status;
	}

	/**
	 * Is the current Playlist being expanded ?
	 * 
	 * @param context
	 *            The {@link ContextWrapper} to use to access preferences
	 * @return the true if being expanded or false if not
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}

	/**
	 * Is the current Playlist being loaded/expanded ?
	 * 
	 * @param context
	 *            The {@link ContextWrapper} to use to access preferences
	 * @return the true if being loaded/expanded or false if not
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean isLoading = false;
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading, because expanding builds a new playlist.
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) {
			isLoading = true;
		}
		return isLoading;
	}

	/**
	 * Is the current Playlist being saved ?
	 * 
	 * @param context
	 *            The {@link ContextWrapper} to use to access preferences
	 * @return the true if being saved or false if not
	 */
	static boolean isSaving(ContextWrapper context) {
		boolean isSaving = false;
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, since an expand request may save the result afterwards.
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) {
			isSaving = true;
		}
		return isSaving;
	}

	/**
	 * Set the current {@link Playlist}
	 * 
	 * @param playlist
	 *            the {@link Playlist}
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Set the {@link PlaylistStatus} of the current Playlist
	 * 
	 * @param status
	 *            The {@link PlaylistStatus}
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new status.
				editor.commit();
			}
		}
	}

	/**
	 * Constructor for Playlist Manager
	 */
	public Audio305449_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio305449_PlaylistManager"); //$NON-NLS-1$
	}

	/**
	 * Handles asynchronous requests to the Playlist Manager service
	 * 
	 * @param intent
	 *            The action request in an {@link Intent}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day.
				long maxAgeMillis = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty file name is reported as ERROR_LOADING without touching the
				// file.
				if (fileName != null && !"".equals(fileName)) { //$NON-NLS-1$
					// Load the playlist
					playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked after the load returns, so a loaded playlist is
					// dropped and its FRESH/STALE status overwritten.
					if ((stopRequested)
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// We have been asked to stop
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						// On successful load, broadcast Playlist Loaded
						// Otherwise broadcast Playlist Not Loaded
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								i.putExtra(EXTRA_FILENAME, fileName);
								sendBroadcast(i);
							}
						} else {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(i);
						}
					}
				} else {
					// Report filename error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist already loaded; with none, the request ends as
				// ERROR_EXPANDING with no id.
				Playlist currPlaylist = getCurrentPlaylist();
				String playlistId = null;
				if (currPlaylist != null) {
					playlistId = currPlaylist.id;
					if (stopRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.id);
						return;
					} else if (currPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(currPlaylist.id,
									currPlaylist.baseUrl);
							if (expander != null) {
								// Each resource id defaults to 0 when the extra is absent;
								// getStringArray throws Resources.NotFoundException for an id that
								// does not exist.
								String[] files = res
										.getStringArray(intent
												.getIntExtra(
														EXTRA_FILES_RES_ID, 0));
								String[] titles = res
										.getStringArray(intent
												.getIntExtra(
														EXTRA_TITLES_RES_ID, 0));
								String[] descriptions = res
										.getStringArray(intent
												.getIntExtra(
														EXTRA_DESCRIPTIONS_RES_ID,
														0));
								String[] trackTypes = res
										.getStringArray(intent
												.getIntExtra(
														EXTRA_TRACK_TYPES_RES_ID,
														0));
								// Copies the descriptive fields so the expanded playlist keeps the
								// original's title, description, folder and track type.
								expander.title = currPlaylist.title;
								expander.description = currPlaylist.description;
								expander.folder = currPlaylist.folder;
								expander.trackType = currPlaylist.trackType;
								playlist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked after expand returns, so a built playlist is
					// discarded if cancel arrived meanwhile.
					if ((expander != null && expander
							.isCancelled())) {
						// We have been asked to stop
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(i);
						}
						// A null or empty file name turns the save off.
						if (intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false)
								&& intent.getStringExtra(EXTRA_FILENAME) != null
								&& !"".equals(intent.getStringExtra(EXTRA_FILENAME))) { //$NON-NLS-1$
							savePlaylist(
									playlist,
									intent.getStringExtra(EXTRA_FILENAME));
						}
					} else {
						// Broadcast an error;
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Broadcast an error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no file name, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Start the PlaylistManager service
	 * 
	 * @param intent
	 *            The {@link Intent} with details of the playlist action
	 * @param flags
	 *            Flags about the start request
	 * @param startId
	 *            A unique ID for this specific START request from the client
	 * @return startMode Indicates what should happen on start
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so cancel
			// reaches a load or expand still running on the worker.
			if (ACTION_CANCEL.equals(action)) {
				// Try to cancel the loading/expanding/saving
				stopRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Create the PlaylistManager service
	 * 
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Destroy the PlaylistManager service Any current loading or expanding is
	 * terminated
	 * 
	 */
	@Override
	public void onDestroy() {
		// Make sure loading/saving (if in progress) is stopped
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning()
					|| loader.isPending()) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning()
					|| expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Send error broadcast on playlist loading/saving/expanding failure
	 * 
	 * @param fileName
	 *            The name of the {@link Playlist} file involved, or null
	 * @param playlistId
	 *            The id of the {@link Playlist} that we were trying to expand
	 *            when the error occurred
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so it is the one set just before the call.
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}

	/**
	 * Does the work of loading a Playlist file and parsing it
	 * 
	 * @param fileName
	 *            The name of the {@link Playlist} file
	 * @return playlist The {@link Playlist} we just loaded
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before reading, so the read itself does not add to the
				// playlist's age.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, fileName);
				// On cancel the method returns null and leaves the status as the caller set it; on
				// failure it sets ERROR_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long diffMillis = nowMillis - loader.lastModified;
					// A max age of 0 or less turns the age check off. A timestamp in the future
					// also counts as stale. Example: max 86400000, saved 25 h ago gives diff
					// 90000000, so STALE.
					if (maxAgeMillis > 0
							&& (diffMillis < 0 || diffMillis > maxAgeMillis)) {
						// The playlist is older than maximum desired age
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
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
	 * Does the work of saving a playlist file
	 * 
	 * @param playlist
	 *            The {@link Playlist} to be saved
	 * @param fileName
	 *            The {@link Playlist} file name
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean success = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) { //$NON-NLS-1$
			// The status is set here too, because the expand path calls this directly while the
			// status is still EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so onDestroy sees the writer and skips cancelling it while
			// SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (success) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(i);
				}
			}
		}
		// Bad arguments and write failures both end here as ERROR_SAVING with an error broadcast.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
}
