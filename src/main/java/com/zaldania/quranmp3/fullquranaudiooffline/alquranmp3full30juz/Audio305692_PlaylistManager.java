/*
 * Runs playlist load, expand, save and cancel requests one at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast made of an action string and extras. A playlist
 * that loads or expands successfully is kept in a static field, and later EXPAND and SAVE requests
 * read it from there, so a load must succeed before either has anything to work on. setStatus
 * keeps progress as a PlaylistStatus in a field and also writes it to private SharedPreferences,
 * so the static isLoading, isSaving and isExpanding checks can read it from any context. CANCEL is
 * handled in onStartCommand on the main thread, before the request is queued: it raises a flag and
 * tells the current file store and expander to stop.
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

/**
 * An {@link IntentService} subclass for managing playlists in a background thread.
 */
public class Audio305692_PlaylistManager extends IntentService {
	// Intent actions
	private static final String ACTION_LOAD   = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305692.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305692.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE   = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305692.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305692.PlaylistManager.action.CANCEL";
	
	// Intent extras
	static final String EXTRA_STATUS                   = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS"; 
	static final String EXTRA_FILENAME                 = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	/**
	 * Read with a default of DateUtils.DAY_IN_MILLIS when the extra is absent, so a caller must
	 * pass 0 or less to skip the age check.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS        = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The four resource-id extras each name a string array, and all four arrays go to the expander
	 * together; a missing extra reads as 0.
	 */
	static final String EXTRA_FILES_RES_ID             = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID            = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID       = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only takes effect when EXTRA_FILENAME is non-empty in the same EXPAND intent.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID              = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";

	// Broadcast actions
	static final String BROADCAST_ACTION_PLAYLIST_LOADED     = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305692.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED   = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305692.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED      = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305692.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Sent for every failed or cancelled request, with EXTRA_STATUS holding the status at that
	 * moment plus the filename or playlist id when known.
	 */
	static final String BROADCAST_ACTION_ERROR               = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305692.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Name of the private preferences file that holds the persisted status under the PREF_STATUS
	 * key, as the enum constant's name.
	 */
	private static final String APP_PREF_PLAYLIST_MANAGER    = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305692.PlaylistManager";
	private static final String PREF_STATUS                  = "STATUS";
	
	/**
	 * Holds the last value passed to setStatus; a new service instance starts at UNKNOWN here
	 * while the persisted value may still hold an earlier state.
	 */
	private volatile PlaylistStatus      status;
	/**
	 * Static, so it outlives any single service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist       currentPlaylist;
	
	/**
	 * Kept in fields so onStartCommand and onDestroy, which run on the main thread, can reach the
	 * task running on the worker thread.
	 */
	private volatile Playlist.PlaylistFile     fileStore;
	private volatile Playlist.PlaylistExpander expander;
	 
	/**
	 * Raised only by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND
	 * branches.
	 */
	private volatile boolean cancelled;
	
