/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by intent action and reporting each outcome by broadcast. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static isLoading,
 * isSaving and isExpanding checks can read progress from any context. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND and SAVE then read, so a successful
 * LOAD or a setCurrentPlaylist call must come before either. A CANCEL intent is handled in
 * onStartCommand on the main thread and flags the worker-thread objects it shares through volatile
 * fields.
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

// Loads, expands and saves the playlist on the service's background thread
public class Audio305726_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives one service instance; here it is written only on the worker thread
	 * after a successful load or expand, and activities read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent creates and uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile Playlist.PlaylistFile playlistStore;
	
	/**
	 * Mirrors the last value passed to setStatus; every broadcast copies its name into the STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a CANCEL arrives, later LOAD and EXPAND requests handled by
	 * this instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audio305726_PlaylistManager() {
		
		super("Audio305726_PlaylistManager");
	}

	// Playlist shared with the activities
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
	 * checks return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so callers need no service
	 * instance; it returns UNKNOWN when nothing has been stored yet, and a stored name that is not
	 * a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305726.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {

			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
	}

	/**
	 * CANCEL is handled here because onStartCommand runs on the main thread, while onHandleIntent
	 * handles intents one after another and would reach it only after the running work ends. Every
	 * intent, CANCEL included, is still passed to the superclass and so is also queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			String action = intent.getAction();

			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305726.PlaylistManager.action.CANCEL".equals(action)) {

				// Remember to cancel any manual loading or expansion
				// that may be running on a worker thread
				cancelled = true;
				
				if (playlistStore != null) {
					
					playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				
				if (playlistBuilder != null) {
					
					playlistBuilder.cancel();
				}
				
				// stopSelf with no start id stops the service whatever other requests are pending.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		
		// A save in progress is left to finish so a file is not cut short, while a load still
		// running or pending is cancelled; the expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			
			if (playlistStore != null
					&& (playlistStore.isRunning()
							|| playlistStore.isPending())) {
				
				playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		
		if (playlistBuilder != null
				&& (playlistBuilder.isRunning()
						|| playlistBuilder.isPending())) {
			
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Each action branch sets its starting status first so the static checks see it, then returns
	 * once its outcome has been broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			Playlist playlist = null;
			String action = intent.getAction();

			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305726.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				
				String filename;
				long maxAge;

				filename = intent
						.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
				
				// Default maximum age is one day.
				maxAge = intent
						.getLongExtra(
								"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);

				// A missing or empty filename fails at once with ERROR_LOADING, and when the name
				// was null the error broadcast carries no filename extra.
				if (filename != null
						&& !"".equals(filename)) {

					playlist = loadPlaylist(filename, maxAge);
				} else {
					
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
					
					return;
				}
				
				// Cancellation is checked after the load returns, so a cancelled load never
				// publishes a playlist; playlistBuilder is only set by an earlier EXPAND on this
				// instance.
				if (cancelled
						|| (playlistStore != null
								&& playlistStore.isCancelled())
						|| (playlistBuilder != null
								&& playlistBuilder.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);
					
					return;
				}

				// The shared currentPlaylist is replaced before PLAYLIST_LOADED is sent, so
				// receivers that call getCurrentPlaylist see the new playlist.
				if (playlist != null) {
					
					if (playlist != null) {
						
						// Broadcast the loaded playlist to any activities that
						// may need to process it
						
						Intent loadedIntent = new Intent();
						loadedIntent
								.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305726.PlaylistManager.broadcast.PLAYLIST_LOADED");
				
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Keep a local reference so it can be used by any other activities
						currentPlaylist = playlist;
						
						loadedIntent
								.putExtra(
										"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
										filename);
						sendBroadcast(loadedIntent);
					}
				} else {

					// Receivers learn why from STATUS: STALE, NOT_FOUND or ERROR_LOADING.
					Intent loadedIntent = new Intent();
					loadedIntent
							.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					loadedIntent.putExtra(
							"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status
									.name());
					loadedIntent.putExtra(
							"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(loadedIntent);
				}

				return;
			}
			
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305726.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				playlist = currentPlaylist;
				
				// Expansion works on the playlist left by a prior LOAD or setCurrentPlaylist;
				// without one it ends in ERROR_EXPANDING with an error broadcast carrying neither
				// filename nor id.
				if (playlist == null) {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(
							null,
							null);
					
					return;
				}
				
				String id = null;
				String filename = null;
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] types;
				boolean save = false;
				int filesId = 0;
				int titlesId = 0;
				int descriptionsId = 0;
				int typesId = 0;

				if (playlist != null) {
					
					id = playlist.id;
				}
				
				// Missing extras default to resource id 0, which getStringArray cannot resolve, so
				// all four array ids must be supplied.
				filesId = intent
						.getIntExtra(
								"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesId = intent
						.getIntExtra(
								"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsId = intent
						.getIntExtra(
								"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				typesId = intent
						.getIntExtra(
								"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				filename = intent
						.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");

				// A null or empty filename leaves save false.
				if (filename != null && !"".equals(filename)) {
					
					save = intent
							.getBooleanExtra(
									"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
				}

				// A CANCEL received before expansion starts reports CANCELLED_EXPANDING with the
				// old playlist's id and leaves currentPlaylist unchanged.
				if (cancelled) {
					
					playlist = null;
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(
							null,
							id);
					
					return;
				}
				
				if (playlist != null) {
					
					Resources res = getResources();
					
					if (res != null) {

						// The expander starts from the current playlist's id and base URL,
						// receives the four resource arrays, and build() produces the new
						// playlist.
						playlistBuilder = new Playlist.PlaylistExpander(
								playlist.id, playlist.baseUrl);
						
						if (playlistBuilder != null) {
						
							files = res.getStringArray(filesId);
							titles = res.getStringArray(titlesId);
							descriptions = res.getStringArray(descriptionsId);
							types = res.getStringArray(typesId);
							
							// Title, description, folder and track type are carried over from the
							// loaded playlist so the expanded one keeps them.
							playlistBuilder.title = playlist.title;
							playlistBuilder.description = playlist.description;
							playlistBuilder.folder = playlist.folder;
							playlistBuilder.trackType = playlist.trackType;
							
							playlist = playlistBuilder.expand(
									files, titles, descriptions, types).build();
						} else {
							
							playlist = null;
						}
					} else {
						
						playlist = null;
					}
				}
				
				// A builder cancelled during expand() reports CANCELLED_EXPANDING even if build()
				// returned a playlist; otherwise a non-null result becomes currentPlaylist and is
				// broadcast with its id.
				if (playlistBuilder == null
						|| !playlistBuilder.isCancelled()) {

					if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						
						Intent expandedIntent = new Intent();
						expandedIntent
								.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305726.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						if (playlist != null) {
							
							// Keep a local reference so it can be used by any other activities
							currentPlaylist = playlist;
							
							expandedIntent
								.putExtra(
										"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						}
						sendBroadcast(expandedIntent);

						// Saving runs after the EXPANDED broadcast on the same worker thread, so
						// status moves on to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							
							savePlaylist(playlist, filename);
						}
					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(
								null,
								id);
					}
				} else {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(
							null,
							id);
				}
				
				return;
			}

			// Writes whatever currentPlaylist holds; a null playlist or a missing filename ends in
			// ERROR_SAVING inside savePlaylist.
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305726.PlaylistManager.action.SAVE".equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				String filename = null;

				playlist = currentPlaylist;
				
				filename = intent
						.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);

				return;
			}
			
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305726.PlaylistManager.action.CANCEL".equals(action)) {
			
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns the parsed playlist only when the file loads without being cancelled or failing and
	 * is fresh enough. Otherwise it returns null, with status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left at LOADING when the load was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		long age = 0;
		long now = 0;
		
		playlistStore = new Playlist.PlaylistFile();
		
		if (playlistStore != null) {
			
			try {
			
				// The current time is taken before the load, so age is measured from the start of
				// the request.
				now = System.currentTimeMillis();
				
				playlistStore.load(
						this, filename);

				if (!playlistStore.isCancelled()
						&& !playlistStore.isFailed()) {

					age = now - playlistStore.lastModified;

					// A maxAge of zero or less turns the check off, and a modification time in the
					// future gives a negative age that counts as stale. Example: with maxAge one
					// day (86400000 ms) and a file modified 90000000 ms ago, age 90000000 exceeds
					// maxAge, so the status is STALE and null is returned.
					if (maxAge > 0
							&& (age < 0
									|| age > maxAge)) {
						
						setStatus(PlaylistStatus.STALE);
					} else {

						playlist = playlistStore.read(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistStore.isFailed()) {

					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Replaces playlistStore with a writer for this playlist, so onDestroy and CANCEL now act on
	 * the save rather than on an earlier load. Success sets SAVED and sends PLAYLIST_SAVED; a null
	 * playlist, an empty filename or an IOException falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
		
			setStatus(PlaylistStatus.SAVING);
			
			playlistStore = new Playlist.PlaylistFile(playlist);
			
			if (playlistStore == null) {
				
				return;
			}
				
			try {
				
				playlistStore.save(
						this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast the saved event so any activities can
				// process the new status
				Intent loadedIntent = new Intent();
				loadedIntent
						.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305726.PlaylistManager.broadcast.PLAYLIST_SAVED");
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedIntent
						.putExtra(
								"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
								filename);
				sendBroadcast(loadedIntent);

				return;
			} catch (IOException e) {

				// Display generic error broadcast below
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// Generic error broadcast for failed saves
		broadcastError(
				filename, null);
	}
	
	/**
	 * commit() writes synchronously, so the stored status is already on disk before any broadcast
	 * that follows it.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		// Persist the status so it can be retrieved later through getStatus
		
		SharedPreferences prefs = getSharedPreferences(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305726.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				
				editor.putString("STATUS", status.name());
				
				editor.commit();
			}
		}
	}
	
	/**
	 * All failure and cancel paths share the ERROR action, and receivers tell them apart by the
	 * STATUS extra, which holds the status set just before the call. The filename and id extras
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String id) {
		
		Intent loadedIntent = new Intent();
		loadedIntent
				.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305726.PlaylistManager.broadcast.ERROR");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS",
				status.name());
		
		if (filename != null) {
		
			loadedIntent
					.putExtra(
							"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
							filename);
		}
		
		if (id != null) {
			
			loadedIntent
					.putExtra(
							"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID",
							id);
		}
		
		sendBroadcast(loadedIntent);
	}
}
