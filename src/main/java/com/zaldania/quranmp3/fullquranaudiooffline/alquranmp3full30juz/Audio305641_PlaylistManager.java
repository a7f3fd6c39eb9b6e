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
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on a worker thread. It
 * mirrors each step into SharedPreferences, so the UI can poll progress with
 * isLoading/isExpanding/isSaving even when it was not around for the broadcasts.
 */
public class Audio305641_PlaylistManager extends IntentService {
	
	/**
	 * Static so it outlives each service instance. The UI reads it through getCurrentPlaylist() after a
	 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
	 */
	private static Playlist	currentPlaylist;		// Keep track of loaded/expanded playlist.
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this object
	 * while onHandleIntent is using it on the worker thread.
	 */
	private volatile Playlist.PlaylistFile		loader;			// Object that controls/accesses playlist on disk.
	private volatile Playlist.PlaylistExpander	expander;		// Object that controls playlist expansion.
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean					cancelled;		// Has user cancelled the current work?
	private volatile PlaylistStatus		status = PlaylistStatus.UNKNOWN;
	
	
    //--- Public constructors ---
	
    /** Construct. */
    public Audio305641_PlaylistManager() {
        super("Audio305641_PlaylistManager");
    }
    
    //--- Public accessors -------------------------------------------------------------------------------------------------------------
    
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    

    //--- Private loading/saving code --------------------------------------------------------------------------------------------------
    
