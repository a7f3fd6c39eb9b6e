/*
 * Loads a playlist from a local file, expands the current playlist from string-array resources,
 * and saves a playlist to a file, each triggered by an intent action and reported back by
 * broadcast. The loaded or expanded playlist is kept in a static field, so EXPAND and SAVE work on
 * whatever the last successful LOAD or EXPAND left there. Each status change is written to private
 * SharedPreferences, which the static isLoading, isExpanding and isSaving checks read from any
 * context. CANCEL is caught in onStartCommand, which marks the active store and expander cancelled
 * so the worker thread sees it.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305542_PlaylistManager extends IntentService {
	/**
	 * Replaced on each load and save; volatile because onStartCommand and onDestroy on the main
	 * thread touch it while onHandleIntent's worker thread is using it.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by the CANCEL action and checked by LOAD and EXPAND on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	public Audio305542_PlaylistManager() {
		super("Audio305542_PlaylistManager");
		
		// Each instance starts at UNKNOWN in memory; the status persisted by an earlier instance
		// is not read back here.
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio305542_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Reads the persisted status rather than a field, so it reflects the last status written by
	 * any instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as saving too, since an EXPAND can end with a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent can be null when the system restarts the service.
		if (intent != null) {
			final String action = intent.getAction();
			final boolean cancelling = 
					"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305542.PlaylistManager.action.CANCEL"
					.equals(action);
			
		    // Handled here because onHandleIntent takes intents one at a time on a worker thread,
		    // so a queued CANCEL would run only after the work it is meant to stop.
		    if (cancelling) {
		    	cancelled = true; 
				
		    	if (playlistStore != null) {
		    		playlistStore.state = 
		    			Playlist.PlaylistFile.LoaderState.CANCELLED;
		    	}
		    	
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		// The CANCEL intent still goes to the queue; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called when the IntentService is started. Processes the LOAD, EXPAND 
	 * and SAVE actions. 
	 * 
	 * @param intent the action to process
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305542.PlaylistManager.action.LOAD"
					.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				String filename = 
						intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
				// Default maximum age is one day.
				long maxAgeMillis = intent.getLongExtra(
						"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);
				boolean success = false;
				Playlist playlist = null;
				
				// A null or empty filename skips loading and reports ERROR_LOADING through the
				// generic ERROR broadcast.
				if (filename != null && !"".equals(filename)) {
					playlist = this.loadPlaylist(filename, maxAgeMillis); 
						
					// Cancellation is checked before the null result, so a cancelled load, which
					// also returns null, reports CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
					if (cancelled || (playlistStore != null && 
							playlistStore.isCancelled()) || (playlistExpander != null && 
							playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null); 
					} else if (playlist == null) {
						// The status sent is whatever loadPlaylist left: NOT_FOUND, STALE or
						// ERROR_LOADING.
						Intent errorBroadcast = new Intent();
						errorBroadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); 
						errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						errorBroadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", 
								this.status.name());
						errorBroadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", 
								filename);
						this.sendBroadcast(errorBroadcast);
					} else {
						success = true;
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING); 
					this.broadcastError(filename, null); 
				}
				
				if (success && playlist != null) {
					Intent loadedBroadcast = new Intent();
					loadedBroadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305542.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so a receiver calling getCurrentPlaylist gets
					// the new playlist; the status stays as loadPlaylist set it, FRESH.
					Audio305542_PlaylistManager.setCurrentPlaylist(playlist); 
					loadedBroadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", 
							filename);
					this.sendBroadcast(loadedBroadcast);
				}
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305542.PlaylistManager.action.EXPAND"
					.equals(action)) {
				// Works on the static current playlist; if no LOAD or EXPAND has stored one, the
				// else branch at the end reports ERROR_EXPANDING with no filename or id.
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist inputPlaylist = 
						Audio305542_PlaylistManager.getCurrentPlaylist();
				String inputId = null;
				Playlist expandedPlaylist = null;
				
				if (inputPlaylist != null) {
					inputId = inputPlaylist.id;
					
					// The four resource ids must be supplied by the caller; each defaults to 0
					// when the extra is absent.
					int filesResId = intent.getIntExtra(
							"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
							"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
					// A null or empty filename turns the save off.
					boolean saveAfterExpanding = 
							(filename != null && !"".equals(filename) && 
							intent.getBooleanExtra(
							"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)); 
					
					// Checked once before expanding; a cancel that arrives during expansion is
					// caught afterwards through playlistExpander.isCancelled().
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, inputPlaylist.id);
					} else if (inputPlaylist != null) {
						Resources resources = this.getResources();
						
						if (resources != null) {
							// Kept in the field, not only a local, so onStartCommand and onDestroy
							// can cancel it while expand runs.
							playlistExpander = new Playlist.PlaylistExpander(
									inputPlaylist.id, inputPlaylist.baseUrl);
							
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								Playlist.PlaylistExpander expander = 
										playlistExpander;
								// The expander starts from the input playlist's id and base URL
								// and takes its description, title, folder and track type before
								// the arrays are applied.
								expander.description = inputPlaylist.description;
								expander.title = inputPlaylist.title;
								expander.folder = inputPlaylist.folder;
								expander.trackType = inputPlaylist.trackType;
								
								expandedPlaylist = expander.expand(files, titles, 
										descriptions, trackTypes).build();
							}
						}
					}
						
					// The order matters: an early cancellation was already broadcast, so this
					// branch stops it being reported twice.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported before expanding.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, inputId);
					} else if (expandedPlaylist == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, inputId); 
					} else {
						// EXPANDED is set before any save; savePlaylist then moves the status on
						// to SAVING and then SAVED or ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305542.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); 
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, as in LOAD, and before the save so SAVE
							// requests that follow work on the expanded playlist.
							Audio305542_PlaylistManager.setCurrentPlaylist(expandedPlaylist); 
							expandedBroadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", 
									expandedPlaylist.id);
							this.sendBroadcast(expandedBroadcast);
						}
						
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null); 
				}
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305542.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves the static current playlist; a null playlist or an empty filename leads
				// savePlaylist to report ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = 
						Audio305542_PlaylistManager.getCurrentPlaylist();
				String filename = 
						intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");

				this.savePlaylist(playlist, filename);
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305542.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads a playlist from a local file. 
	 * 
	 * @param filename the name of a local file to load
	 * @param maxAgeMillis the maximum age of the file; zero or less 
	 *        accepts any age
	 * @return returns a new Playlist instance created by loading 
	 *         the specified file, or null if the file is missing, 
	 *         too old or could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Example: with the default one-day limit of 86,400,000 ms, a file modified two hours
		// before the load has age 7,200,000, so it is read and marked FRESH; a file two days old,
		// or one stamped later than the current time (negative age), is STALE unless maxAgeMillis
		// is zero or less.
		Playlist newPlaylist = null;
		playlistStore = new Playlist.PlaylistFile();
		
		if (playlistStore != null) {
			try {
				// Taken before the load so the time spent loading is not added to the file's age.
				long currentTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				
				// A cancelled load returns null and leaves the status unchanged; a failed one sets
				// ERROR_LOADING.
				if (!(playlistStore.isCancelled() || playlistStore.isFailed())) {
					long modifiedTime = playlistStore.lastModified;
					long age = (currentTime - modifiedTime);
					
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						// FRESH is set once the age check passes; a null result from read still
						// reaches the caller as null.
						newPlaylist = playlistStore.read(this);
						this.setStatus(PlaylistStatus.FRESH);
					} else {
						this.setStatus(PlaylistStatus.STALE); 
					}
				} else if (playlistStore.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND); 
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING); 
			}
		}
		
		return newPlaylist;
	}

	/**
	 * Reports through broadcasts only: PLAYLIST_SAVED with the filename on success, otherwise
	 * ERROR_SAVING through the ERROR broadcast for a null playlist, an empty filename or an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING); 
			// Replaces any load store, so a later onDestroy during SAVING finds this store and
			// leaves it alone.
			playlistStore = new Playlist.PlaylistFile(playlist); 
				
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					success = true;
					this.setStatus(PlaylistStatus.SAVED); 
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (success) {
			Intent successBroadcast = new Intent();
			successBroadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305542.PlaylistManager.broadcast.PLAYLIST_SAVED"); 
			successBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			successBroadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", 
					filename);
			this.sendBroadcast(successBroadcast);
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING); 
			this.broadcastError(filename, null); 
		}
	}
	
	/**
	 * Keeps the status in memory for this instance's broadcasts and persists it by enum name under
	 * "STATUS"; commit writes synchronously, so a status read right after this call sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences prefs = this.getSharedPreferences(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305542.PlaylistManager", 
				MODE_PRIVATE);
		
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name()); 
				editor.commit();
			}
		}
	}
	
	/**
	 * The stored string is the enum name written by setStatus, which valueOf turns back into the
	 * constant; with no key stored, UNKNOWN is returned.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305542.PlaylistManager", 
				MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) { 
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * The STATUS extra is the current in-memory status, so callers set the status before calling;
	 * filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305542.PlaylistManager.broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", 
				this.status.name());
		
		if (filename != null) {
			errorBroadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", 
					filename);
		}

		if (playlistId != null) {
			errorBroadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId);
		}
		
		this.sendBroadcast(errorBroadcast);
	}
	
	/**
	 * Called when the service is stopped. Initiates cancellation of 
	 * any playlist loading or expanding that has not already completed.
	 */
	@Override
	public void onDestroy() {
		// While saving, the store is not marked cancelled; otherwise a pending or running load is.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isPending() || 
					playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED; 
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending() || 
				playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
}
