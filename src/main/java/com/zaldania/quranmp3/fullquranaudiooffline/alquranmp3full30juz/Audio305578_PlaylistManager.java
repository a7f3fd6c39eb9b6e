/*
 * Runs playlist work on a background worker: loading a saved playlist file subject to a maximum
 * age, expanding the loaded playlist with track data from string-array resources, and saving it
 * back to a file. Each request arrives as an Intent action and reports its outcome through a
 * broadcast, while every status change is also written to private SharedPreferences so other
 * components can poll it through the static is-methods. The playlist last loaded or expanded sits
 * in a static field shared across the process, and expand and save both work on it. Cancel
 * requests arrive on the main thread and flag the loader or expander in flight.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305578_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file that holds the last status under PREF_STATUS; updateStatus
	 * writes it and readStatus reads it.
	 */
	public static final String PREFS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305578.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	public static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305578.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305578.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305578.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305578.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305578.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305578.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Sent for every failure, not only expansion: load, save and cancellation errors use it too,
	 * and EXTRA_STATUS tells them apart.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDING_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305578.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305578.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLIS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RESID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	
	/**
	 * Process-wide playlist, set by a successful load or expand and read by expand and save. It is
	 * not persisted, so in a new process it stays null until a load succeeds.
	 */
	private static Playlist loadedPlaylist;
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	static void setCurrentPlaylist(Playlist p) {
		loadedPlaylist = p;
	}
	
	
	/**
	 * Points to whichever file operation ran last, load or save. onDestroy and onStartCommand read
	 * these from the main thread while the worker thread sets them, hence volatile.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a cancel request and never cleared in this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio305578_PlaylistManager() {
		super(Audio305578_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns the playlist only when the file loaded and is fresh; otherwise returns null and
	 * leaves the reason in status. A ttl of 0 or less accepts any age. Example: ttl 86,400,000 (24
	 * h) and a file 25 h old gives age 90,000,000 > ttl, so STALE and null. A lastModified later
	 * than now gives a negative age, also STALE.
	 */
	private Playlist loadPlaylist(String filename, long ttl) {
		Playlist p = null;
		
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
						
				// A cancelled load that throws nothing leaves the status unchanged. The caller
				// checks for cancellation afterwards. A failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.lastModified;
					
					if (ttl <= 0 || (age >= 0 && age <= ttl)) {
						p = loader.read(this);
						updateStatus(PlaylistStatus.FRESH);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();					
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	/**
	 * Writes playlist to filename and announces PLAYLIST_SAVED. A null playlist or an empty name
	 * fails before any write. SAVING is set before the write so that onDestroy leaves the running
	 * save alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			
			updateStatus(PlaylistStatus.SAVED);
			
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
	    	sendBroadcast(i);
	    	
		} catch (IOException e) {
			e.printStackTrace();
			
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the field first because broadcastError copies status into EXTRA_STATUS, so callers must
	 * update before broadcasting. commit() writes synchronously, so a component polling readStatus
	 * sees the new value at once.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_EXPANDING_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
    	sendBroadcast(i);
	}
	
	/**
	 * These read the persisted status rather than the field, so any component can call them
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as both loading and saving, since an expand may end with a save.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A missing key gives UNKNOWN; a stored string that names no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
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
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
		
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default is 86,400,000 ms; a value of 0 or less accepts a file of any age.
				long TTL = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 24 * 60 * 60 * 1000); // 24 hours
								
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist p = loadPlaylist(filename, TTL);
						
				// Any cancel flag counts, including the instance-wide one, and overrides whatever
				// loadPlaylist returned.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (p != null)	{
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Published before the broadcast so receivers can read it through
					// getCurrentPlaylist().
					loadedPlaylist = p;
					i.putExtra(EXTRA_FILENAME, filename);
			    	sendBroadcast(i);
			    	
				} else {
					// Not cancelled but nothing loaded: status already holds the reason, such as
					// STALE or NOT_FOUND, and goes out with the filename.
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
			    	sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				
				if (loadedPlaylist != null) {
					// Captured before expansion so error broadcasts name the playlist that was
					// being expanded.
					String loadedPlaylistId = loadedPlaylist.id;
					// Missing resource-id extras default to 0, and getStringArray(0) then throws
					// Resources.NotFoundException.
					int filesId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
					
					String fn = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename turns saving off.
					boolean save = fn != null && !"".equals(fn)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources classResources = getResources();
						if (classResources != null) {
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.baseUrl);
							if (expander != null) {
						    	String[] filenames = classResources.getStringArray(filesId);
						    	String[] titles = classResources.getStringArray(titlesId);
						    	String[] descriptions = classResources.getStringArray(descsId);
						    	String[] types = classResources.getStringArray(typesId);
	
						    	// The constructor takes only id and base URL, so the remaining
						    	// metadata is copied over by hand.
						    	expander.title = loadedPlaylist.title;
						    	expander.description = loadedPlaylist.description;
						    	expander.folder = loadedPlaylist.folder;
						    	expander.trackType = loadedPlaylist.trackType;
						    	
						    	expandedPlaylist = expander.expand(filenames, titles, descriptions, types).build();
							}
						}
					}

					// Cancellation wins even when expand built a playlist; that result is dropped
					// and loadedPlaylist stays as it was.
					if ((expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
						
					} else if (expandedPlaylist != null)	{
							// The shared playlist is replaced before the broadcast so receivers
							// read the expanded one. The optional save runs afterwards, so
							// EXPANDED is followed by SAVING and then SAVED or ERROR_SAVING.
							updateStatus(PlaylistStatus.EXPANDED);
							
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					    	sendBroadcast(i);
					    	
					    	if (save) {
					    		savePlaylist(expandedPlaylist, fn);
					    	}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				} else {
					// No earlier load published a playlist, so there is nothing to expand, and the
					// error carries neither filename nor id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever load or expand last published; if that is null, savePlaylist ends
				// in ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				// After the flags are set the service stops; onDestroy then cancels the loader or
				// expander again only if it is still pending or running, and leaves a load alone
				// while status is SAVING.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