    /**
     * Load the given file as a playlist.
     * @param	pFilename		file to load as a playlist.
     * @param	maxAgeMillisecs	maximum age of file loaded, if greater than zero.
     * @return	the loaded playlist, or null if unable to load.
     */
    private Playlist loadPlaylist(String pFilename, long maxAgeMillisecs) {

    	// Returns null when the file is missing, unreadable, stale, cancelled or failed. The
    	// caller tells these apart through the status.
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistFile();
        if (loader != null) {
        	try {
        		// The time is taken before open() so that the time spent opening does not count
        		// toward the file's age.
        		long now = System.currentTimeMillis();
        		loader.load(this, pFilename);
        		if (!loader.isCancelled() && !loader.isFailed()) {
        			long ageMillisecs = now - loader.lastModified;
        			// A maxAge of zero or less turns the age check off. A negative age, where the
        			// file is modified after now, counts as stale. Example: with the default
        			// 86400000 ms (24 h), a file modified 25 h ago is STALE and nothing is read.
        			if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
        				playlist = loader.read(this);
    					setStatus(PlaylistStatus.FRESH);
        			}
        			else {
        				setStatus(PlaylistStatus.STALE);
        			}
        		}
        		else if (loader.isFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	}
        	catch (FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
        	}
        	catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        
        return playlist;
    }
    
    /** 
     * Utility method for setting shared loaded playlist.
     * @param pPlaylist
     */
    static void setCurrentPlaylist(Playlist pPlaylist) {
    	currentPlaylist = pPlaylist;
    }
    
    /** 
     * Save the current playlist.
     */
    private void savePlaylist(Playlist pPlaylist, String pFilename) {

    	// A null or empty filename, or a null playlist, falls through to ERROR_SAVING and an error
    	// broadcast.
    	if (pPlaylist != null && pFilename != null && !"".equals(pFilename)) {
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistFile(pPlaylist);
            if (loader == null) {
            	return;
            }
            try {
            	loader.save(this, pFilename);
            	setStatus(PlaylistStatus.SAVED);
    					
            	// Send a completion message to UI.
            	Intent broadcastIntent = new Intent();
            	broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305641.PlaylistManager.broadcast.PLAYLIST_SAVED");
            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", pFilename);
            	sendBroadcast(broadcastIntent);
            	return;
            }
            catch (IOException e) {
            	// Ignore & handle below.
            	e.printStackTrace();
            }
    	}
    	
		// Shouldn't get here if all went OK...
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(pFilename, null);

    }

    
    //--- Private utility --------------------------------------------------------------------------------------------------------------
    
    
    /**
     * Update status in persistent store so that UI can keep track of backgrounded work.
     * @param pStatus
     */
    private void setStatus(PlaylistStatus pStatus) {

    	status = pStatus;
    	
        // The same preference file and "STATUS" key as getStatus(); both must change together.
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305641.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", pStatus.name());
                // commit() writes synchronously, so a getStatus() call made right after sees the
                // new value.
                editor.commit();
            }
        }
    }
    
    
    /**
     * Let UI thread know that we encountered an error.
     * @param pFilename		Filename being operated on when error occurred (if any or not null).
     * @param pPlaylistId	Playlist ID being operated on when error occurred (if any or not null).
     */
    private void broadcastError(String pFilename, String pPlaylistId) {
    	
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305641.PlaylistManager.broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Reports the status that was last set, so callers must call setStatus before
    	// broadcasting.
    	broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
    	if (pFilename != null) {
    		broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", pFilename);
    	}
    	if (pPlaylistId != null) {
    		broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", pPlaylistId);
    	}
    	sendBroadcast(broadcastIntent);

    }
    
    /**
     * Is expanding persistent manager running?
     * @param pContext
     */
    static boolean isExpanding(ContextWrapper pContext) {
    	return getStatus(pContext) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Is loading persistent manager running?
     * @param pContext
     */
    static boolean isLoading(ContextWrapper pContext) {
    	PlaylistStatus s = getStatus(pContext);
    	// EXPAND counts as loading because it produces the playlist that LOAD would otherwise
    	// supply.
    	return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;	// can be loading and expanding
    }
    
    /**
     * Is saving persistent manager running?
     * @param pContext
     */
    static boolean isSaving(ContextWrapper pContext) {
    	PlaylistStatus s = getStatus(pContext);
    	// EXPAND counts as saving because it may save right after expanding.
    	return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;	// can be expanding and saving
    }
    
    
    /** 
     * Get the current status of playlist manager in its persistent store 
     * @param pContext
     */
    private static PlaylistStatus getStatus(ContextWrapper pContext) {

    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = pContext.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305641.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored name must match a PlaylistStatus constant, or valueOf throws
            // IllegalArgumentException.
            String statusName = prefs.getString("STATUS", status.name());
        	status = PlaylistStatus.valueOf(statusName);
        }
        else {
        	// With no stored status, for example before the first request, the result is UNKNOWN.
        	status = PlaylistStatus.UNKNOWN;
        }
        return status;
    }



    //--- Service lifecycle ------------------------------------------------------------------------------------------------------------
    
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    
    /**
     * A save in progress is left to finish so the file on disk is not left half written. Only
     * opening or reading is cancelled.
     */
    @Override
    public void onDestroy() {
    	
    	// Cancel loading work, but let saving finish.
    	if ( status != PlaylistStatus.SAVING && 
    		 loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    	}
        
    	// Cancel expansion if it is still in progress.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }

        super.onDestroy();
    }
    
    
    @Override
	protected void onHandleIntent(Intent pIntent) {
    	
        if (pIntent != null) {
        	
            String action = pIntent.getAction();
            
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305641.PlaylistManager.action.LOAD".equals(action)) {
            	
            	setStatus(PlaylistStatus.LOADING);
            	String filename = pIntent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
            	// When the extra is absent, the maximum age defaults to one day.
            	long maxAge = pIntent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            	if (filename != null && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAge);
                	// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                	// even if a playlist was read.
                	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
                	else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305641.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is stored before the broadcast, so receivers
							// calling getCurrentPlaylist() see the new one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
					    }
                	}
                	else {	// !cancelled && playlist == null 
    					Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// The status here can be NOT_FOUND, STALE or ERROR_LOADING. It stays
    					// LOADING when the loader reported cancellation without an exception.
    					broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());	// Output in case of error
    					broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);		// Output in case of error
    					sendBroadcast(broadcastIntent);
                	}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	
            }            
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305641.PlaylistManager.action.EXPAND".equals(action)) {
            	
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist compact = currentPlaylist;
            	if (compact != null) {
                	Playlist playlist = null;
                	// The ID is kept for error broadcasts after expansion.
                	String compactPlaylistId = compact.id;

					// All four resource IDs are required. The default 0 is not a valid resource,
					// and getStringArray throws Resources.NotFoundException for it.
					int filesResId = pIntent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleResId = pIntent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionResId = pIntent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeResId = pIntent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = pIntent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
					// A missing (null) or empty filename turns saving off.
					boolean saveAfterExpanding = filename != null && !"".equals(filename) && pIntent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                	if (cancelled) {	// Test ASAP after start work
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, compact.id);
                	}
                	else if (compact != null) {
                    	Resources res = getResources();
                        if (res != null) {
                        	expander = new Playlist.PlaylistExpander(compact.id, compact.title);
                            if (expander != null) {
            					String[] files = res.getStringArray(filesResId);
            					String[] titles = res.getStringArray(titleResId);
            					String[] descriptions = res.getStringArray(descriptionResId);
            					String[] trackTypes = res.getStringArray(trackTypeResId);
            					// Playlist-level fields are copied from the compact playlist; only
            					// the tracks come from the resource arrays.
            					expander.title = compact.title;
            					expander.description = compact.description;
            					expander.folder = compact.folder;
            					expander.trackType = compact.trackType;
        						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                	}
                	if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                		// Cancellation was already reported above.
                	}
                	else if (expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, compactPlaylistId);
                	}
                	else if (playlist != null) {
                		// EXPANDED is set before saving. If a save follows, it overwrites the
                		// status with SAVING, then SAVED or ERROR_SAVING.
                		setStatus(PlaylistStatus.EXPANDED);
                		
            			if (playlist != null) {
    						Intent broadcastIntent = new Intent();
    						broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						// The expanded playlist replaces the compact one before receivers are
    						// told.
    						setCurrentPlaylist(playlist);
    						broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    						sendBroadcast(broadcastIntent);
            			}

                		if (saveAfterExpanding) {
            				savePlaylist(playlist, filename);
                		}
                	}
                	else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, compactPlaylistId);
                	}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		// With no loaded playlist there is no ID to report, so both extras are
            		// omitted.
            		broadcastError(null, null);
            	}
                
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305641.PlaylistManager.action.SAVE".equals(action)) {
            	
            	setStatus(PlaylistStatus.SAVING);
				String filename = pIntent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);		// sends error broadcast if filename = null.

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305641.PlaylistManager.action.CANCEL".equals(action)) {
            	
            	// Do nothing.
            	
            }

        }
    }

    
	/**
	 * Runs on the main thread before the intent is queued. This lets CANCEL take effect while
	 * earlier work is still running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
		
		if (pIntent != null) {
        	String action = pIntent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305641.PlaylistManager.action.CANCEL".equals(action)) 
            {
            	// Cancel right away instead of queueing behind the current work.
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
		
		// CANCEL is still queued; onHandleIntent ignores it.
		return super.onStartCommand(pIntent, pFlags, pStartId);
	}

    
}
