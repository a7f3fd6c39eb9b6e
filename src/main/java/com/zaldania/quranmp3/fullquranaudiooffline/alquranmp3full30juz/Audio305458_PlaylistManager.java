package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.PlaylistExpander;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/** An IntentService subclass for handling operations on playlists asynchronously. */
public class Audio305458_PlaylistManager extends IntentService {
    
	/** Action (Intent). Loads a playlist. */
	private static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305458.PlaylistManager.action.LOAD";
	
	/** Action (Intent). Saves a playlist. */
	private static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305458.PlaylistManager.action.SAVE";
	
	/**
	 * Action (Intent). Expands the current playlist using four string-array resources whose IDs
	 * are passed as extras.
	 */
	private static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305458.PlaylistManager.action.EXPAND";
	
	/**
	 * Action (Intent). Handled in onStartCommand on the main thread, so it can interrupt work
	 * already running on the worker thread.
	 */
	private static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305458.PlaylistManager.action.CANCEL";
	
	/** Broadcast sent when a playlist has been loaded. */
	static final String BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305458.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast sent when loading ended without a playlist; carries the status name and the file
	 * name.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast sent after expansion; carries the playlist ID rather than a file name.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305458.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast sent after a successful save; carries the file name.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305458.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast for any failure or cancellation; carries the status name, plus the file name or
	 * playlist ID when known.
	 */
	private static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305458.PlaylistManager.broadcast.ERROR";
	
	
	/** File name of a playlist (Extra). */
	static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	
	/** The current state of PlaylistManager. */
	private static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
	
	/** The ID of a playlist (Extra). */
	private static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Resource ID of a string array (Extra). Defaults to 0, which is not a valid resource ID, so
	 * all four array extras must be supplied for expansion.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** The maximum age in milliseconds of a playlist that is loaded (Extra). Defaults to 24 hours. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Maximum time until a playlist expires. Defaults to one day. */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	/** Whether to save the playlist to a local file once expansion is complete. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** The status of the PlaylistManager associated with the application (SharedPreference). */
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * The name of the SharedPreferences file that PlaylistManager uses to indicate its status.
	 * Other services and managers can query this SharedPreferences file to determine PlaylistManager's status.
	 */
	private static final String PREFS_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305458.PlaylistManager";
	
	/**
	 * Static so the playlist outlives each service instance and stays reachable through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Last status set by this instance. setStatus also persists it so other components can read it
	 * through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistFile loader;
	
	private volatile PlaylistExpander expander;
	
	/**
	 * Only set to true, never reset, so every later load or expand handled by this instance is
	 * treated as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio305458_PlaylistManager() {
		
		// Used to name the worker thread, important only for debugging.
		super("Audio305458_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets the playlist that the application (namely, the UI) should use.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Loads a playlist from the specified file if it is not older than the given maximum age.
	 * 
	 * @param filename
	 * @param maxAge maximum age in milliseconds; zero or less accepts any age
	 * @return the loaded playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		
		Playlist playlist = null;
		
		loader = new PlaylistFile();
		if (loader != null) {
			
			try {
				// The time is taken before opening, so the time spent opening does not count
				// towards the file's age.
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A loader that is failed or cancelled after open yields no playlist. A failed one
				// sets ERROR_LOADING; otherwise the status is left as the caller set it.
				if (!loader.isFailed() && !loader.isCancelled()) {
					
					// A negative age means the file is dated in the future and counts as stale
					// unless maxAge <= 0. Example: maxAge 86400000 with a file modified 25 hours
					// ago gives age 90000000, which is STALE.
					final long age = now - loader.lastModified;
					
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						
						// Fresh enough
						playlist = loader.read(this);
						
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				// A missing file is recorded as NOT_FOUND rather than an error; the caller
				// receives null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty name ends in ERROR_SAVING plus an error broadcast.
	 * Success broadcasts PLAYLIST_SAVED and returns early to skip that path.
	 */
	private void savePlaylist(final Playlist playlist, final String requestedFilename) {
		
		if (playlist != null && requestedFilename != null && !"".equals(requestedFilename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			loader = new PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			
			try {

				loader.save(this, requestedFilename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, requestedFilename);
				sendBroadcast(broadcast);
				
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	// Reached for invalid arguments or when save throws an IOException.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(requestedFilename, null);
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made right after this sees the new
	 * value. This blocks, but it runs on the worker thread.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
    	final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (settings != null) {
    		final SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString(PREFS_STATUS, status.name());
    			editor.commit();
    		}
    	}
	}
	
	/**
	 * Sends this.status, so callers must set the status before broadcasting.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	/**
	 * Reads the persisted status, so it reports the last written value even after the service has
	 * stopped.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Whether PlaylistManager is loading or expanding a playlist.
	 * 
	 * @param context
	 * @return true if the PlaylistManager service is loading or expanding a playlist
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Also true while EXPANDING, because an expansion can be followed by a save.
	 */
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the last status that PlaylistManager wrote to its SharedPreferences.
	 * 
	 * @param context
	 * @return the status of PlaylistManager, or PlaylistStatus.UNKNOWN if none was written
	 */
	private static PlaylistStatus readStatus(final ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
    	final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
    		if (settings.contains(PREFS_STATUS)) {
    			// valueOf throws if the stored text is not a PlaylistStatus name, so renaming enum
    			// constants breaks reads of values already stored.
    			status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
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
		// A loader used for saving is left alone, so a save can complete while the service is
		// destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time, in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A maxAge of 0 or less accepts a file of any age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation takes precedence: a playlist loaded before the cancel arrived
					// is discarded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Notify listeners that the playlist was loaded.
							if (playlist != null) {
								
								final Intent notification = new Intent();
								notification.setAction(BROADCAST_PLAYLIST_LOADED);
								notification.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers can read it through
								// getCurrentPlaylist.
								currentPlaylist = playlist;
								notification.putExtra(EXTRA_FILENAME, filename);
				        		sendBroadcast(notification);
					        }
						} else {
							final Intent notification = new Intent();
							notification.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
							notification.putExtra(EXTRA_STATUS, status.name());
							notification.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notification);
						}
					}
				} else {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on currentPlaylist. If none was loaded or set first, the result
				// is ERROR_EXPANDING with neither ID.
				final Playlist base = currentPlaylist;
				if (base != null) {
					final String playlistId = base.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving requires a non-empty file name and the flag, which defaults to false.
					final boolean save = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					final Playlist playlist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						playlist = null;
					} else if (base != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(base.id, base.baseUrl);
							if (expander != null) {
								expander.title = base.title;
								expander.description = base.description;
								expander.folder = base.folder;
								expander.trackType = base.trackType;
								
								playlist = expander.expand(resources.getStringArray(filesResId),
										resources.getStringArray(titlesResId),
										resources.getStringArray(descriptionsResId),
										resources.getStringArray(trackTypesResId)).build();
								
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					
					// Checked after expand returns, so a cancel arriving during expansion discards
					// any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							
							final Intent notification = new Intent();
							notification.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
				    		notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(notification);
						}
						
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread, so cancellation reaches a busy worker. The CANCEL intent is
    	// still queued by super and ignored in onHandleIntent.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
			if (loader != null) {
				loader.state = PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
    		// onDestroy then cancels any loader or expander still running.
    		stopSelf();
		}
        return super.onStartCommand(intent, flags, startId);
    }
}
