/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * saved playlist file if it is not older than a maximum age. EXPAND builds a larger playlist from
 * the current one plus four string-array resources, and SAVE writes the current playlist to a
 * file. Results go out as broadcasts, and the latest status is kept both in a volatile field and
 * in private shared preferences, so static helpers can query it from any context. The static
 * current playlist links the jobs: LOAD sets it, EXPAND starts from it and replaces it, and SAVE
 * writes it.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305438_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read on the main thread by onDestroy and the CANCEL path in
	 * onStartCommand; it holds the loader for a save as well as for a load.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND paths.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the value last passed to setStatus; broadcasts read this field rather than the
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is the value the static getter and
	 * setter share with callers.
	 */
	private static Playlist currentPlaylist;
	
	public Audio305438_PlaylistManager() 
	{
		super("Audio305438_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	

	/**
	 * Returns the parsed playlist only when the file loads and is fresh. Otherwise it returns null
	 * after setting STALE, NOT_FOUND or ERROR_LOADING, or with no status change if the loader was
	 * cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before the load, so the age check below measures from when loading began.
				long now = System.currentTimeMillis();
				playlistLoader.load(Audio305438_PlaylistManager.this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					// Cancelled or failed during loading; nothing is returned.
					if (!playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Age of the file in milliseconds. Example: with maxAge 86,400,000 and a file
					// stamped 90,000,000 ms before now, the age exceeds maxAge, so the status is
					// STALE and null is returned. A negative age, from a stamp later than now, is
					// also stale, and a maxAge of 0 or less skips the check.
					long lastModified = now - playlistLoader.lastModified;
					if (maxAge > 0 && (lastModified < 0 || lastModified > maxAge)) {
						// Saved file is older than the maximum age of the file.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh file is parsed into a playlist.
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} 
			catch (FileNotFoundException fe) 
			{
				// Only the status is set here; no error is broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes a playlist through a new loader and broadcasts PLAYLIST_SAVED with the filename. A
	 * null playlist, a null or empty name, or an IOException sets ERROR_SAVING and broadcasts an
	 * error instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		if (playlist == null || filename == null || "".equals(filename)) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistFile(playlist);
		if (playlistLoader == null) 
		{
			return;
		}
		try 
		{
			playlistLoader.save(Audio305438_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);
		
			Intent saved = new Intent();
			saved.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305438.PlaylistManager.broadcast.PLAYLIST_SAVED");
			saved.addCategory(Intent.CATEGORY_DEFAULT);
			saved.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(saved);
		}
		catch (IOException ioe) 
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}
	
	/**
	 * Stores the status in the field and in shared preferences with commit(), which writes
	 * synchronously, so a getStatus call made right afterwards returns the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305438.PlaylistManager", MODE_PRIVATE); 
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends an ERROR broadcast that carries the current status, so callers set the status first; a
	 * null filename or id leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent error = new Intent();
		error.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305438.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			error.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			error.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(error);
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
	 * expand.
	 */
	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the status saved by setStatus from any context and returns UNKNOWN when none is
	 * stored; valueOf throws IllegalArgumentException for a name that matches no constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = cw.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305438.PlaylistManager", MODE_PRIVATE); 
		if(prefs != null)
		{
			if(prefs.contains("STATUS"))
			{
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	/**
	 * Marks a running or pending load, or an expand, as cancelled so the worker stops. While the
	 * status is SAVING the loader is left alone, because savePlaylist uses the same field.
	 */
	@Override
	public void onDestroy() 
	{
		// Cancel current task loading playlist, if any.
		if(status != PlaylistStatus.SAVING && (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())))
		{
			playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		
		// Cancel current task expanding playlist, if any.
		if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread for each queued intent. CANCEL intents also reach this method but
	 * do nothing here, having already acted in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305438.PlaylistManager.action.LOAD".equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
				
				// The default maximum age is 24*60*60*1000 = 86,400,000 ms, which is one day.
				final long maxAge = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				if(filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation can come from the CANCEL flag or from loader or expander state
					// set in onStartCommand or onDestroy, and it takes precedence over any loaded
					// result.
					if (cancelled || 
							(playlistLoader != null && playlistLoader.isCancelled()) || 
							(playlistExpander != null && playlistExpander.isCancelled())) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} 
					else 
					{
						if (playlist != null) 
						{
							// Inform listeners that the Playlist has been loaded.
							if (playlist != null) 
							{
								Intent PlaylistLoaded = new Intent();
								PlaylistLoaded.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305438.PlaylistManager.broadcast.PLAYLIST_LOADED");
								PlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// Only a successful load replaces the current playlist, which
								// EXPAND and SAVE then use.
								currentPlaylist = playlist;
								PlaylistLoaded.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(PlaylistLoaded);
							}
						} 
						else 
						{
							Intent PlaylistNotLoaded = new Intent();
							PlaylistNotLoaded.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							PlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra carries the state loadPlaylist left behind, such as
							// STALE or NOT_FOUND, so receivers can tell why nothing loaded.
							PlaylistNotLoaded.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
							PlaylistNotLoaded.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(PlaylistNotLoaded);
						}
					}
				}
				else
				{
					// A null or empty filename fails at once without touching any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305438.PlaylistManager.action.EXPAND".equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expand a saved Playlist. i.e., Load all tracks that are specified and add them to the Playlist.
				
				Playlist playlist = null;
				
				String playlistId = null;
				// 1. Start from the current playlist.
				playlist = Audio305438_PlaylistManager.getCurrentPlaylist();
				// EXPAND needs a current playlist set by a LOAD or by setCurrentPlaylist; without
				// one it reports ERROR_EXPANDING with no id.
				if (playlist != null)
				{
					playlistId = playlist.id;
					
					// Each extra names a string-array resource, and the four arrays are passed
					// together to the expander.
					final int fileResourceId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleResourceId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionResourceId =intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeResourceId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					boolean saveAfterExpanding = false;
					final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
					// A null or empty filename turns the save off.
					if(filename != null && !"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
					}
					if(cancelled) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} 
					else 
					{
						if (playlist != null) {
							final Resources res = getResources();
							if (res != null) {
								// The expander takes the id and base URL, then has title,
								// description, folder and track type copied onto it so the built
								// playlist keeps them.
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.baseUrl);
								
								if (playlistExpander != null) {
	
									final String[] files = res.getStringArray(fileResourceId);
									final String[] titles = res.getStringArray(titleResourceId);
									final String[] descriptions = res.getStringArray(descriptionResourceId);
									final String[] trackTypes = res.getStringArray(trackTypeResourceId);
	
									playlistExpander.title = playlist.title;
									playlistExpander.description = playlist.description;
									playlistExpander.folder = playlist.folder;
									playlistExpander.trackType = playlist.trackType;
	
									// The result replaces the local playlist; the current playlist
									// changes only after the cancel check below.
									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build(); 
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						}
					}
				
					// A cancel during expansion discards the result and reports the id captured
					// before expanding began.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Inform listeners that the Playlist has been expanded.
							if (playlist != null) {
								Intent PlaylistExpanded = new Intent();
								PlaylistExpanded.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								PlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
								
								// 2. Set the field currentPlaylist equal to the expanded playlist.
								currentPlaylist = playlist;
								
								PlaylistExpanded.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								// The save comes after this broadcast, so receivers get
								// PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error.
								sendBroadcast(PlaylistExpanded);
							}
							// OPTIONALLY: Save the expanded playlist!
							if(saveAfterExpanding) savePlaylist(playlist, filename);
							
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305438.PlaylistManager.action.SAVE".equals(action)) 
			{
				// SAVING is set here and again inside savePlaylist; a null current playlist or an
				// empty filename then turns it into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);

			} 
			else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305438.PlaylistManager.action.CANCEL".equals(action)) 
			{
				// Handled on the onStartCommand() below.
			}
		}
	}
	
	/**
	 * Runs on the main thread when an intent arrives, before the intent is queued, so a CANCEL can
	 * flag the job the worker is running now.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null)
		{
			final String action = intent.getAction();
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305438.PlaylistManager.action.CANCEL".equals(action)) 
			{
				cancelled = true;
				if(playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				// Stops the service, after which onDestroy cancels any task still running or
				// pending.
				stopSelf();
			}
		}
		
		// The CANCEL intent is still passed on and queued, which is why it later reaches
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	

}
