/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from the current one plus string-array resources,
 * and SAVE writes the current playlist to a file. Each outcome is reported by broadcast. Progress
 * is held in a status field and mirrored into private SharedPreferences, so the static
 * isLoading/isSaving/isExpanding checks can read it without a service reference. The result is
 * kept in a static field, so EXPAND and SAVE act on whatever an earlier LOAD, EXPAND or
 * setCurrentPlaylist left there. A CANCEL intent is handled on the main thread in onStartCommand
 * by raising flags that the worker checks between steps.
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

public class Audio305446_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance. This service sets it only after a load or
	 * expand succeeds and is not cancelled; callers may also set it through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it and the main thread reads it in onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced at the start of each load or save. Held in a field so the main thread can mark it
	 * cancelled while the worker is still using it.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent. The LOAD and EXPAND branches check it before they publish any
	 * result.
	 */
	private volatile boolean cancelled;
		
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio305446_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void setStatus(PlaylistStatus value)
	{
		status = value;

		// commit() writes synchronously, so the stored status is up to date before the worker
		// moves on to the next step.
		SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305446.PlaylistManager", MODE_PRIVATE);
		if(prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if(editor == null) return;
		editor.putString("STATUS", value.name());
		editor.commit();
	}
	
	private static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305446.PlaylistManager", MODE_PRIVATE);
		if(prefs == null) return status;
		// Falls back to UNKNOWN when no status has been stored yet. Enum.valueOf throws
		// IllegalArgumentException if the stored text is not a constant name.
		if(prefs.contains("STATUS")) status = 
				PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/** called by clients to determine if the background service is loading */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/** called by clients to determine if the background service is saving */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;	
	}
	
	/** called by clients to determine if the background service is expanding */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;	
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{	
		// A save in progress is left to finish so the file is not cut short. A pending or running
		// load is marked cancelled, and an expander is cancelled whatever the status.
		if(status != PlaylistStatus.SAVING)
			if(playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
				playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

		if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();

		super.onDestroy();
	}
	
	/**
	 * Returns the playlist only when the file loads and is fresh enough; otherwise it returns null
	 * and sets the status. With a one-day threshold (86,400,000 ms), a file modified two hours ago
	 * gives a timeDiff of 7,200,000, so it is read and marked FRESH. One modified two days ago is
	 * marked STALE and not read. A modification time in the future gives a negative timeDiff and
	 * also counts as STALE. A threshold of zero or less skips the age check.
	 */
	private Playlist loadPlaylist(String filename, long stalePlaylistThreshold)
	{
		playlistStore = new Playlist.PlaylistFile();
		if(playlistStore == null) return null;
		Playlist playlist = null;
		try
		{
			// The time is taken before loading, so the time spent in load() does not add to the
			// file's age.
			long now = System.currentTimeMillis();
			playlistStore.load(this, filename);
			if(playlistStore.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			// On cancellation the status stays LOADING; the caller checks the cancel flags itself
			// and reports CANCELLED_LOADING.
			if(playlistStore.isCancelled() || playlistStore.isFailed()) return null;
			long timeDiff = now - playlistStore.lastModified;
			if(stalePlaylistThreshold <= 0 || (timeDiff >= 0 && timeDiff <= stalePlaylistThreshold))
			{
		 	 	playlist = playlistStore.read(this);
		 	 	setStatus(PlaylistStatus.FRESH);
			}
			else setStatus(PlaylistStatus.STALE);
		}
		catch(FileNotFoundException ex)
		{
			// FileNotFoundException is caught before IOException, its superclass, so a missing
			// file becomes NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, for example SAVE with nothing loaded, is reported as ERROR_SAVING
		// together with the given filename.
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistStore = new Playlist.PlaylistFile(playlist);
		if(playlistStore == null) return;
		
		try
		{
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305446.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
			// Receivers get the filename back, so they can match this PLAYLIST_SAVED broadcast to
			// their request.
			sendBroadcast(intent);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The STATUS extra is read from the status field, so each caller sets the error status first;
	 * every call in this class does so.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305446.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null) intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		// onStartCommand runs on the main thread before the intent is queued, so only here can a
		// CANCEL reach work already running in onHandleIntent.
		if(intent != null && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305446.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// NOTE: Must cancel now because intent processing occurs in another thread
			cancelled = true;
			if(playlistStore != null) playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

			if(playlistExpander != null) playlistExpander.cancel();
			
			stopSelf();
		}
        // The CANCEL intent is still queued by the superclass and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null) return;
		String action = intent.getAction();

		if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305446.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			// A missing or empty filename fails at once with ERROR_LOADING and an error broadcast.
			String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
			// If no max age is given, the default is one day.
			long maxAge = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			
			if(filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Cancellation is checked even when a playlist came back, so a cancelled load never
			// replaces currentPlaylist.
			Playlist playlist = loadPlaylist(filename, maxAge);

			// not loaded if cancelled
			if(cancelled || 
					(playlistStore != null && playlistStore.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// The status extra, such as NOT_FOUND, STALE or ERROR_LOADING, tells the receiver why
			// nothing was loaded.
			if(playlist == null)
			{
				// not loaded
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
				notLoadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(notLoadedIntent);
				return;
			}
			
			if(playlist != null)
			{
				Intent loadedIntent = new Intent();
				loadedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305446.PlaylistManager.broadcast.PLAYLIST_LOADED");
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast, so receivers that call getCurrentPlaylist see the new
				// playlist.
				currentPlaylist = playlist;
				loadedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);		
				sendBroadcast(loadedIntent);
			}
		}
		else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305446.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// All four array ids are needed: each one defaults to 0 and is passed to
			// Resources.getStringArray, which fails for an id that does not exist.
			final int filenamesArrayId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesArrayId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsArrayId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesArrayId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			// filename is the name of the playlist file we will save the expanded playlist in
			String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");

			// saveAfterExpanding?
			boolean saveAfterExpanding = false;
			// A null or empty filename turns off saving.
			if(filename != null && !"".equals(filename) && intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
				saveAfterExpanding = true;

			// EXPAND builds on the current playlist, so a LOAD or setCurrentPlaylist must come
			// first. Without one, the error broadcast carries neither a filename nor an id.
			final Playlist oldPlaylist = currentPlaylist;
			if(oldPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String oldPlaylistId = oldPlaylist.id;
			
			Playlist newPlaylist = null;
			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			}
			else
			{
				if(oldPlaylist != null)
				{
					Resources r = getResources();
					if(r != null)
					{
						// The new playlist takes its id, base URL, title, description, folder and
						// track type from the old one. Per-track file names, titles, descriptions
						// and types come from the four resource arrays.
						playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.baseUrl);
						if(playlistExpander != null)
						{
							String[] fileNames = r.getStringArray(filenamesArrayId);
							String[] titles = r.getStringArray(titlesArrayId);
							String[] descriptions = r.getStringArray(descriptionsArrayId);
							String[] types = r.getStringArray(trackTypesArrayId);
							
							playlistExpander.title = oldPlaylist.title;
							playlistExpander.description = oldPlaylist.description;
							playlistExpander.folder = oldPlaylist.folder;
							playlistExpander.trackType = oldPlaylist.trackType;
							newPlaylist = playlistExpander.expand(fileNames, titles, descriptions, types).build();
						}
					}
				}
			}
			
			// not expanded if cancelled
			if(playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			}
			
			if(newPlaylist == null)
			{
				// not expanded
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}
			
			// newPlaylist != null
			
			setStatus(PlaylistStatus.EXPANDED);

			if(newPlaylist != null)
			{
				Intent expandedIntent = new Intent();
				expandedIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// As with LOAD, the playlist is published before the broadcast, so
				// PLAYLIST_EXPANDED receivers can read it at once.
				currentPlaylist = newPlaylist;
				expandedIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);		
				sendBroadcast(expandedIntent);
			}
				
			// Saving runs after the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED first
			// and then PLAYLIST_SAVED or ERROR, while the status moves through SAVING to SAVED or
			// ERROR_SAVING.
			if(saveAfterExpanding)
				savePlaylist(newPlaylist, filename);
		}
		else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305446.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
			// Saves whatever currentPlaylist holds at this moment.
			savePlaylist(currentPlaylist, filename);
		}
		else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305446.PlaylistManager.action.CANCEL".equals(action)){}	
	}

	public Audio305446_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio305446_PlaylistManager");
	}
}
