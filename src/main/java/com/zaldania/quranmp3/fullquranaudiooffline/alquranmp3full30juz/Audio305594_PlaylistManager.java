/*
 * Runs playlist jobs (load from file, expand with resource arrays, save to file, cancel) one at a
 * time on the IntentService worker thread, and reports each outcome as a broadcast. The playlist
 * that was loaded or expanded is kept in a static field, so later SAVE or EXPAND intents and other
 * classes use it even after this instance is gone. Every status change is also written to
 * SharedPreferences, which lets the static isXxx helpers read progress without reaching the
 * service. CANCEL is acted on at once in onStartCommand, which sets volatile flags that the worker
 * checks after loading or expanding.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305594_PlaylistManager extends IntentService {

	/**
	 * Request actions matched in onHandleIntent; ACTION_CANCEL is also checked in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305594.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305594.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305594.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305594.PlaylistManager.action.CANCEL";
	
	/**
	 * Outgoing broadcasts all carry CATEGORY_DEFAULT plus a filename, playlist id or status extra,
	 * depending on the outcome.
	 */
	public static final String BROADCAST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305594.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305594.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOTLOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305594.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305594.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Keys for extras read from incoming intents and put on outgoing broadcasts; EXTRA_STATUS
	 * holds a PlaylistStatus name.
	 */
	private static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Key in the PREFS_NAME preferences file under which setStatus stores the current status name.
	 */
	private static final String STATUS = "STATUS";
	private static final String PREFS_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305594.PlaylistManager";
	
	/**
	 * 24 h × 3,600,000 ms = 86,400,000 ms, the default maximum age for a LOAD request.
	 */
	public static final int DAY_MS = 86400000;
	
	/**
	 * Static, so the value outlives this service instance; it is replaced after each successful
	 * load or expansion.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads these on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never reset on this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and save, so a cancel reaches whichever file operation ran last.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	
	
	public Audio305594_PlaylistManager() {
		super("Audio305594_PlaylistManager");
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, or the loader is cancelled or
	 * failed right after open. A failure sets ERROR_LOADING; on a cancel the status stays as the
	 * caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The clock is read before loading, so the age is measured from when the load
				// began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					
					// Example: lastModified two hours before now gives age 7,200,000, within
					// DAY_MS, so the file is read.
					long age = now - loader.lastModified;
					
					// A maxAgeMillisecs of zero or less turns the age check off; a negative age
					// (timestamp later than now) counts as STALE.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.read(this);
						// If read throws, this is skipped and the IOException handler sets
						// ERROR_LOADING, so playlist stays null.
						this.setStatus(PlaylistStatus.FRESH);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Writes the playlist through a new PlaylistFile; a null playlist or a null or empty filename
	 * skips straight to the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				
				// Broadcast intent with saved data.
				Intent intent = new Intent();
				intent.setAction(BROADCAST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				this.sendBroadcast(intent);
				
				// Returning here keeps the ERROR_SAVING path below for bad arguments and
				// IOException only.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * Updates the in-memory field and the preferences copy; commit writes synchronously, so
	 * readStatus elsewhere sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Save status in preferences.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers set the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast error.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(intent);
	}
	
	/**
	 * These helpers read only the persisted status, which stays at its last value until the next
	 * setStatus call.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		else {
			return false;
		}
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		else {
			return false;
		}
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Falls back to UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException for a
	 * stored name that is not a PlaylistStatus constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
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
		// A running save is left alone so the file is not cut off; a load is flagged as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		// An expansion is cancelled whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// LOADING is stored before validation so isLoadingOrExpanding reports true at
				// once.
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means DAY_MS; pass zero or less to accept any age.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked before the result, so a cancel discards even a successfully read
					// playlist; an expander cancelled by an earlier request to this instance also
					// counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist != null) {
						// Broadcast loaded playlist.
						if (playlist != null) {
							// The status stays FRESH from loadPlaylist; the playlist itself goes
							// into the static field, not the broadcast.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Save playlist in a static variable for later retrieval.
							loadedPlaylist = playlist;
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Broadcast not loaded playlist.
						Intent broadcastIntent = new Intent();
						// Receivers use the status extra to tell a missing file from a stale or
						// unreadable one.
						broadcastIntent.setAction(BROADCAST_NOTLOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is NOT_FOUND, STALE or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A null or empty filename is reported as a loading error.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				String playlistId = null;
				Playlist parentPlaylist = null;
				// Expansion works only on the playlist left by an earlier LOAD, EXPAND or
				// setLoadedPlaylist.
				parentPlaylist = loadedPlaylist;
				if (parentPlaylist != null) {
					playlistId = parentPlaylist.id;
				}
				else {
					// Playlist not loaded.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				// Missing extras default to 0, which getStringArray rejects with
				// Resources.NotFoundException, so all four ids must be supplied.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null or empty filename turns saving off.
				final boolean save = (filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				// A CANCEL handled before this intent was dequeued stops the expansion before it
				// starts.
				if (cancelled) {
					// Expanding is cancelled.
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, parentPlaylist.id);
					return;
				}
				else if (parentPlaylist != null) {
					Resources res = this.getResources();
					if (res != null) {
						
						// The expander takes the parent's id, base URL, title, description, folder
						// and track type, then builds a new playlist from the four parallel
						// arrays.
						expander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.baseUrl);
						if (expander != null) {
							
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] types = res.getStringArray(typesResId);
							
							// Copy the parent playlist's details to the expander.
							expander.title = parentPlaylist.title;
							expander.description = parentPlaylist.description;
							expander.folder = parentPlaylist.folder;
							expander.trackType = parentPlaylist.trackType;
							playlist = expander
								.expand(files, titles, descriptions, types)
								.build();
						}
					}
				}
				// Checked after expansion, so a cancel that came in while expanding discards the
				// result.
				if ((expander != null && expander.isCancelled())) {
					
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					// The expanded playlist replaces the static one, so a later SAVE writes the
					// expanded version.
					this.setStatus(PlaylistStatus.EXPANDED);
					
					// Broadcast expanded playlist.
					if (playlist != null) {
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Save playlist in a static variable for later retrieval.
						loadedPlaylist = playlist;
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.sendBroadcast(broadcastIntent);
					}
					
					// Save expanded playlist.
					if (save) {
						// Moves the status on to SAVING and then SAVED or ERROR_SAVING, with its
						// own broadcast.
						savePlaylist(playlist, filename);
					}
				}
				else {
					
					// Reached when resources were unavailable or the expander produced no
					// playlist.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static field holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag belongs to this instance only; a service started later begins with it
				// false.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued here and reaches onHandleIntent, which does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
