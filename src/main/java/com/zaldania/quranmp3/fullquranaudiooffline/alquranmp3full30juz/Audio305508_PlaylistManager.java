/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued request at a
 * time, and keeps the result in a static currentPlaylist shared across the process. Each step
 * records a PlaylistStatus both in a field and in a private SharedPreferences file, so the static
 * helpers such as isExpanding can read it from any context. Each outcome is announced by a
 * broadcast carrying the file name, the playlist id or the status name. Expanding and saving both
 * start from currentPlaylist, so a successful load or setCurrentPlaylist must come first, or they
 * report an error. A cancel request is handled in onStartCommand on the main thread, which flags
 * the live loader and expander that the worker checks after its current step returns.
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

public class Audio305508_PlaylistManager extends IntentService {

	// Current playlist:
	private static Playlist currentPlaylist;
	/**
	 * Static so the playlist outlives each service instance; the worker thread in onHandleIntent
	 * and callers of these accessors read and write it without locking.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Creates an IntentService.
	public Audio305508_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio305508_PlaylistManager");
	}

	// Extras/tokens for Intents:
	// Starting/stopping actions:
	public static final String ACTION_LOAD_PLAYLIST =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305508.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305508.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305508.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL_PLAYLIST =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305508.PlaylistManager.action.CANCEL";
	// Parameters:
	public static final String EXTRA_FILENAME =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	/**
	 * Read with getLongExtra; when absent the default is 24 hours (86,400,000 ms), and zero or a
	 * negative value turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Sent in PLAYLIST_EXPANDED and in error broadcasts from expansion, taken from the playlist's
	 * id.
	 */
	public static final String EXTRA_PLAYLIST_ID =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries PlaylistStatus.name(), not the enum itself.
	 */
	public static final String EXTRA_STATUS =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
	// Parameters for expander:
	public static final String EXTRA_FILES_RES_ID =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Like the files extra, each of these holds an array resource id read with getIntExtra
	 * defaulting to 0; the four arrays are passed together to expand.
	 */
	public static final String EXTRA_TITLES_RES_ID =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast intent actions:
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305508.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent for a stale, missing or failed load; a cancelled load goes to BROADCAST_ERROR instead.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305508.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305508.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Always carries EXTRA_STATUS; the file name and playlist id are added only when non-null.
	 */
	public static final String BROADCAST_ERROR =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305508.PlaylistManager.broadcast.ERROR";

	// Tracking:
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because the worker replaces it while onDestroy and onStartCommand read it from the
	 * main thread; set anew for each load and save.
	 */
	private volatile Playlist.PlaylistFile loader;

