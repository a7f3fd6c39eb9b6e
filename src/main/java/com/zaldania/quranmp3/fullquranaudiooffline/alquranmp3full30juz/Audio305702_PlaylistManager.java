/*
 * Runs playlist work on the IntentService worker thread: ACTION_LOAD reads a playlist file and
 * checks its age, ACTION_EXPAND builds a new playlist from the loaded one plus four string-array
 * resources, and ACTION_SAVE writes the current playlist to a file. Each outcome goes out as a
 * broadcast. The static currentPlaylist carries data between actions, because LOAD and EXPAND set
 * it and EXPAND and SAVE read it, so those two need a prior LOAD or setCurrentPlaylist. Status is
 * kept in a field and also in a private SharedPreferences file, so the static isLoading,
 * isExpanding and isSaving can be asked from other components. ACTION_CANCEL is acted on in
 * onStartCommand, which sets flags that the worker checks after loading or expanding.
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

public class Audio305702_PlaylistManager extends IntentService {

	/**
	 * Prefixes every action and broadcast name, and also names the SharedPreferences file that
	 * holds the status.
	 */
	public static final String BROADCAST_CATEGORY = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305702.PlaylistManager";

	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager";
	
	public static final String ACTION_LOAD = BROADCAST_CATEGORY + ".action.LOAD";
	public static final String ACTION_EXPAND = BROADCAST_CATEGORY + ".action.EXPAND";
	public static final String ACTION_SAVE = BROADCAST_CATEGORY + ".action.SAVE";
	public static final String ACTION_CANCEL = BROADCAST_CATEGORY + ".action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_CATEGORY + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_CATEGORY + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_CATEGORY + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_CATEGORY + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_CATEGORY + ".broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	
	private static final String PLAYLIST_PREFS_FILENAME = BROADCAST_CATEGORY;

	private static final String STATUS = "STATUS";
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread. Each load and each save replaces loader.
	 */
	private volatile Playlist.PlaylistFile loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-memory copy of the last status written by setStatus. The broadcast extras read this
	 * field, not the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Only onStartCommand sets this, on an ACTION_CANCEL intent.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives this service, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading and as saving, so a caller that checks either isLoading or
	 * isSaving during an expand gets true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Falls back to UNKNOWN when no status has been stored. valueOf throws
	 * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			contextWrapper.getSharedPreferences(PLAYLIST_PREFS_FILENAME, Context.MODE_PRIVATE);
		if ( (prefs != null) && prefs.contains(STATUS) ) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * commit writes synchronously, so a component that receives the broadcast sent after this call
	 * already sees the new status through getStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	public Audio305702_PlaylistManager() {
		super("Audio305702_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is still saving is not marked cancelled, so a save in progress can finish.
		// An unfinished expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING ) {
			if ( (loader != null) && (loader.isPending() || loader.isRunning()) ) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if ( (expander != null) && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24*60*60*1000 = 86,400,000 ms, which is one day.
				final long cacheDurationMS =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if ( (filename != null) && !"".equals(filename) ) {
					Playlist newPlaylist = loadPlaylist(filename, cacheDurationMS);
					// Cancellation is checked before the result, so a cancel is reported as
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled ||
						( (loader != null) && loader.isCancelled() ) ||
						( (expander != null) && expander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(playlistLoadedIntent);
						}
					} else {
						// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// Expanding works only from the playlist stored by an earlier load or
				// setCurrentPlaylist. With none, the result is ERROR_EXPANDING.
				final Playlist basePlaylist = getCurrentPlaylist();
				String playlistId = null;
				if (basePlaylist != null) {
					playlistId = basePlaylist.id;
					// All four ids must be supplied. Resources.getStringArray throws
					// Resources.NotFoundException for an id that does not exist, such as the
					// default 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs the flag and a filename other than null or "".
					final boolean saveAfterExpanding =
						saveFilename != null && !"".equals(saveFilename) ?
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
							false;
					// A cancel received before this point stops the expand before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander =
								new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.baseUrl);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.title = basePlaylist.title;
								expander.description = basePlaylist.description;
								expander.folder = basePlaylist.folder;
								expander.trackType = basePlaylist.trackType;
								// The expander starts with the base playlist's id, baseUrl, title,
								// description, folder and track type, and the four arrays are
								// added to it.
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The cancel check comes first, so an expander cancelled during expand is
					// reported even when build returned a playlist.
					if ( (expander != null) && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(playlistExpandedIntent);
						}
						// The save runs in the same worker call. Status then moves from EXPANDED
						// to SAVING and ends at SAVED or ERROR_SAVING, and a saved broadcast or an
						// error broadcast follows the expanded one.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, saveFilename);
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
				final Playlist basePlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist checks for a null playlist and filename itself and sets SAVING
				// again before writing.
				savePlaylist(basePlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Age is the time taken before the load minus the file's lastModified. A cacheDurationMS of
	 * zero or less accepts any age, and a negative age counts as stale. For example, with the
	 * default of 86,400,000 ms and a file last modified 90,000,000 ms earlier, the status is STALE
	 * and null is returned. If the load is cancelled without failing, the status stays LOADING and
	 * the caller reports the cancel.
	 */
	private Playlist loadPlaylist(String filename, long cacheDurationMS) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				final long currentTimeMS = System.currentTimeMillis();		
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long ageMS = (currentTimeMS - loader.lastModified);
					if ( (cacheDurationMS <= 0) ||
						 ( (ageMS >= 0) && (ageMS <= cacheDurationMS) )
						) {
						newPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	private void savePlaylist(final Playlist playlist, String filename) {
		if ( (playlist == null) || (filename == null) || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader now wraps the playlist being saved. onDestroy reads it and leaves it
			// running while the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				Intent playlistSavedIntent = null;
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(playlistSavedIntent);
				} catch(IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The status extra comes from the status field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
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

	/**
	 * Runs on the main thread while onHandleIntent may be busy on the worker, so a cancel reaches
	 * a running loader or expander at once instead of waiting in the queue. The cancel intent is
	 * still passed to super and queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( (intent != null) && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
