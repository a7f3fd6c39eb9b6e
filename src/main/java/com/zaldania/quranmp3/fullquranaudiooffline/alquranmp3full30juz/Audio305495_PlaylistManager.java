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
 * Runs each intent one at a time on a worker thread, so load, expand and save never overlap.
 * Results go out as broadcasts, and the status is also stored in shared preferences.
 */
public class Audio305495_PlaylistManager extends IntentService
{
	// Intents we can accept
	public static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305495.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305495.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305495.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305495.PlaylistManager.action.CANCEL";

	// Broadcasts we can send
	public static final String BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305495.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305495.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305495.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305495.PlaylistManager.broadcast.ERROR";

	// Intent extras we can add to the above actions and broadcasts
	public static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_MAX_AGE_MILLISECOND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PERSIST_FILE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305495.PlaylistManager";
	public static final String PERSIST_STATUS = "STATUS";

    // The most recently loaded or expanded playlist
    private static Playlist currentPlaylist;
    
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    
    public Audio305495_PlaylistManager() {
    	super("Audio305495_PlaylistManager");
    }
    
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    

    static void setCurrentPlaylist(Playlist pl) {
    	currentPlaylist = pl;
    }
    
    
    /**
     * Updates both the field (read by sendErrorBroadcast) and the stored copy (read by the static
     * helpers). commit() writes synchronously, so the value is stored before the next step runs.
     */
    private void persistStatus(PlaylistStatus status) {
		this.status = status;
		// Persist status in shared preferences so it can be read statically
    	SharedPreferences prefs = getSharedPreferences(PERSIST_FILE, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor prefEditor = prefs.edit();
    		if (prefEditor != null) {
    			prefEditor.putString(PERSIST_STATUS, status.name());
    			prefEditor.commit();
    		}
    	}    	
    }
    
    
    /**
     * Returns null if the file is missing, fails, is cancelled or is stale. A cancelled load sets
     * no status, so the caller's LOADING stays in place; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before the load, so time spent reading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					// The load was cancelled or failed, so don't bother with the playlist
					if (playlistFile.isFailed()) {
						persistStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					long ageMS = now - playlistFile.lastModified;
					// A maxAge of 0 or less turns off the age check. A negative age (timestamp in
					// the future) counts as stale. Example: maxAge 86400000 and a file 25h old
					// gives ageMS 90000000, which is STALE.
					if (maxAge > 0L && (ageMS < 0L || ageMS > maxAge)) {
						// We read the playlist file OK but it is older than our chosen maximum age
						persistStatus(PlaylistStatus.STALE);
					}
					else {
						// We read the playlist OK and it is fresh
						pl = playlistFile.read(this);
						persistStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				persistStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				persistStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	

    /**
     * Success sends SAVED and returns early. A null playlist, a null or empty filename, or an
     * IOException ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && ! "".equals(filename)) {
	    	persistStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(pl);
			if (playlistFile == null) {
				return;		// Just give up and don't save the playlist
			}
			try {
				playlistFile.save(this, filename);
				persistStatus(PlaylistStatus.SAVED);
				// Broadcast a notification of the successful save
				Intent i = new Intent();
				i.setAction(Audio305495_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(Audio305495_PlaylistManager.EXTRA_FILENAME, filename);
				this.sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		persistStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

    
    /**
     * EXTRA_STATUS comes from the status field, so set the status before calling this.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
		// Broadcast a notification of the error
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(i);
    }
    
    
    static boolean isExpanding(ContextWrapper ctw) {
		return (readStatus(ctw) == PlaylistStatus.EXPANDING);
	}
    
    
    static boolean isLoading(ContextWrapper ctw) {
		PlaylistStatus s = readStatus(ctw);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

    
    static boolean isSaving(ContextWrapper ctw) {
		PlaylistStatus s = readStatus(ctw);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

    
    /**
     * Returns UNKNOWN when no status has been stored yet. It is static so other components can ask
     * without starting the service.
     */
    private static PlaylistStatus readStatus(ContextWrapper ctw) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = ctw.getSharedPreferences(PERSIST_FILE, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PERSIST_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PERSIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }

    
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	/**
	 * A save in progress is left alone. Otherwise a pending or running load is marked cancelled. A
	 * pending or running expansion is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			// LOAD the playlist file and prepare to play the specified item
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				persistStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECOND, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					persistStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
				else {
					Playlist pl = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than NOT_LOADED.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						persistStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else if (pl == null) {
						// Broadcast a notification of the failure to load, with the status set while loading
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// At this point the status is whatever loadPlaylist left: STALE,
						// NOT_FOUND or ERROR_LOADING.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(i);
					}
					else {
						if (pl != null) {
							// Broadcast a notification of the loaded playlist
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success, so a failed load keeps
							// the previous playlist.
							currentPlaylist = pl;
							i.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(i);
						}
					}
				}
			}
			
			// EXPAND the currently loaded playlist with the item arrays from the resources
			else if (ACTION_EXPAND.equals(action)) {
				persistStatus(PlaylistStatus.EXPANDING);
				// Use the last loaded playlist (if any available)
				Playlist pl = null;
				// The static is read once, so a change to currentPlaylist during this pass does
				// not affect it.
				Playlist inPL = currentPlaylist;
		    	int resFiles = 0;
		    	int resTitles = 0;
		    	int resDescriptions = 0;
		    	int resTrackTypes = 0;
		    	String filename = null;
		    	boolean saveAfterExpanding = false;
		    	String expandingPlaylistId = null;
		    	boolean cancelReported = false;
				if (inPL != null) {
					// expandingPlaylistId holds the id of the playlist being expanded
					expandingPlaylistId = inPL.id;
					// The input PL might be being expanded before being saved
			    	resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	resDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	resTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	filename = intent.getStringExtra(EXTRA_FILENAME);
			    	// Saving needs both the flag and a filename that is not empty.
			    	saveAfterExpanding = (filename != null && ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, inPL.id);
						cancelReported = true;
					}
					else if (inPL != null) {
						Resources res = this.getResources();
						if (res != null) {
							// Expand this playlist and use it for future plays
							playlistBuilder = new Playlist.PlaylistExpander(inPL.id, inPL.baseUrl);
							if (playlistBuilder != null) {
								playlistBuilder.title = inPL.title;
								playlistBuilder.description = inPL.description;
								playlistBuilder.folder = inPL.folder;
								playlistBuilder.trackType = inPL.trackType;
								// Get string arrays from res files
								String[] files = res.getStringArray(resFiles);
								String[] titles = res.getStringArray(resTitles);
								String[] descriptions = res.getStringArray(resDescriptions);
								String[] trackTypes = res.getStringArray(resTrackTypes);
								pl = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// Now we return the result and make some noise about it
				if (inPL == null) {
					// There is no loaded playlist to expand
					persistStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
				else if (cancelReported) {
					// The cancellation has already been reported above
					;
				}
				else if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					// The expansion was cancelled
					persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, expandingPlaylistId);
				}
				else if (pl == null) {
					// We have an inPL ID but no Playlist object, so we didn't expand
					persistStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, expandingPlaylistId);
				}
				else {
					persistStatus(PlaylistStatus.EXPANDED);
					if (pl != null) {
						// Broadcast a notification of the expanded playlist
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = pl;
						i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						this.sendBroadcast(i);
					}
					// Optionally save this new expanded playlist to disk for future reloading
					if (saveAfterExpanding) {
						// The save runs after the EXPANDED broadcast, so listeners learn of the
						// expansion even if the save then fails.
						savePlaylist(pl, filename);
					}
				}
			}
			
			// SAVE to disk the current playlist
			else if (ACTION_SAVE.equals(action)) {
				persistStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// onStartCommand() does the work needed to cancel since it runs
				// before the hand-off to onHandleIntent()
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	    	String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can stop a load or
			// expansion already running on the worker. Nothing shown here ever resets cancelled to
			// false.
			if (ACTION_CANCEL.equals(action)) {
				// We've been asked to cancel; abort any active loads or expansions and stop
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// Stop this service immediately
				stopSelf();
			}
		}
		// super still queues the CANCEL intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
