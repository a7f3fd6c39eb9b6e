/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread,
 * choosing the step by the intent's action. Each step records its progress as a status that is
 * kept both in a field and in shared preferences, so the static query methods can read it from any
 * context without the service. A load reads a saved playlist file and accepts it only if it is
 * young enough, and an expand rebuilds the shared current playlist from four string-array
 * resources and can then save it. A save writes the current playlist to a file. Results go out as
 * broadcasts carrying the filename, the playlist id or the status.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305651_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305651.PlaylistManager";
	
	private static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305651.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305651.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305651.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305651.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305651.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305651.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305651.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305651.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Set on the main thread by a cancel request and read on the worker thread, hence volatile;
	 * nothing resets it, so any later load or expand handled by the same service instance also
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirror of the persisted status for this instance; broadcastError and the not-loaded
	 * broadcast read it to report the latest outcome.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Shared across the process: a successful, uncancelled load or expand replaces it, and expand
	 * and save both read it as their input, so they need a prior load or setCurrentPlaylist; with
	 * none, expand reports ERROR_EXPANDING and save ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Holds the file task for a load and also for a save; onDestroy and onStartCommand reach into
	 * it from the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistFile loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	
	public Audio305651_PlaylistManager() {
		super("Audio305651_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts here and in isSaving, so during an expansion both queries return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		boolean isLoading = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		
		return isLoading;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		boolean isExpanding = status == PlaylistStatus.EXPANDING;
		
		return isExpanding;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		boolean isSaving = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		
		return isSaving;
	}
	
	// The last status is persisted so other components can query it without binding to the service
	private static PlaylistStatus getStatus(ContextWrapper context) {
		// Stays UNKNOWN when no status has been stored yet in this preferences file.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if(settings != null) {
			if(settings.contains("STATUS") == true) {
				// Enum.valueOf throws IllegalArgumentException for a name that is not a constant;
				// setStatus only ever stores status.name(), so its own values read back unchanged.
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * Returns the playlist only when it is fresh; STALE, NOT_FOUND and ERROR_LOADING all give
	 * null, and a cancelled read leaves the status at LOADING. Example with the default 86,400,000
	 * ms limit: a file changed 3 hours ago has an age of 10,800,000 and is read; one changed 30
	 * hours ago is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		long time;
		long fileAge;
		loadTask = new Playlist.PlaylistFile();
		
		if(loadTask != null) {
			try {
				// The time is taken before load() so the age is measured from the start of the
				// request.
				time = System.currentTimeMillis();
				loadTask.load(this, filename);
				
				// If the header read was cancelled, the status stays LOADING; if it failed, it
				// becomes ERROR_LOADING. Either way null is returned.
				if(loadTask.isCancelled() == false && loadTask.isFailed() == false) {
					// load() has set lastModified by this point; a timestamp later than time gives
					// a negative age, which counts as STALE unless the max age is zero or less.
					fileAge = time - loadTask.lastModified;
					
					// A non-positive max age means the saved playlist never expires
					if(maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
						playlist = loadTask.read(this);
						setStatus(PlaylistStatus.FRESH);
						
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(loadTask.isFailed() == true) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				// Must come before the IOException catch, since FileNotFoundException is a
				// subclass of it; a missing file is NOT_FOUND, not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename writes nothing and ends in ERROR_SAVING with an
	 * error broadcast. On success the status is SAVED and PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent intent;
		
		if(playlist != null) {
			if(filename != null && "".equals(filename) == false) {
				setStatus(PlaylistStatus.SAVING);
				
				// Replacing loadTask lets a cancel request reach the save task through the same
				// field.
				loadTask = new Playlist.PlaylistFile(playlist);
				
				if(loadTask != null) {
					try {
						loadTask.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						
						intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME, filename);
						
						sendBroadcast(intent);
						
					} catch (IOException e) {
						e.printStackTrace();
						
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);
					}
				}
				
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes before it returns, so the stored status is already updated when the
	 * broadcast that follows is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status so a receiver can tell which step failed or was cancelled; the
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A pending or running load is marked cancelled, but not while the status is SAVING, so a
		// save already under way is left to finish.
		if(status != PlaylistStatus.SAVING 
		   && loadTask != null && (loadTask.isPending() == true || loadTask.isRunning() == true)) {
			
			loadTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		
		if(expandTask != null && (expandTask.isRunning() == true || expandTask.isPending() == true)) {
			expandTask.cancel();
		}
		
		super.onDestroy();
	}
	
	// Cancel requests are handled here, before they wait in the intent queue
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The flag and both tasks are marked before stopSelf; the cancel intent is still handed to
		// super, so it also queues, and its branch in onHandleIntent does nothing.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()) == true) {
			cancelled = true;
			
			if(loadTask != null) {
				loadTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			
			if(expandTask != null) {
				expandTask.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcastIntent;
		Playlist playlist = null;
		String filename;
		long timeMillisecs;
		String playlistId;
		Resources resources;
		boolean saveAfterExpanding;
		int filesId, titlesId, descriptionsId, trackTypesId;
		
		if(intent != null) {
			if(ACTION_LOAD.equals(intent.getAction()) == true) {
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24 hours: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				timeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				
				if(filename != null && "".equals(filename) == false) {
					playlist = loadPlaylist(filename, timeMillisecs);
				
					// The load counts as cancelled if the flag is set or either task reports
					// cancellation; CANCELLED_LOADING then replaces whatever status loadPlaylist
					// set.
					if(cancelled == false 
					   && (loadTask == null || loadTask.isCancelled() == false) 
					   && (expandTask == null || expandTask.isCancelled() == false)) {
					
						if(playlist != null) {
							if(playlist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = playlist;
								
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								
								sendBroadcast(broadcastIntent);
							}
							
						} else {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status says why there is no playlist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							
							sendBroadcast(broadcastIntent);
						}
					
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					
				} else {
					// A null or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if(ACTION_EXPAND.equals(intent.getAction()) == true) {
				// EXPANDING is stored before checking that a current playlist exists, so the
				// queries report expanding even on that error path.
				setStatus(PlaylistStatus.EXPANDING);
				
				playlist = currentPlaylist;
				
				if(playlist != null) {
					// Taken from the input playlist before playlist is replaced by the expanded
					// copy, so error broadcasts carry the input's id.
					playlistId = playlist.id;
					// A missing id reads as 0, and getStringArray(0) throws
					// Resources.NotFoundException, which this method does not catch, so all four
					// resource-id extras must be supplied.
					filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// A missing (null) or empty filename turns saving off.
					if("".equals(filename = intent.getStringExtra(EXTRA_FILENAME)) == false && filename != null && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true) {
						saveAfterExpanding = true;
					
					} else {
						saveAfterExpanding = false;
					}
					
					// Checked before any resource is read, so a cancel that arrived earlier skips
					// the expansion entirely.
					if(cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					
					} else if(playlist != null && (resources = getResources()) != null) {
						expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						
						if(expandTask != null) {
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
							
							// The description, title, folder and track type are copied from the
							// input so the rebuilt playlist keeps them.
							expandTask.description = playlist.description;
							expandTask.title = playlist.title;
							expandTask.folder = playlist.folder;
							expandTask.trackType = playlist.trackType;
							
							playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
							
						} else {
							playlist = null;
						}
						
					} else {
						playlist = null;
					}
					
					// Cancellation is checked first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build() returned a playlist, and currentPlaylist
					// stays unchanged.
					if(expandTask != null && expandTask.isCancelled() == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if(playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							sendBroadcast(broadcastIntent);
						}
						
						// The save runs after the EXPANDED broadcast; savePlaylist then moves the
						// status to SAVING and on to SAVED or ERROR_SAVING.
						if(saveAfterExpanding == true) {
							savePlaylist(playlist, filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
				} else {
					// With no current playlist the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if(ACTION_SAVE.equals(intent.getAction()) == true) {
				// savePlaylist sets SAVING again when its inputs are valid, or ERROR_SAVING when
				// they are not.
				setStatus(PlaylistStatus.SAVING);
				
				playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);

			} else if(ACTION_CANCEL.equals(intent.getAction()) == true) {
				
			}
		}
	}

}
