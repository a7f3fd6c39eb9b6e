package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.PlaylistExpander;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service for loading, saving and expanding {@link Playlist}s.
 */
public class Audio305537_PlaylistManager extends IntentService
{
	/**
	 * Private actions are reachable only through the service's own intents; ACTION_CANCEL is
	 * public so other components can stop a running load or expansion.
	 */
	private static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305537.PlaylistManager.action.LOAD";
	
	private static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305537.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305537.PlaylistManager.action.SAVE";
	
	public static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305537.PlaylistManager.action.CANCEL";
	
	public static final String PACKAGE_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz";
	
	public static final String PLAYLIST_LOADED = PACKAGE_NAME + ".Audio305537.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public static final String ERROR = PACKAGE_NAME + ".Audio305537.PlaylistManager.broadcast.ERROR";
	
	public static final String PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".Audio305537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String PLAYLIST_EXPANDED = PACKAGE_NAME + ".Audio305537.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String PLAYLIST_SAVED = PACKAGE_NAME + ".Audio305537.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The name of the SharedPreferences file in which the service stores its
	 * most recent status.
	 */
	private static final String PREFS_NAME = PACKAGE_NAME + ".Audio305537.PlaylistManager";
	
	/**
	 * Key in the SharedPreferences file that stores the most recent status
	 * of this service so that it can be retrieved by the getStatus() method.
	 */
	private static final String STATUS = "STATUS";
	
	/**
	 * Static so it outlives each service instance. Expansion reads it as the sparse input and
	 * replaces it with the expanded result, and save writes whatever it holds.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set by onStartCommand on the main thread and read on the worker thread, hence volatile. It
	 * is never reset, so any later load or expand handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrored into SharedPreferences by setStatus, so the static isLoading/isSaving/isExpanding
	 * queries work without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile PlaylistFile fileHandler;
	
	private volatile PlaylistExpander expander;
	
	public Audio305537_PlaylistManager()
	{
		// IntentService uses this name for its single worker thread, which handles intents one at
		// a time.
		super(Audio305537_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * @return The playlist that the service most recently loaded, expanded
	 *         or was given.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * @return True if a playlist is currently being expanded, false
	 *         otherwise.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return True if a playlist is currently being loaded or expanded,
	 *         false otherwise.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return True if a playlist is currently being saved or expanded,
	 *         false otherwise.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return The most recent status of the service.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(preferences != null && preferences.contains(STATUS))
		{
			// The stored string only ever comes from setStatus via name(), so valueOf matches a
			// constant.
			status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Attempts to load the file with the specified fileName and returns a
	 * playlist instance created from the saved data. If fileName is not found,
	 * cannot be read, or is more than maxAgeMillis old, setStatus is called
	 * to set an appropriate status, and this method returns null.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		fileHandler = new PlaylistFile();
		if(fileHandler != null)
		{
			try
			{
				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				fileHandler.load(this, fileName);
				// A cancelled load sets no status here, so the status stays LOADING and null is
				// returned; a failed load sets ERROR_LOADING.
				if(!fileHandler.isCancelled() && !fileHandler.isFailed())
				{
					//Use the saved playlist if no max age applies,
					//or if it hasn't exceeded the max age.
					long age = now - fileHandler.lastModified;
					// A maxAgeMillis of zero or less disables the check. A negative age (timestamp
					// in the future) counts as stale. Example: with the one-day default of
					// 86400000 ms, a file saved 90000000 ms ago is STALE.
					if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						playlist = fileHandler.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						//The saved playlist is older than the max age,
						//so keep the saved file but return null
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(!fileHandler.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Stores the playlist so that it can be retrieved by the
	 * getCurrentPlaylist() method.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if(playlist != null && fileName != null && !"".equals(fileName))
		{
			// SAVING must be set before the handler exists: onDestroy cancels a running file
			// handler only when the status is not SAVING.
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new PlaylistFile(playlist);
			if(fileHandler != null)
			{
				try
				{
					fileHandler.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(intent);
					
					return;
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		
		// Reached on a null playlist, a null or empty file name, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Stores the most recent status of the service in a SharedPreferences
	 * element so it can be retrieved later by the getStatus() method.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString(STATUS, status.name());
				// commit writes synchronously, so a getStatus call right after sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error carrying the current status and, when given,
	 * the file name and the playlist ID.
	 */
	private void broadcastError(String fileName, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status is current, so setStatus must be called before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
		if(playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		sendBroadcast(intent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only loads are cancelled here.
		if(status != PlaylistStatus.SAVING && fileHandler != null &&
				(fileHandler.isPending() || fileHandler.isRunning()))
		{
			fileHandler.state = PlaylistFile.LoaderState.CANCELLED;
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				//Defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				
				if(fileName != null && !"".equals(fileName))
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation wins over a result: a playlist loaded after a cancel request is
					// dropped and currentPlaylist is left unchanged.
					if(cancelled || (fileHandler != null && fileHandler.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if(playlist != null)
					{
						if(playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so receivers can call
							// getCurrentPlaylist() on receipt.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is NOT_FOUND, STALE or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion needs a playlist already loaded or set through setCurrentPlaylist;
				// otherwise it ends as ERROR_EXPANDING with no playlist ID.
				Playlist sparsePlaylist = getCurrentPlaylist();
				
				boolean completed = false;
				String playlistID = "";
				int filesResID = 0;
				int descriptionsResID = 0;
				int titlesResID = 0;
				int trackTypesResID = 0;
				String fileName = "";
				boolean saveAfterExpanding = false;
				
				Playlist expandedPlaylist = null;
				if(sparsePlaylist != null)
				{
					playlistID = sparsePlaylist.id;
					// Callers must pass all four string-array resource IDs; getStringArray throws
					// Resources.NotFoundException for the default 0.
					filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty file name disables saving.
					saveAfterExpanding = fileName != null && !"".equals(fileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sparsePlaylist.id);
						return;
					}
					else if(sparsePlaylist != null)
					{
						Resources res = getResources();
						if(res != null)
						{
							expander = new PlaylistExpander(sparsePlaylist.id,
									sparsePlaylist.baseUrl);
							
							if(expander != null)
							{
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								expander.title = sparsePlaylist.title;
								expander.description = sparsePlaylist.description;
								expander.folder = sparsePlaylist.folder;
								expander.trackType = sparsePlaylist.trackType;
								expandedPlaylist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					
					// As with loading, a cancel request during expansion wins over a built
					// playlist.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else
					{
						if((expander == null || !expander.isCancelled()) &&
								expandedPlaylist != null)
						{
							completed = true;
						}
						
						if(completed)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							if(expandedPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the sparse playlist before broadcasting, so receivers
								// get the expanded one.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(broadcastIntent);
							}
							
							// Runs after EXPANDED is broadcast; a failed save reports ERROR_SAVING
							// but keeps the expanded playlist current.
							if(saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, fileName);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Set before reading the playlist so onDestroy will not cancel the file handler
				// during the save.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = getCurrentPlaylist();
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				//Cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Cancels any running load or expansion as soon as a cancel request
	 * arrives, before it is queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				// Handled here on the main thread, because a cancel intent queued behind running
				// work would only reach onHandleIntent after that work finished.
				cancelled = true;
				if(fileHandler != null)
				{
					fileHandler.state = PlaylistFile.LoaderState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