	/**
	 * Published before expand starts so a cancel on the main thread can reach the running
	 * expander.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a cancel request on the main thread and read by the worker; nothing here clears it,
	 * so it lasts for this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns null unless the file loads without cancel or failure and is fresh enough.
	 * maxAgeMillis <= 0 disables the age check. A negative age (timestamp ahead of now) counts as
	 * stale. A quiet cancel leaves the status unchanged; a quiet failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

		Playlist newPlaylist = null;
		// Stored in the field before load so a cancel arriving mid-load can mark it.
		loader = new Playlist.PlaylistFile();
		if (null != loader) {
			try {
				// Taken before the load, so the age is measured from the start of the request, not
				// from when the read ends.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled()
						&& !loader.isFailed()) {
					// Example: now 1,000,000 and lastModified 900,000 give an age of 100,000 ms,
					// which is fresh under the 86,400,000 ms default.
					long age = now - loader.lastModified;
					if (maxAgeMillis <= 0 || age >=0 && age <= maxAgeMillis) {
						newPlaylist = loader.read(this);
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

		return newPlaylist;

	}

	/**
	 * Ends in one broadcast: PLAYLIST_SAVED on success, otherwise BROADCAST_ERROR with
	 * ERROR_SAVING, including for a null playlist or a null or empty name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy leaves it running because the status is SAVING,
			// so a save is not cut short.
			loader = new Playlist.PlaylistFile(playlist);
			if (null != loader) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME,
							fileName);
					sendBroadcast(intent);
					// Returning here skips the error path below, which is reached only by invalid
					// input or an IOException.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);

	}

	/**
	 * commit writes synchronously, unlike apply, so the stored status is in place before any
	 * broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
				getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305508.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,
				status.name());
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME,
					playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * The stored status outlives the service, so this reports the last status written, not whether
	 * a service is still running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	@SuppressWarnings("unused")
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	@SuppressWarnings("unused")
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * valueOf throws IllegalArgumentException for a string that is not a constant name; setStatus
	 * stores name(), which maps back to the same constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305508.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled so the file can finish writing; pending or running
		// loads and expansions are marked cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread; IntentService queues intents, so a load, expand and save never
	 * overlap each other here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Written before any check so isLoading is true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				Playlist newPlaylist = null;
				final String fileName =
						intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								24*3600*1000);
				if (fileName != null && !"".equals(fileName)) {
					newPlaylist = loadPlaylist(fileName, maxAgeMillis);
					// A cancel wins over any result: a playlist already read is dropped and
					// currentPlaylist stays as it was.
					if (cancelled
							||
							(loader != null && loader.isCancelled())
							||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (newPlaylist == null) {
						Intent failIntent = new Intent();
						failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						failIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is NOT_FOUND, STALE or ERROR_LOADING.
						failIntent.putExtra(EXTRA_STATUS,
								status.name());
						failIntent.putExtra(EXTRA_FILENAME,
								fileName);
						sendBroadcast(failIntent);
					} else {
						if (newPlaylist != null) {
							Intent successIntent = new Intent();
							successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = newPlaylist;
							successIntent.putExtra(EXTRA_FILENAME,
									fileName);
							sendBroadcast(successIntent);
						}
					}
				} else {
					// Reached for a missing or empty file name; no file is touched.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				String newPlaylistId = null;
				// Kept in a local so the expansion and its error reports use one playlist even if
				// currentPlaylist is replaced meanwhile.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					newPlaylistId = oldPlaylist.id;
					// A missing extra leaves 0, which getStringArray rejects with
					// Resources.NotFoundException; nothing in this method catches it.
					int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID,
									0);
					int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID,
									0);
					int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
									0);
					int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
									0);
					String saveFileName =
							intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty file name turns the save off.
					boolean saveAfterExpanding =
							saveFileName != null
							&&
							!"".equals(saveFileName)
							&&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);
					// This catches a cancel seen before expansion starts; a cancel during expand
					// is caught by expander.isCancelled() below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist == null) {
						newPlaylist = null;
					} else {
						newPlaylist = null;
						Resources res
						= getResources();
						if (res != null) {
							expander
							= new Playlist.PlaylistExpander(
									oldPlaylist.id,
									oldPlaylist.baseUrl);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the old playlist's title,
								// description, folder and track type, with the id and base URL
								// passed to the constructor.
								expander.title = oldPlaylist.title;
								expander.description = oldPlaylist.description;
								expander.folder = oldPlaylist.folder;
								expander.trackType = oldPlaylist.trackType;
								newPlaylist
								= expander
								.expand(files,
										titles,
										descriptions,
										trackTypes)
										.build();
							}
						}
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported when the cancel was seen before expanding.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylistId);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, newPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent intentExpanded = new Intent();
							intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							intentExpanded.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							sendBroadcast(intentExpanded);
						}
						// The save runs after PLAYLIST_EXPANDED is sent, so receivers see that
						// first and then PLAYLIST_SAVED or an error, with the status moving from
						// EXPANDED to SAVING and on.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, saveFileName);
						}
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this request runs, not when it was sent.
				final Playlist playlist = currentPlaylist;
				final String fileName =
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// handled by onStartCommand
			}
		}

	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the running request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service does not interrupt the worker; the running request sees the
				// flags when its current step returns.
				stopSelf();
			}
		}
		// super also queues the intent, so a cancel also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