	public Audio305692_PlaylistManager()
	{
		super("Audio305692_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
	}	
	
	/**
	 * Return the Playlist instance currently loaded.
	 * 
	 * @return The current Playlist instance or null if none.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Load the Playlist from file.
	 * 
	 * @param requiredFileName		- The name of the file from which to load.
	 * @param maxAgeInMilliseconds 	- The maximum age of the file in milliseconds; or 0 to
	 * 								  accept any file regardless of age.
	 */
	private Playlist loadPlaylist(String requiredFileName, long maxAgeInMilliseconds)
	{	
		// Stays null unless the file is actually read, so STALE, NOT_FOUND, error and cancelled
		// loads all return null.
		Playlist pl = null;

		// A new store for each load replaces any earlier one, so a later cancel reaches this load.
		this.fileStore = new Playlist.PlaylistFile();
		if(fileStore != null) {
		// Load the playlist file.
		try {
			long nowTime; 
			// The clock is read before the load, so the time spent loading does not count toward
			// the file's age.
			if(maxAgeInMilliseconds > 0) {
				nowTime = System.currentTimeMillis();
			} else {
				nowTime = 0;
			}
			fileStore.load(this, requiredFileName);
			// If the load was cancelled, no status is set here and the caller's LOADING stays in
			// place. If it hit an error, ERROR_LOADING is set.
			if(fileStore.isCancelled() == false && fileStore.isFailed() == false) {
				
                if(maxAgeInMilliseconds > 0) {
	                // Check the time stamps.
	                long fileTimeStamp = fileStore.lastModified; 
	                long ageInMilliseconds = nowTime - fileTimeStamp;
	                // With the default limit of 86400000 ms, a file modified two days before
	                // nowTime has an age of 172800000 and is STALE; a timestamp later than nowTime
	                // gives a negative age and is also STALE.
	                if(ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds) {
	           
	                	setStatus(PlaylistStatus.STALE);
	                } else {
	                	// The file is read only when it is fresh; a stale file sets STALE and
	                	// leaves pl null.
	                	pl = fileStore.read(this);
	                	setStatus(PlaylistStatus.FRESH);
	                }
				} else {
					pl = fileStore.read(this);
                	setStatus(PlaylistStatus.FRESH);
				}
			} else if(fileStore.isFailed() == true) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		}
		return pl;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

    private void savePlaylist(Playlist thePlaylistToStore, String filename)  {
        // Checked before SAVING is set; the error broadcast may then carry no filename.
        if(thePlaylistToStore == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Wraps the playlist in a new store, replacing any store left from a load, so onDestroy
        // and CANCEL act on this save.
        this.fileStore = new Playlist.PlaylistFile(thePlaylistToStore);
        if(this.fileStore == null) {
              return;
        }
        try {
            this.fileStore.save(this, filename);
            // SAVED is set before the broadcast, so a receiver that queries the status already
            // sees the result.
            setStatus(PlaylistStatus.SAVED);

            // Broadcast that we've succeeded in saving the playlist.
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus set) {
    	status = set;
        // commit() writes synchronously, so the status is persisted before any broadcast the
        // caller sends next, and getStatus in a receiver reads the new value.
        SharedPreferences playListInfo = getSharedPreferences(APP_PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
        if(playListInfo != null) {
            SharedPreferences.Editor plEd = playListInfo.edit();
            if(plEd != null) {
                plEd.putString(PREF_STATUS, set.name());
                plEd.commit();
            }
        }
    }
	
	/**
	 * Reads the status field, so every caller sets the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING ? true : false);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus stat = getStatus(contextWrapper);
		
		// EXPANDING counts as loading as well.
		return ((stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING ? true: false));
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus stat = getStatus(contextWrapper);
		
		// EXPANDING also counts as saving, since an expansion can end in a save.
		return ((stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING ? true: false));
	}

	/**
	 * Gives UNKNOWN when the key was never written; a stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;

        SharedPreferences playListInfo = contextWrapper.getSharedPreferences(APP_PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
        if(playListInfo != null) {
        	if(playListInfo.contains(PREF_STATUS)) {
        		stat = PlaylistStatus.valueOf(playListInfo.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        	}
        }
		return stat;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		 // A save in progress is left to finish at shutdown; only a pending or running load is
		 // marked cancelled.
		 if(this.status != PlaylistStatus.SAVING) {
			 if(this.fileStore != null) {
				 if(this.fileStore.isPending() || this.fileStore.isRunning()) {
					 // Inform the fileStore that we are attempting to terminate the load/save.
					 this.fileStore.state = (Playlist.PlaylistFile.LoaderState.CANCELLED);
				 }
			 }
		}
		if(this.expander != null) {
			if(this.expander.isRunning() || this.expander.isPending()) {
				// Inform the expander that we are attempting to terminate.
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{		
		if (intent != null) {
			final String action = intent.getAction();
			Playlist output = null;

			if (ACTION_LOAD.equals(action)) {				
				setStatus(PlaylistStatus.LOADING);				
				final String requiredFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing, as noted for
				// EXTRA_MAX_AGE_MILLISECS.
				final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if(requiredFileName == null || "".equals(requiredFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(requiredFileName, null);
					return;
				}
				
				// A null result covers stale, missing, failed and cancelled loads alike; the
				// checks below and the status set in loadPlaylist tell them apart.
				output = this.loadPlaylist(requiredFileName, maxAgeInMilliseconds);
				
				// Check if we have been cancelled.
				if(this.cancelled == false &&
				   (this.fileStore == null || this.fileStore.isCancelled() == false) &&	
				   (this.expander == null || this.expander.isCancelled() == false) ) {
					if(output != null)
					{
						if(output != null) {
							// Broadcast that we've succeeded in loading a playlist.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success, so a failed load keeps
							// the previously loaded playlist.
							Audio305692_PlaylistManager.setCurrentPlaylist(output);
							broadcast.putExtra(EXTRA_FILENAME, requiredFileName);
							sendBroadcast(broadcast);
						}
					} else {
						// Broadcast that we've failed in loading a playlist.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, requiredFileName);
						sendBroadcast(broadcast);
					}
				} else {
					// Also reached when an expander left from an earlier EXPAND in this instance
					// reports itself cancelled.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(requiredFileName, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpand = false;
				// Expansion works on the playlist loaded earlier; without one the request ends in
				// ERROR_EXPANDING with no id.
				Playlist pl = Audio305692_PlaylistManager.getCurrentPlaylist();

				if(pl != null) {					
					final String playlistId = pl.id;
					// Each id must name a string-array resource when getStringArray is called
					// below; absent extras read as 0.
					final int audioFilesResId   = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int audioTitlesResId  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int audioDescrResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int audioTracksResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
					// An empty or missing filename turns off save-after-expand.
					if(filenameToLoad != null && !"".equals(filenameToLoad)) {
                        saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

					// A CANCEL that arrived before this intent was handled stops the expansion
					// before any work is done.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else {
						if(pl != null) {
							Resources res = getResources();
							if(res != null) {
								// A new expander is stored in the field so CANCEL and onDestroy
								// can stop it while expand runs.
								expander = new Playlist.PlaylistExpander(pl.id, pl.baseUrl);

								if(expander != null) {
									String[] audioFiles   = res.getStringArray(audioFilesResId);
									String[] audioTitles  = res.getStringArray(audioTitlesResId);
									String[] audioDescrs  = res.getStringArray(audioDescrResId);
									String[] trackTypes   = res.getStringArray(audioTracksResId);
									// Copies the source playlist's metadata onto the expander;
									// expand takes the four arrays and build produces the new
									// Playlist.
									expander.description = (pl.description);
									expander.title       = (pl.title);
									expander.folder      = (pl.folder);
									expander.trackType   = (pl.trackType);
									output = expander.expand(audioFiles,
                                            audioTitles,
                                            audioDescrs,
                                            trackTypes)
                                            .build();
								}
							}
						}
					}

					// A cancelled expansion is reported even if build returned a playlist, and
					// currentPlaylist is then left unchanged.
					if(expander == null || expander.isCancelled() == false) {
						if(output != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if(output != null) {
								// Broadcast that we've succeeded in expanding a playlist.
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the loaded one, so a later SAVE
								// writes the expanded form.
								Audio305692_PlaylistManager.setCurrentPlaylist(output);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, output.id);
								sendBroadcast(broadcast);
							}

							// The save runs after the EXPANDED broadcast, so receivers get
							// EXPANDED first, then SAVED or an error.
							if(saveAfterExpand) {
								savePlaylist(output, filenameToLoad);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or changes it to ERROR_SAVING when there is no
				// current playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist pl = Audio305692_PlaylistManager.getCurrentPlaylist();
				String filename;
				filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds, whether it was loaded or expanded.
                savePlaylist(pl, filename);

				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null) {
			final String action = intent.getAction();
			// Handled here because onHandleIntent takes queued intents one at a time, so a CANCEL
			// queued behind a long load would only be seen after that load finished.
			if(ACTION_CANCEL.equals(action)) {
				// Set the cancelled flag.
				this.cancelled = true;
				// Inform any loader/expander task to terminate itself.
				if(fileStore != null) fileStore.state = (Playlist.PlaylistFile.LoaderState.CANCELLED);
				if(expander  != null) expander.cancel();
				// The intent still goes to super below and is queued, but onHandleIntent does
				// nothing for CANCEL.
				this.stopSelf();
			}
		}
		// The superclass queues the intent for the worker thread and returns the start mode.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
