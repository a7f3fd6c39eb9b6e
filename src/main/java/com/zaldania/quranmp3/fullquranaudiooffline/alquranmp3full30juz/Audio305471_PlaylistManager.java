/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * sharing one current Playlist in a static field and announcing each outcome by broadcast.
 * onHandleIntent dispatches by action. Loading reads a file through Playlist.PlaylistFile and
 * checks its age. Expanding builds a new Playlist from four resource string arrays with
 * Playlist.PlaylistExpander and may then save it, while saving writes the current playlist. Each
 * step records a PlaylistStatus in a field and in private shared preferences for the static status
 * checks, and a cancel request arriving through onStartCommand stops the running loader and
 * expander.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio305471_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance. A successful load or expand replaces it, and
	 * expand and save read from it, so they need a prior load, expand or setCurrentPlaylist call.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the value saved under PREF_STATUS; broadcastError and the not-loaded broadcast copy
	 * this field into their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Attempt to load a Playlist from a file, and return the Playlist.
	 * @param filename
	 * @param max_age The maximum age of the file in millisecs.  0 means forever.
	 * @return Playlist
	 */
	private Playlist loadPlaylist(String filename, long max_age) {
		// Returns null unless the file loaded, was not cancelled or failed, and is within max_age.
		// If the loader was cancelled without an exception, the status is left as the caller set
		// it; if it failed without one, the status is ERROR_LOADING.
		Playlist p = null;
		
		fileLoader = new Playlist.PlaylistFile();
		if (fileLoader != null) {
			try {
				// The time is taken before the load so the load's own duration never counts toward
				// the age. For example, with max_age at one day (86,400,000 ms), a file modified
				// 25 hours earlier gives age 90,000,000 and is STALE. A modification time in the
				// future gives a negative age and is also STALE, and max_age 0 skips the check.
				long now = System.currentTimeMillis();
				
				// load fills lastModified and the cancelled or failed state that the checks below
				// depend on; read is only called after them.
				fileLoader.load(this, filename);
				
				if (fileLoader.isCancelled() || fileLoader.isFailed()) {
					// If loader is no longer valid, do nothing.
					if (fileLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long filetime = fileLoader.lastModified;
					long age = now - filetime;
					if (max_age > 0 && (age < 0 || age > max_age)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = fileLoader.read(this);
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

		return p;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Save the playlist to a file.
	 * Broadcast a BROADCAST_PLAYLIST_SAVED action with the filename.
	 * @param p
	 * @param filename
	 */
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING with
		// an error broadcast.
		if (p != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			
			fileLoader = new Playlist.PlaylistFile(p);
			if (fileLoader == null) {
				return;
			}
			try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);
				
				// Returning here keeps the error reporting below for invalid arguments and
				// IOException only.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast that
	 * follows this call.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(PREF_STATUS, newStatus.name());
				e.commit();
			}
		}
		
	}

	/**
	 * The status extra comes from the field, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);    			
		}
		if (playlist_id != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlist_id);    			
		}
		sendBroadcast(i);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;

		// Reads the stored status rather than the field, so any component with a context can ask
		// without holding the service instance.
		if (readStatus(context) == PlaylistStatus.EXPANDING) {
			result = true;
		}
		
		return result;
	}
	
	static boolean isLoading(ContextWrapper context) {
		boolean result = false;

		// Expanding also counts as loading here.
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING) {
			result = true;
		}

		return result;
	}
	
	static boolean isSaving(ContextWrapper context) {
		boolean result = false;

		// Expanding also counts as saving here.
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING) {
			result = true;
		}

		return result;
	}

	private static PlaylistStatus readStatus(ContextWrapper context) {
		// With no stored key the status is UNKNOWN.
		PlaylistStatus status =  PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	public Audio305471_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio305471_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		
		// Stop unfinished loading and expanding; a save in progress is left alone.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null) {
				if (fileLoader.isPending() || fileLoader.isRunning()) {
					fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, before earlier queued requests
		// finish, so a cancel can reach the request that is still in progress.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
        // The superclass queues every intent, cancel included, for onHandleIntent, which is why
        // the cancel branch there does nothing.
        return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * @inheritDoc
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day.
				final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist p = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					p = loadPlaylist(filename, max_age);
					// Cancellation is checked before the result, so a cancel wins even when the
					// file was read.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast so receivers can
							// fetch it with getCurrentPlaylist.
							setCurrentPlaylist(p);
							i.putExtra(EXTRA_FILENAME, filename);    			
							sendBroadcast(i);
						}
					} else {
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist unexpanded_playlist  = getCurrentPlaylist();
				if (unexpanded_playlist != null) {
					String unexpanded_playlist_id = unexpanded_playlist.id;
					// Missing resource ids default to 0.
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A null or empty filename turns saving off.
					if (filename == null || "".equals(filename)) {
						save = false; 
					}
					Playlist expanded_playlist = null;
					// A cancel that arrived before expansion starts stops it here without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded_playlist.id);
						return;
					} else {
						if (unexpanded_playlist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(unexpanded_playlist.id, unexpanded_playlist.baseUrl);
								if (expander != null) {
									final String files[] = res.getStringArray(files_res_id);
									final String titles[] = res.getStringArray(titles_res_id);
									final String descriptions[] = res.getStringArray(descriptions_res_id);
									final String track_types[] = res.getStringArray(track_types_res_id);
									expander.title = unexpanded_playlist.title;
									expander.description = unexpanded_playlist.description;
									expander.folder = unexpanded_playlist.folder;
									expander.trackType = unexpanded_playlist.trackType;
									// The unexpanded playlist's title, description, folder and
									// track type are copied onto the expander before expand and
									// build produce the new Playlist.
									expanded_playlist = expander.expand(files, titles, descriptions, track_types).build();
								}
							}
						}
					}
					// An expander cancelled during expand discards its result and reports
					// CANCELLED_EXPANDING.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded_playlist_id);
					} else if (expanded_playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expanded_playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the new playlist is stored before the broadcast
							// goes out.
							setCurrentPlaylist(expanded_playlist);
							i.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
							sendBroadcast(i);
						}

						// Saving happens only after a successful expansion; savePlaylist then
						// moves the status from EXPANDED to SAVING and sends its own saved or
						// error broadcast.
						if (save) {
							savePlaylist(expanded_playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpanded_playlist_id);
					}
				} else {
					// No current playlist exists to expand, so the error carries no filename or
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist was last loaded or expanded; with none, savePlaylist
				// reports ERROR_SAVING.
				Playlist unsaved_playlist  = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(unsaved_playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand.
			}

		}
	}

	/**
	 * The preferences file and key are shared by the instance writes in setStatus and the static
	 * reads in readStatus.
	 */
	private static final String PREFS_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305471.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Action strings that onStartCommand and onHandleIntent compare against each intent's action.
	 */
	private static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305471.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305471.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305471.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305471.PlaylistManager.action.CANCEL";

	/**
	 * Actions of the outgoing broadcasts, each sent with CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305471.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305471.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305471.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305471.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys used both for reading request intents and for filling broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
