/*
 * Runs playlist work in the background: loading a playlist from a file, expanding the in-memory
 * current playlist from four string-array resources, and saving it, each outcome reported by
 * broadcast. IntentService delivers LOAD, EXPAND and SAVE intents to onHandleIntent on one worker
 * thread, one at a time. A CANCEL intent is caught earlier, in onStartCommand on the main thread,
 * which flags the running file handler or expander so the busy task sees it when its call returns.
 * Status lives in a volatile field and is copied into shared preferences by setStatus, so the
 * static isLoading, isExpanding and isSaving checks can read it from any context. A successful
 * load or expand replaces the static current playlist, which a later SAVE or a LOAD-then-EXPAND
 * sequence relies on.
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

public class Audio305511_PlaylistManager extends IntentService {
	/**
	 * Intent extra keys: MAX_AGE_MILLISECS is read as a long, the four resource-id extras as ints
	 * defaulting to 0, SAVE_AFTER_EXPANDING as a boolean defaulting to false.
	 */
	static final String MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String FILES_RES_ID ="com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID"; 
	static final String TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Broadcast actions, all sent with CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED carry the
	 * STATUS extra naming the reason.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305511.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305511.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305511.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305511.PlaylistManager.broadcast.ERROR";
	static final String FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	static final String PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
	static final String STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
	// Action-constants used by this IntentService
	static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305511.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305511.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305511.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305511.PlaylistManager.action.CANCEL";

	// - Shared preference for storing/retrieving the PlaylistManager's status
	static final String PREFS_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305511.PlaylistManager";

	// There is always only one current playlist, whether it's expanded or not.
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	
	// Use reference to call cancel() on them if a CANCEL Intent is received
	private volatile Playlist.PlaylistFile fileHandler;
	private volatile Playlist.PlaylistExpander expander;

	public Audio305511_PlaylistManager() {
		super("Audio305511_PlaylistManager");
	}

	/**
	 * Static, so the playlist outlives the service instance and is shared with every caller in the
	 * process.
	 */
	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}

	/**
	 * Returns the playlist only when it is fresh. Returns null when the load is cancelled, failed,
	 * stale, missing or unreadable; the status set here tells which, except for cancel, where it
	 * is left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;
		
		// Kept in a field rather than a local so onStartCommand and onDestroy can flag this
		// handler as cancelled while load() runs.
		fileHandler = new Playlist.PlaylistFile();
		if (fileHandler == null) return(null);

		try {
			// Taken before load() so the age is measured from when loading began.
			long now = System.currentTimeMillis();
			fileHandler.load(this, filename);
			
			// Don't bother processing the results if the loader has
			// been cancelled
			if (fileHandler.isCancelled() || fileHandler.isFailed()) {
				if (fileHandler.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return(null);
			}
			
			// Check if the loaded playlist is too old
			// (a non-positive max age disables the check)
			long age = now - fileHandler.lastModified;
			// Example with the default one-day limit 86400000: a file modified 25 hours ago gives
			// age 90000000, so STALE is set and read() is skipped, returning null; a modification
			// time in the future gives a negative age and is also stale.
			if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs)) {
				setStatus(PlaylistStatus.STALE);
			}
			else {
				playlist = fileHandler.read(this);
				setStatus(PlaylistStatus.FRESH);
			}
				
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return(playlist);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise status
	 * goes SAVING, then SAVED plus a PLAYLIST_SAVED broadcast, or ERROR_SAVING plus an error
	 * broadcast if save() throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
			
		fileHandler = new Playlist.PlaylistFile(playlist);
		if (fileHandler == null) return;
		try {
			fileHandler.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			// Notify other activities that a new playlist has been saved
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(FILENAME, filename);
			sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field first, then commits synchronously under key "STATUS", so a getStatus call
	 * made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field for the STATUS extra, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Notify activities of failure and why
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if (filename != null)
			intent.putExtra(FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID, playlistId);

		sendBroadcast(intent);
	}

    /**
     * Reads the persisted status, not a live instance, so it works without a reference to the
     * service.
     */
    static boolean isExpanding(ContextWrapper mContextWrapper) {
    	return(getStatus(mContextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
     * expand.
     */
    static boolean isLoading(ContextWrapper mContextWrapper) {
    	PlaylistStatus status = getStatus(mContextWrapper);

		return(status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper mContextWrapper) {
    	PlaylistStatus status = getStatus(mContextWrapper);

		return(status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored string is not an enum name.
     */
    private static PlaylistStatus getStatus(ContextWrapper mContextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences settings = mContextWrapper.getSharedPreferences(PREFS_NAME,
    			Context.MODE_PRIVATE);
    	if (settings != null && settings.contains("STATUS"))
    		status = PlaylistStatus.valueOf(settings.getString("STATUS",
    				PlaylistStatus.UNKNOWN.name()));
    	
    	return(status);
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		
	}
	
	/**
	 * A save in progress is left to finish; a pending or running load is marked CANCELLED, and any
	 * pending or running expander is cancelled regardless of status.
	 */
	@Override
	public void onDestroy() {
		// Interrupt loading if the service happens to be stop by the OS
    	if (status != PlaylistStatus.SAVING) {
    		if (fileHandler != null && (fileHandler.isPending()
    				|| fileHandler.isRunning()))
    			fileHandler.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    	}
    	
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread; the status set at the start of each branch is what the static
	 * status checks report while it works.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String extraFilename = intent.getStringExtra(FILENAME);
				// Default maximum age is 24 × 3600000 = 86400000 ms, one day; a value of 0 or less
				// disables the staleness check.
				final long extraMaxAgeMillisecs = intent.getLongExtra(
						MAX_AGE_MILLISECS,
						24*3600000);
				
				if (extraFilename == null || "".equals(extraFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(extraFilename, null);
					return;
				}
				
				Playlist playlist;

				playlist = loadPlaylist(extraFilename, extraMaxAgeMillisecs);

				// Loading may have been cancelled meanwhile
				if (cancelled || (fileHandler != null && fileHandler.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(extraFilename, null);
				} else if (playlist == null) {
					// Notify other activities that no playlist could be
					// loaded
					Intent broadcast = new Intent();
					// The STATUS extra here tells why nothing came back: STALE, NOT_FOUND or
					// ERROR_LOADING as set in loadPlaylist.
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(STATUS, status.name());
					broadcast.putExtra(FILENAME, extraFilename);
					sendBroadcast(broadcast);
				} else if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced only on a successful load; failures leave
					// the previous one in place.
					setCurrentPlaylist(playlist);
					broadcast.putExtra(FILENAME, extraFilename);

					sendBroadcast(broadcast);

				}
			} else if (ACTION_EXPAND.equals(action)) {
				// - TAKE the current PLAYLIST object (in memory)
				// - EXPAND INTO FULL PLAYLIST, IN MEMORY
				// - BROADCAST FULL PLAYLIST

				setStatus(PlaylistStatus.EXPANDING);

				// - RECEIVE "ASSETS" (PLAYLIST + RESOURCES to be parsed
				// in expand())
				final Playlist initialPlaylist = currentPlaylist;
				// EXPAND works on the playlist already in memory, so a LOAD (or
				// setCurrentPlaylist) must come first.
				if (initialPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String extraPlaylistId = initialPlaylist.id;

				// All four ids must be supplied; with the default 0, getStringArray throws
				// Resources.NotFoundException.
				final int extraFilesResId = intent.getIntExtra(FILES_RES_ID, 0);
				final int extraTitlesResId = intent.getIntExtra(TITLES_RES_ID,
						0);
				final int extraDescriptionsResId = intent.getIntExtra(
						DESCRIPTIONS_RES_ID, 0);
				final int extraTrackTypesResId = intent.getIntExtra(
						TRACK_TYPES_RES_ID, 0);
				final String extraFilename = intent
						.getStringExtra(FILENAME);
				// A null or empty filename turns the save off.
				final boolean extraSaveAfterLoading = (extraFilename != null && !"".equals(extraFilename) && intent
						.getBooleanExtra(SAVE_AFTER_EXPANDING,
								false));

				Playlist playlist = null;

				// Don't create internal objects if already cancelled
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, initialPlaylist.id);
					return;
				} else if (initialPlaylist != null) {

					final Resources resources = getResources();
					if (resources != null) {
						// Stored in a field so a CANCEL can reach it; it starts from the initial
						// playlist's id and base URL and copies its title, description, folder and
						// track type.
						expander = new Playlist.PlaylistExpander(initialPlaylist.id,
								initialPlaylist.baseUrl);
						
						if (expander != null) {
							final String[] RAW_FILES = resources
									.getStringArray(extraFilesResId);
							final String[] RAW_TITLES = resources
									.getStringArray(extraTitlesResId);
							final String[] RAW_DESCRIPTIONS = resources
									.getStringArray(extraDescriptionsResId);
							final String[] RAW_TRACK_TYPES = resources
									.getStringArray(extraTrackTypesResId);
								
							expander.title = initialPlaylist.title;
							expander.description = initialPlaylist.description;
							expander.folder = initialPlaylist.folder;
							expander.trackType = initialPlaylist.trackType;
	
							playlist = expander.expand(RAW_FILES, RAW_TITLES,
									RAW_DESCRIPTIONS, RAW_TRACK_TYPES)
									.build();
						}
					}
				}

				// - SAVE RESULTING PLAYLIST OBJECT
				// IF NOT CANCELLED
				if (expander != null && expander.isCancelled()) {
					// Cancellation wins over a result: a cancelled expander reports
					// CANCELLED_EXPANDING even if build() returned a playlist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, extraPlaylistId);
				} else if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, extraPlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Notify listeners that a new playlist has been expanded
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist becomes current before the broadcast, so receivers
					// that call getCurrentPlaylist see it.
					setCurrentPlaylist(playlist);
					broadcast.putExtra(PLAYLIST_ID,
							playlist.id);
					sendBroadcast(broadcast);

					// Runs after the EXPANDED broadcast, moving status on through SAVING to SAVED
					// or ERROR_SAVING.
					if (extraSaveAfterLoading) {
						savePlaylist(playlist, extraFilename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do, the state defined in another thread
				// will be taken into account by the running task when it's over
				
			}
		}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent == null ? null : intent.getAction());
        if (intent != null) {
            // Handled here on the main thread because onHandleIntent would only see this intent
            // after the running task finished; stopSelf also leads to onDestroy, which cancels
            // again.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	
            	if (fileHandler != null)
                	fileHandler.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                
                if (expander != null)
                	expander.cancel();
                
                
            	stopSelf();
            }
        	
        }
        
        // The CANCEL intent is still queued; its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
