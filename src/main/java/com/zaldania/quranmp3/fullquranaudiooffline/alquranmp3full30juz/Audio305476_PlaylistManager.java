/*
 * Runs playlist work on the single background thread of an IntentService, one queued intent at a
 * time: loading a playlist file, expanding the current playlist from string-array resources, and
 * saving a playlist to a file. Each outcome is sent as a broadcast. The working playlist lives in
 * a static field that callers read and replace through getCurrentPlaylist and setCurrentPlaylist.
 * Every step records a PlaylistStatus in shared preferences, so other components can ask
 * isLoading, isExpanding or isSaving from their own context. Cancel intents are acted on in
 * onStartCommand on the main thread, setting volatile flags that the worker thread checks once its
 * current task returns.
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

public class Audio305476_PlaylistManager extends IntentService {

	/**
	 * Latest status set by updateStatus, kept in step with the preference value. broadcastError
	 * and the not-loaded broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The loader or saver in progress and the expander in progress, held so onStartCommand and
	 * onDestroy on the main thread can cancel them while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by an ACTION_CANCEL intent and checked by the load and expand paths.
	 */
	private volatile boolean cancelled;

	public static final String PREFS_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305476.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_PREFIX = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305476.PlaylistManager.action.";
	
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	public static final String EXTRA_PREFIX = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Used by loadPlaylist; a value of zero or less turns off the age check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String BROADCAST_PREFIX = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305476.PlaylistManager.broadcast.";
	
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Shared by every instance of the service and by its callers; replaced after a successful load
	 * or expansion.
	 */
	private static Playlist currentPlaylist;
	
	public Audio305476_PlaylistManager() {
		super("Audio305476_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving, because an expansion may
	 * be followed by a save on the same thread.
	 */
	static boolean isLoading(ContextWrapper cw) {
		
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	static boolean isExpanding(ContextWrapper cw) {
		
		 PlaylistStatus status = readStatus(cw);
		 return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet. valueOf throws IllegalArgumentException
	 * if the stored name is not a PlaylistStatus constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper cw) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
        SharedPreferences pref = cw.getSharedPreferences(Audio305476_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        
        if (pref != null && pref.contains(Audio305476_PlaylistManager.PREF_STATUS)) {
        	
        	String statusName = pref.getString(Audio305476_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(statusName);
        }		
        
		return status;
	}

	@Override
	public void onCreate () {
		
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		
		// A save in progress is not marked cancelled, so a partly written file is not left behind;
		// a load or expansion is cancelled.
		if (status != PlaylistStatus.SAVING && 
				playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			Intent broadcast;
			String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {

		    	// Written before the work starts, so isLoading reports true for the whole load.
		    	updateStatus(PlaylistStatus.LOADING);
		    	
				// Load a playlist from the specified file

				Playlist playlist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day.
				long maxAgeMillisecs  = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 
					DateUtils.DAY_IN_MILLIS
				);

				if (fileName != null && !"".equals(fileName)) {

					// loadPlaylist sets the final status itself: FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING.
					playlist = loadPlaylist(fileName, maxAgeMillisecs);

					// A cancel request can show up in any of three places: the service flag, the
					// loader state or the expander state. Any one of them means the result is
					// discarded.
					if (!cancelled && 
							(playlistFile == null || !playlistFile.isCancelled()) && 
							(playlistExpander == null || !playlistExpander.isCancelled())) {
											
				        // A null playlist can mean stale, not found or failed. The status name in
				        // the broadcast lets receivers tell these apart.
				        if (playlist != null) {
						        	
				        	// Notify the calling client that the playlist has been loaded 
				        	
					        broadcast = new Intent();
					        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        
					        // Set before the broadcast is sent, so a receiver that calls
					        // getCurrentPlaylist gets the new playlist.
					        setCurrentPlaylist(playlist);
					        broadcast.putExtra(EXTRA_FILENAME, fileName);
					        sendBroadcast(broadcast);				        	
						}
					
				        else {
				        	
					        broadcast = new Intent();
					        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        broadcast.putExtra(EXTRA_STATUS, status.name());
					        broadcast.putExtra(EXTRA_FILENAME, fileName);
					        sendBroadcast(broadcast);				        	
				        }					
					} else {
					
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					
				} else { 
					
					// Reached when no file name, or an empty one, is supplied.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}

			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

		    	updateStatus(PlaylistStatus.EXPANDING);
		    	
				// Expand an existing playlist using the specified XML resource arrays

				Playlist expandedPlaylist;				
				Playlist playlist = getCurrentPlaylist();
				
				if (playlist != null) {

					// Kept so the error broadcasts below can name the playlist even when no
					// expanded playlist is produced.
					String playlistId = playlist.id;
					
					// A missing id defaults to 0, which is not a valid resource id, so
					// getStringArray below would throw Resources.NotFoundException. All four ids
					// must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty file name turns the save off.
					boolean saveAfterExpanding = 
						fileName != null && !"".equals(fileName) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					
					// A cancel that arrived earlier stops the work before any resources are read.
					if (cancelled) {
						
						expandedPlaylist = null;						
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
						
					} else if (playlist != null) {
	
						Resources applicationResources = getResources();
	
						if (applicationResources != null) {
	
							// The expander starts from the current playlist's id and base URL.
							// Title, description, folder and track type are copied onto it below,
							// so the built playlist keeps them along with the added tracks.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.baseUrl);
	
							if (playlistExpander != null) {
								
								files = applicationResources.getStringArray(filesResId);
								titles = applicationResources.getStringArray(titlesResId);
								descriptions = applicationResources.getStringArray(descriptionsResId);
								trackTypes = applicationResources.getStringArray(trackTypesResId);
																
								playlistExpander.title = playlist.title;
								playlistExpander.description = playlist.description;
								playlistExpander.folder = playlist.folder;
								playlistExpander.trackType = playlist.trackType;
								expandedPlaylist = 
									playlistExpander.
										expand(files, titles, descriptions, trackTypes).
									build();
								
							} else {
								
								expandedPlaylist = null;
							}
							
						} else {
							
							expandedPlaylist = null;
						}
						
					} else {
						
						expandedPlaylist = null;
					}

					// The expander may have been cancelled from the main thread while expand was
					// running. In that case the result is discarded even if it was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
		
						// Cancelled
						
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else {
						
						if (expandedPlaylist != null) {
						
							updateStatus(PlaylistStatus.EXPANDED);
							
					        if (expandedPlaylist != null) {
					        	
					        	// Notify the calling client that the playlist has been expanded 
					        	
						        broadcast = new Intent();
						        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						        
						        // Replaces the current playlist before the broadcast, for the same
						        // reason as after a load.
						        setCurrentPlaylist(expandedPlaylist);
						        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						        sendBroadcast(broadcast);				        	
							}
	
					        // The save runs on this same thread after the expanded broadcast. Its
					        // statuses, SAVING then SAVED or ERROR_SAVING, replace EXPANDED.
					        if (saveAfterExpanding) {
					        	
					        	savePlaylist(expandedPlaylist, fileName);
					        }
						}
					
						else {
						
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}						
					}					
				} else {
				
					// There is no current playlist to expand.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {

		    	// savePlaylist writes SAVING again and handles a null playlist or a missing file
		    	// name with ERROR_SAVING.
		    	updateStatus(PlaylistStatus.SAVING);
		    	
				// Save the current playlist to the specified file
		    	
				savePlaylist(
					getCurrentPlaylist(), 
					intent.getStringExtra(EXTRA_FILENAME)
				);	
			}
			
            else if (ACTION_CANCEL.equals(action)) {
		    	
				// Nothing to do here since onStartCommand deals with this first
            }
		}
	}		

	/**
	 * Runs on the main thread even while the worker is busy with an earlier intent, so a cancel
	 * can reach a running load or expansion. stopSelf then leads to onDestroy. The super call
	 * still queues the intent, which is why onHandleIntent also receives ACTION_CANCEL.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    
        if (intent != null) {
        	
            String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
		    	
            	// Cancel
            	
		    	cancelled = true;
		    	
		    	// Cancel any loader, expander, or saver tasks
		    	
				if (playlistFile != null) {
	
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}

		    	if (playlistExpander != null) {
		    		
		    		playlistExpander.cancel();
		    	}

		    	stopSelf();				
		    }			
        }
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		
		Playlist playlist;
		long timeNow;
		long fileAge;

		playlist = null;
		// Stored in the field, not a local variable, so a cancel or onDestroy can mark this loader
		// CANCELLED while load runs.
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null) {

			try {
				
				// The time is taken before loading, so the age is measured from when the request
				// started.
				timeNow = System.currentTimeMillis();
				playlistFile.load(Audio305476_PlaylistManager.this, fileName);

				// A cancelled load leaves the status at LOADING; only a failure writes
				// ERROR_LOADING.
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {

					// Cancelled or failed
					if (playlistFile.isFailed()) {

						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					
					fileAge = timeNow - playlistFile.lastModified;
					
					// Example with a one-day limit of 86,400,000 ms: a file modified 90,000,000 ms
					// ago is STALE and null is returned. A file modified 3,600,000 ms ago is read
					// and marked FRESH. A negative age, meaning a modification time in the future,
					// also counts as stale.
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						
						// File is too old
						
						updateStatus(PlaylistStatus.STALE);	
						
					} else {
						
						// We can use the file
						
						playlist = playlistFile.read(Audio305476_PlaylistManager.this);
						updateStatus(PlaylistStatus.FRESH);	
					}			
				}

			} catch (FileNotFoundException e) {

				updateStatus(PlaylistStatus.NOT_FOUND);			
				
			} catch (IOException e) {

				e.printStackTrace();

				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
				
		return playlist;
	}

	/**
	 * Any failure ends in ERROR_SAVING and an error broadcast. On success the early return skips
	 * that path.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
		Intent broadcast;
		
		if (playlist == null || fileName == null || "".equals(fileName)) {
			
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			
		} else {
			
			updateStatus(PlaylistStatus.SAVING);

			// Replaces any earlier loader in the field; onDestroy leaves this saver alone while
			// the status is SAVING.
			playlistFile = new Playlist.PlaylistFile(playlist);
			
			if (playlistFile != null) {

				try {
				
					playlistFile.save(Audio305476_PlaylistManager.this, fileName);
					updateStatus(PlaylistStatus.SAVED);
					
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(broadcast);
					
					return;
					
				} catch (IOException e) {
					
					e.printStackTrace();
				}

				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);		                
			}
		}		
	}
	
	/**
	 * The field is updated first, then the preference. commit writes synchronously on the calling
	 * thread, so the stored status matches by the time the next step begins.
	 */
	private void updateStatus(PlaylistStatus status) {
		
        this.status = status;
        
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (pref != null) {
        	
            SharedPreferences.Editor ed = pref.edit();
            
            if (ed != null) {
            	
                ed.putString(PREF_STATUS, status.name());
                ed.commit();
            }
        }
	}

	/**
	 * The status reported is whatever the field holds now, so every caller sets it with
	 * updateStatus first.
	 */
	private void broadcastError(String fileName, String playlistId) {
		
		Intent intent;
		
        intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        
		if (fileName != null) {

	        intent.putExtra(EXTRA_FILENAME, fileName);
		}
		
		if (playlistId != null) {

	        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
        sendBroadcast(intent);
	}		
}
