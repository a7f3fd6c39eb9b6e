/*
 * Runs playlist jobs one queued intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file and rejects it if it is older than a maximum age. EXPAND builds a larger playlist
 * from the current one plus four string-array resources, and SAVE writes the current playlist to a
 * file. Each outcome is sent as a broadcast, and progress is kept in the status field and in
 * SharedPreferences, where the static helpers read it. CANCEL is handled in onStartCommand on the
 * main thread.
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

public class Audio305456_PlaylistManager extends IntentService
{
	/**
	 * Set on the main thread and read on the worker thread, hence volatile; nothing resets it, so
	 * it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast read it, so setStatus
	 * must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND replace it, while EXPAND
	 * and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Loader of the latest load or save; onStartCommand and onDestroy set its state to CANCELLED
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	
	
	public Audio305456_PlaylistManager()
	{
		super("Audio305456_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns the parsed playlist only when the load succeeds and the file is fresh; otherwise it
	 * returns null, with the reason left in status. With the default timeout of 86,400,000 ms, a
	 * file modified two hours earlier has age 7,200,000 and is read as FRESH, while one modified
	 * 25 hours earlier has age 90,000,000 and is STALE. A timeout of zero or less skips the age
	 * check.
	 */
	private Playlist loadPlaylist(String playlist, long cacheTimeoutMillisecs)
	{
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistFile();
		
		if (playlistLoader != null)
		{
			try 
			{
				long currentTimestamp = System.currentTimeMillis();
				
				playlistLoader.load(this, playlist);
				
				// When the loader reports cancellation without throwing, no status is set here, so
				// the status stays LOADING. An error reported without throwing sets ERROR_LOADING.
				if (playlistLoader.isCancelled() == false &&
					playlistLoader.isFailed() == false)
				{
					// The age is measured from the time taken before load(), so time spent loading
					// is not counted.
					long timeLastModifiedInMillisecs = (currentTimestamp - 
													  playlistLoader.lastModified);
					
					// A positive timeout marks files older than it (or dated in the future) as stale
					if (cacheTimeoutMillisecs > 0 &&
				    	(timeLastModifiedInMillisecs < 0 ||
						 timeLastModifiedInMillisecs > cacheTimeoutMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else 
					{
						result = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e) 
			{
				// The missing-file case is caught before the general IOException, so it reports
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio305456_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Reaches SAVED and broadcasts PLAYLIST_SAVED only when save() returns without throwing. A
	 * null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;
		
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
		
			playlistLoader = new Playlist.PlaylistFile(playlist);
		
			if (playlistLoader != null)
			{
				try 
				{
					playlistLoader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = 
						new Intent();

						intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305456.PlaylistManager.broadcast.PLAYLIST_SAVED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);

						intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
										filename);

						sendBroadcast(intent);	
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		
		if (success == false)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Writes the status to the field and, with a synchronous commit, to private preferences, which
	 * is how the static helpers see it without a reference to this instance.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences sharedPreferences = 
			getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305456.PlaylistManager", 
								 MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = 
				sharedPreferences.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers set the failure status first;
	 * filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = 
			new Intent();

			intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305456.PlaylistManager.broadcast.ERROR");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS",
							status.name());
			
			if (filename != null)
			{
				intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
							    filename);
			}
			
			if (playlistID != null)
			{
				intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID",
							    playlistID);
			}	

			sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		boolean result = false;
		
		PlaylistStatus status = getStatus(contextWrapper);
		result = (status == PlaylistStatus.LOADING ||
				  status == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	/**
	 * True for EXPANDING as well as for SAVING.
	 */
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		boolean result = false;
		
		PlaylistStatus status = getStatus(contextWrapper);
		result = (status == PlaylistStatus.SAVING ||
				  status == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. Stored values come only from setStatus as
	 * enum names, which valueOf maps back. Preferences persist, so a status left by an earlier run
	 * is still returned.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
	
		SharedPreferences sharedPreferences = 
			contextWrapper.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305456.PlaylistManager", 
									  	      	MODE_PRIVATE);
		
		if (sharedPreferences != null &&
			sharedPreferences.contains("STATUS"))
		{
			result  = 
				PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", 
															  	   PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	/**
	 * Cancels a pending or running load by setting its state directly, but leaves the loader alone
	 * while status is SAVING. A pending or running expansion is cancelled in either case.
	 */
	@Override
	public void onDestroy() 
	{
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null &&
			(playlistLoader.isPending() ||
			 playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null &&
			(playlistExpander.isPending() ||
			 playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Picks the branch by action; an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305456.PlaylistManager.action.LOAD".equals(action))
			{
				// Set before the filename is checked, so a bad request passes through LOADING
				// before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				String filename = 
					intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
				
				// The default is one day.
				long cacheTimeoutMillisecs = 
					intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 
										DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, cacheTimeoutMillisecs);
				
					// Any cancel flag takes precedence over the result, so a playlist already read
					// is dropped and reported as CANCELLED_LOADING.
					if (cancelled || 
						(playlistLoader != null &&
						 playlistLoader.isCancelled()) ||
						(playlistExpander != null &&
					     playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = 
									new Intent();

									broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305456.PlaylistManager.broadcast.PLAYLIST_LOADED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

									// Stored before the broadcast is sent, so a receiver calling
									// getCurrentPlaylist sees the new playlist.
									setCurrentPlaylist(playlist);
									
									broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
															 filename);

									sendBroadcast(broadcastIntent);	
							}
						}
						else
						{
							Intent broadcastIntent = 
								new Intent();

								broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The STATUS extra gives the reason: STALE, NOT_FOUND or
								// ERROR_LOADING.
								broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS",
														 status.name());
								broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
														 filename);

								sendBroadcast(broadcastIntent);	
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305456.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				String originalPlaylistID = null;
				
				Playlist originalPlaylist = getCurrentPlaylist();
				
				if (originalPlaylist != null)
				{
					originalPlaylistID = originalPlaylist.id;
					
					// Each ID defaults to 0, and getStringArray throws Resources.NotFoundException
					// for an ID that does not exist, so callers pass all four arrays.
					int filesResID = 
						intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 
										   0);
					int titlesResID = 
						intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 
										   0);
					int descriptionsResID = 
						intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
										   0);
					int trackTypesResID = 
						intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
										   0);
					
					String filename =
						intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
					
					// A null or empty filename turns the save off.
					boolean saveExpandedPlaylist = (filename != null && !"".equals(filename) && 
										      	    intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
										      	    					   false));
					
					// A CANCEL that arrived before this point skips the expansion and reports the
					// original playlist's ID.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, 
									   originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null)
					{ 
						Resources resources = getResources();
						
						if (resources != null)
						{
							playlistExpander = 
								new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.baseUrl);
							
							if (playlistExpander != null)
							{
								String[] files = 
									resources.getStringArray(filesResID);
							
								String[] titles =
									resources.getStringArray(titlesResID);
								
								String[] descriptions =
									resources.getStringArray(descriptionsResID);
								
								String[] trackTypes =
									resources.getStringArray(trackTypesResID);
								
								playlistExpander.title = originalPlaylist.title;
								playlistExpander.description = originalPlaylist.description;
								playlistExpander.folder = originalPlaylist.folder;
								playlistExpander.trackType = originalPlaylist.trackType;
								
								// The expander is seeded with the original's ID and base URL and
								// copies its title, description, folder and track type; the four
								// arrays supply the tracks.
								playlist = playlistExpander.expand(files, 
																   titles, 
																   descriptions, 
																   trackTypes).build();
							}
						}
					}
					
					// Checked after expand() returns, so a cancel during expansion discards the
					// built playlist.
					if ((playlistExpander != null &&
					     playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, 
									   originalPlaylistID);
					}
					else
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							if (playlist != null)
							{
								Intent broadcastIntent = 
									new Intent();

									broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

									setCurrentPlaylist(playlist);
									
									broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID",
															 (playlist.id));

									sendBroadcast(broadcastIntent);	
							}
							
							// Runs after the EXPANDED broadcast, moving status on to SAVING and
							// then to SAVED or ERROR_SAVING, with its own broadcast.
							if (saveExpandedPlaylist)
							{
								savePlaylist(playlist, 
											 filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, 
										   originalPlaylistID);
						}
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, 
								   null);
				}					
			}
			else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305456.PlaylistManager.action.SAVE".equals(action))
			{
				// Set here as well as in savePlaylist, so invalid input still passes through
				// SAVING before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(getCurrentPlaylist(), 
							 intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305456.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}

	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect even while the
	 * worker is busy with an earlier intent. The CANCEL intent is still passed to super
	 * afterwards.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null &&
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305456.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}

			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}

			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
