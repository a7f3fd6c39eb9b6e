/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a broadcast. A load reads a saved playlist file and rejects it when
 * it is older than a maximum age. An expand builds a larger playlist from the current one plus
 * four string-array resources, and a save writes the current playlist to a file. The result of a
 * load or expand is kept in the static currentPlaylist, which later expand and save requests start
 * from. Every status change goes both to a field and to shared preferences, so the static
 * isLoading, isSaving and isExpanding checks can read it through any context.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305644_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service. It is set by a successful load or expand, or by
	 * setCurrentPlaylist, and is read as the input of expand and save, so it stays null until one
	 * of those happens.
	 */
	private static Playlist currentPlaylist = null;

	
	public Audio305644_PlaylistManager() {
		super("Audio305644_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancel
	 * without an exception leaves the status unchanged; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long expireTimeMillis) {
		Playlist playlist = null;
		
		Playlist.PlaylistFile loader = new Playlist.PlaylistFile();
		// Published in the volatile field so onStartCommand and onDestroy, which run on the main
		// thread, can mark this load as cancelled while it runs.
		playlistLoader = loader;
		if (loader != null) {
			try {
				// The clock is read before loading, so time spent reading the file doesn't add to
				// the file's age.
				long timenow = System.currentTimeMillis();
				// An IOException from load or read lands in the catches below;
				// FileNotFoundException is caught first and becomes NOT_FOUND.
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long time_since_saved = timenow - loader.lastModified;
					// The age limit applies only when expireTimeMillis is positive, and a negative
					// age (file time ahead of the clock) also counts as stale. Example: with the
					// one-day limit of 86,400,000 ms, a file saved 25 hours ago has an age of
					// 90,000,000 ms, so it is marked STALE and null is returned without reading
					// it.
					if (expireTimeMillis > 0 && (time_since_saved < 0 || time_since_saved > expireTimeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
			}
	    	catch(IOException e) {
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
		}
		
		return playlist;
    }

	


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    private void savePlaylist(Playlist playlistToSave, String fileToSave) {
    	// A null playlist, a null name or an empty name is reported as ERROR_SAVING with an error
    	// broadcast, and no file is touched.
    	if (playlistToSave == null || fileToSave == null || "".equals(fileToSave)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileToSave, null);
    	}
    	else {
	    	setStatus(PlaylistStatus.SAVING);
	    	
	    	Playlist.PlaylistFile saver = new Playlist.PlaylistFile(playlistToSave);
	    	// Stored as the active worker so a cancel can mark it. onDestroy, though, leaves it
	    	// alone while the status is SAVING.
	    	playlistLoader = saver;
	    	if (saver != null) {
		    	try {
		    		saver.save(this, fileToSave);	
		    		// SAVED is committed before the broadcast is sent, so a receiver that calls
		    		// getStatus sees SAVED.
		    		setStatus(PlaylistStatus.SAVED);
		    		
		    		Intent broadcastIntent = new Intent();
	    			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			broadcastIntent.putExtra(EXTRA_FILENAME, fileToSave);
	    			sendBroadcast(broadcastIntent);
		    	}
		    	catch(IOException e) {
		    		e.printStackTrace();
		    		setStatus(PlaylistStatus.ERROR_SAVING);
		    		broadcastError(fileToSave, null);
		    	}
	    	}
    	}
    }

    private void setStatus(PlaylistStatus s) {
    	status = s;
    	// The status is also written under the "STATUS" key of the private preferences file, so
    	// static callers without a service instance can read it through getStatus. commit writes
    	// synchronously before it returns.
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
	    	SharedPreferences.Editor edit = prefs.edit();
	    	if (edit != null) {
	    		edit.putString("STATUS", s.name());
	    		edit.commit();
	    	}
    	}
    }
    
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status extra is the current field value, so setStatus must run before
    	// broadcastError; each call site here follows that order.
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null)
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
    }
    
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so during an expand isLoading, isSaving and
	 * isExpanding all return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;
    	// UNKNOWN is returned when nothing has been stored yet; otherwise the stored enum name is
    	// parsed back with valueOf.
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS"))
    		rc = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	return rc;
	}
	
    @Override
    public void onCreate() {
		super.onCreate();
	}

	@Override
    public void onDestroy() {
		// A save in progress is not cancelled on destroy. A pending or running load is marked
		// CANCELLED by setting its state directly.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			final String fileToLoad = intent.getStringExtra(EXTRA_FILENAME);
    			// Without the extra, the maximum age is one day. A zero or negative value turns
    			// off the age check in loadPlaylist.
    			final long expirationTime = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
    			if (fileToLoad == null || "".equals(fileToLoad)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(fileToLoad, null);
    			}
    			else {
		    		Playlist playlist = loadPlaylist(fileToLoad, expirationTime);
		    		// A load counts as cancelled if the service flag is set or if either worker
		    		// reports cancelled. The expander may be left over from an earlier expand
		    		// request in this instance, because nothing clears it.
		    		if (!cancelled &&
		    				(playlistLoader == null || !playlistLoader.isCancelled()) &&
		    				(playlistExpander == null || !playlistExpander.isCancelled())) {
		    			if (playlist != null) {
			    			if (playlist != null) {
				    			Intent broadcastIntent = new Intent();
				    			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    			// The loaded playlist replaces currentPlaylist before the
				    			// broadcast is sent.
				    			currentPlaylist = playlist;
				    			broadcastIntent.putExtra(EXTRA_FILENAME, fileToLoad);
				    			sendBroadcast(broadcastIntent);
				    		}
		    			}
		    			else {
				    		// Reached without a cancel. The status sent is whatever loadPlaylist
				    		// left: STALE, NOT_FOUND or ERROR_LOADING.
				    		Intent broadcastIntent = new Intent();
			    			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			    			broadcastIntent.putExtra(EXTRA_FILENAME, fileToLoad);
			    			sendBroadcast(broadcastIntent);
			    		}
	    			}
	    			else {
	    				// A cancelled load reports CANCELLED_LOADING through BROADCAST_ERROR, even
	    				// if loadPlaylist returned a fresh playlist, and currentPlaylist is left
	    				// unchanged.
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(fileToLoad, null);
	    			}	
		    	}
    		} 
    		else if (ACTION_EXPAND.equals(action)){
    			setStatus(PlaylistStatus.EXPANDING);

    			// Expansion starts from whatever the last load, expand or setCurrentPlaylist left.
    			// With none, ERROR_EXPANDING is broadcast with no extras.
    			Playlist basePlaylist = currentPlaylist;
    			Playlist playlistToSave = null;
    			
    			if (basePlaylist != null) {
    				final String basePlaylistId = basePlaylist.id;
		    		// Each resource id defaults to 0 when absent and is passed to getStringArray
		    		// below.
		    		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		final String fileToSave = intent.getStringExtra(EXTRA_FILENAME);
		    		// A null or empty file name turns saving off.
		    		final boolean doSave = fileToSave != null && !"".equals(fileToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    			
	    			// cancelling sets <cancelled>, doesn't unset <playlistExpander>
	    			if (cancelled) {
	    				// A cancel that arrived before the expander was created ends the request
	    				// here, before any resources are read.
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, basePlaylist.id);
	    				return;
	    			}
	    			else if (basePlaylist != null) {
						Resources rr = this.getResources();
								
						if (rr != null) {
			    			// A new expander is made for each request from the base playlist's id
			    			// and base URL. Title, description, folder and track type are copied
			    			// across before expand runs over the four arrays.
			    			playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.baseUrl);
			    			if (playlistExpander != null) {
					    		final String[] files = rr.getStringArray(filesResId);
					    		final String[] titles = rr.getStringArray(titlesResId);
					    		final String[] descriptions = rr.getStringArray(descriptionsResId);
					    		final String[] trackTypes = rr.getStringArray(trackTypesResId);
								
								playlistExpander.title = basePlaylist.title;
						    	playlistExpander.description = basePlaylist.description;
						    	playlistExpander.folder = basePlaylist.folder;
						    	playlistExpander.trackType = basePlaylist.trackType;
						    	
						    	playlistToSave = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
			    			}
						}
	    			}
	    			
	    			// Cancellation is checked first, so a playlist built by an expander that was
	    			// cancelled during its run is dropped and is neither broadcast nor saved.
	    			if (playlistExpander != null && playlistExpander.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, basePlaylistId);
	    			}
	    			else if (playlistToSave != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
	    				
		    			if (playlistToSave != null) {
			    			Intent broadcastIntent = new Intent();
			    			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// The expanded playlist replaces currentPlaylist, so a later SAVE
			    			// request writes this version.
			    			currentPlaylist = playlistToSave;
			    			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToSave.id);
			    			sendBroadcast(broadcastIntent);
			    		}
		    			
		    			// Saving runs only after the expanded broadcast and only when doSave is
		    			// true. Its outcome goes out as its own SAVED or ERROR broadcast.
		    			if (doSave) {
		    				savePlaylist(playlistToSave, fileToSave);
			    		}
	    			}
	    			else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, basePlaylistId);
	    			}
    			}
    			else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		}
    		else if (ACTION_SAVE.equals(action)) {
    			// Any existing playlist gets saved.
    			Playlist playlistToSave = currentPlaylist;
    			final String fileToSave = intent.getStringExtra(EXTRA_FILENAME);
    			
    			// savePlaylist sets SAVING again when the playlist and name are valid. A null
    			// currentPlaylist ends as ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);    			
    			savePlaylist(playlistToSave, fileToSave);
    		}	
    		else if (ACTION_CANCEL.equals(action)) {
    			// cancelling is handled in onStartCommand
    		}
    	}
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel reaches the worker's
    	// current job at once instead of waiting behind it. The intent is still passed on and is
    	// ignored by onHandleIntent.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// The cancelled flag is never reset, so it stays true for the rest of this instance's
			// life.
			stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    
    
    
	
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * One day in milliseconds: the age limit for loads that don't pass EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long MAX_AGE_MILLISECS_DEFAULT = AlarmManager.INTERVAL_DAY;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	

	/**
	 * The current load or save worker and the latest expander, kept volatile so cancels from the
	 * main thread can reach them.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Name of the private preferences file that holds the "STATUS" key.
     */
    private static final String PREFS_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305644.PlaylistManager";
    
    private static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305644.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305644.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305644.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305644.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305644.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305644.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305644.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305644.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
}
