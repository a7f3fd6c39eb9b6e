/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a broadcast with CATEGORY_DEFAULT. The last loaded or expanded
 * playlist is kept in a static field that outlives each service instance; an expand builds from it
 * and a save writes it. Progress is kept as a PlaylistStatus both in an instance field and in
 * private SharedPreferences, so static helpers such as isLoading can query it from any
 * ContextWrapper. A cancel intent is handled in onStartCommand on the main thread, ahead of the
 * queue, by setting a flag and cancelling the active store or expander that the worker thread
 * checks afterwards.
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

public class Audio305591_PlaylistManager extends IntentService
{
    /**
     * Actions accepted by onHandleIntent; ACTION_CANCEL does its work in onStartCommand, and its
     * queued copy does nothing.
     */
    public final static String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305591.PlaylistManager.action.LOAD";
    public final static String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305591.PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305591.PlaylistManager.action.SAVE";
    public final static String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305591.PlaylistManager.action.CANCEL";
    /**
     * Names the stored playlist file for load and save, and is echoed back in result and error
     * broadcasts.
     */
    public final static String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
    /**
     * Maximum age of the stored file in milliseconds; a load without it uses one day
     * (24*60*60*1000 = 86,400,000), and a value of 0 or below turns the age check off.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of string arrays read by an expand; an absent extra gives id 0.
     */
    public final static String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
    /**
     * Result broadcasts; BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED carry EXTRA_STATUS with
     * the status name.
     */
    public final static String BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305591.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305591.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305591.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305591.PlaylistManager.broadcast.ERROR";
    
	/**
	 * Preferences file and key holding the status name, shared by the running service and the
	 * static status queries.
	 */
	private static final String STATUS_PREFS_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305591.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";
	/**
	 * Static so it survives between intents and service instances; set by a successful load or
	 * expand, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Status extras in broadcasts are taken from this field, so it must be set before each
	 * broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    public Audio305591_PlaylistManager()
	{
        super("Audio305591_PlaylistManager");
    }
    
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
    /**
     * Returns the stored playlist only when the file loads without being cancelled or failing and
     * is young enough; other paths return null after recording STALE, ERROR_LOADING or NOT_FOUND.
     * A cancelled load records nothing here, and the caller detects it through isCancelled. The
     * field is replaced so cancel and onDestroy can reach the load in progress.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
    	Playlist playlist = null;
    	playlistStore = new Playlist.PlaylistFile();
    	if (playlistStore != null)
    	{
    		try
    		{
    			// The time is taken before the load, so the time spent loading does not count
    			// toward the file's age.
    			final long currentTimeMillis = System.currentTimeMillis();
        		playlistStore.load(this, filename);
        		if (!playlistStore.isCancelled() && !playlistStore.isFailed())
        		{
        			// a stored playlist older than maxAgeMillis (or dated in the future) is not used
        			final long ageMillis = (currentTimeMillis - playlistStore.lastModified);
        			// Example: with maxAgeMillis 86,400,000 and a file modified 90,000,000 ms
        			// before the start, ageMillis exceeds the limit, so the status is STALE and
        			// null is returned.
        			if (maxAgeMillis > 0 && (ageMillis < 0L || ageMillis > maxAgeMillis))
        			{
        				setStatus(PlaylistStatus.STALE);
        			}
        			else
        			{
        				playlist = playlistStore.read(this);
        				setStatus(PlaylistStatus.FRESH);
        			}
        		}
        		else if (playlistStore.isFailed())
        		{
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
    		}
    		catch (FileNotFoundException e) 
    		{
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
		return playlist;
    }

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
    
    /**
     * Writes the playlist and broadcasts BROADCAST_PLAYLIST_SAVED with the filename. A null
     * playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and an
     * error broadcast. The return after success is what skips that error path.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
        	setStatus(PlaylistStatus.SAVING);
        	playlistStore = new Playlist.PlaylistFile(playlist);
        	if (playlistStore == null)
        	{
        		return;
        	}        	
        	try
        	{
        		playlistStore.save(this, filename);
        		setStatus(PlaylistStatus.SAVED);
        		final Intent saveCompleteIntent = new Intent();
        		saveCompleteIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        		saveCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		saveCompleteIntent.putExtra(EXTRA_FILENAME, filename);
        		this.sendBroadcast(saveCompleteIntent);
        		return;
        	}
        	catch (IOException e)
        	{
        		e.printStackTrace();
        	}
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
	/**
	 * Persists with commit, which writes synchronously, so a status query made right after returns
	 * the new value; it runs on the worker thread.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString(STATUS_PREF_KEY, status.name());
				e.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so each caller sets the status before calling; the filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent errorCompleteIntent = new Intent();
		errorCompleteIntent.setAction(BROADCAST_ERROR);
		errorCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorCompleteIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorCompleteIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			errorCompleteIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(errorCompleteIntent);
	}
	
	/**
	 * These queries read the persisted value rather than the field, so they work without a service
	 * instance and report the last status written.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		// Also true during EXPANDING.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		// Also true during EXPANDING.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF_KEY))
		{
			// The default passed to getString is not reached, because contains is checked first;
			// valueOf maps the stored name back to the enum.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
    	// A pending or running load is marked CANCELLED unless a save is in progress, so a save's
    	// store is left alone; the expander is cancelled whatever the status.
    	if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
        {
            playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one intent at a time, so load, expand and save never overlap
        // each other.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	// Set first, so isLoading is true for the whole request, including the
            	// empty-filename error path.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 *60 * 60 * 1000));
            	if (filename == null || "".equals(filename))
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	else
            	{
            		final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            		// Cancellation is checked before the result, so a cancelled load reports
            		// CANCELLED_LOADING even if a playlist was read.
            		if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
            		{
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		}
            		else if (playlist != null)
            		{            			
            			if (playlist != null)
            			{
            				//... load completed
            				final Intent loadCompleteIntent = new Intent();
            				loadCompleteIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            				loadCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				// The static playlist is set before the broadcast goes out, so
            				// receivers can read it through getCurrentPlaylist.
            				currentPlaylist = playlist;
            				loadCompleteIntent.putExtra(EXTRA_FILENAME, filename);
            				this.sendBroadcast(loadCompleteIntent);
            			}
            		}
            		else
            		{
            			//... load failed
            			final Intent loadCompleteIntent = new Intent();
        				loadCompleteIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        				loadCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// The status tells receivers why, such as STALE or NOT_FOUND as recorded
        				// by loadPlaylist.
        				loadCompleteIntent.putExtra(EXTRA_STATUS, status.name());
        				loadCompleteIntent.putExtra(EXTRA_FILENAME, filename);
        				this.sendBroadcast(loadCompleteIntent);
            		}
            	}
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// A local copy of the static field, so the expand and the id in its error
            	// broadcasts both refer to one playlist.
            	final Playlist currentPlaylist = Audio305591_PlaylistManager.currentPlaylist;
            	String playlistId = null;
            	if (currentPlaylist != null)
            	{
            		playlistId = currentPlaylist.id;
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A null or empty filename forces false.
                	final boolean saveAfterExpanding = (filename == null || "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                	// A cancel that arrived before this point skips the expand entirely.
                	if (cancelled)
                	{
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, currentPlaylist.id);
                	}
                	else if (currentPlaylist != null)
                	{
                		final Resources res = this.getResources();
                		if (res != null)
                		{
                			// Kept in a field so onStartCommand and onDestroy can cancel it while
                			// expand runs.
                			playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.baseUrl);
                    		if (playlistExpander != null)
                    		{
                            	final String[] files = res.getStringArray(filesResId);
                            	final String[] titles = res.getStringArray(titlesResId);
                            	final String[] descriptions = res.getStringArray(descriptionsResId);
                            	final String[] trackTypes = res.getStringArray(trackTypesResId);
                            	// Playlist-level fields are copied onto the expander before expand
                            	// and build create the new playlist.
                            	playlistExpander.title = currentPlaylist.title;
                            	playlistExpander.description = currentPlaylist.description;
                            	playlistExpander.folder = currentPlaylist.folder;
                            	playlistExpander.trackType = currentPlaylist.trackType;
                    			playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    		}
                		}
                	}
                	// Order matters: an early cancel is already reported, a cancel during expand
                	// wins over a null result, and only a non-null, uncancelled result counts as
                	// EXPANDED.
                	if (status == PlaylistStatus.CANCELLED_EXPANDING)
                	{
                		// already reported as CANCELLED_EXPANDING above
                	}
                	else if (playlistExpander != null && playlistExpander.isCancelled())
                	{
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                	}
                	else if (playlist == null)
                	{
                		//... expansion failed
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
                	}
                	else
                	{
            			setStatus(PlaylistStatus.EXPANDED);
                		if (playlist != null)
                		{
            				//... expand broadcast completed
            				final Intent loadCompleteIntent = new Intent();
            				loadCompleteIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            				loadCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				// Replaced before the broadcast, so receivers see the expanded
            				// playlist.
            				Audio305591_PlaylistManager.currentPlaylist = playlist;
            				loadCompleteIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            				this.sendBroadcast(loadCompleteIntent);
                		}
                		// The save runs on the same worker thread after the expanded broadcast,
                		// and sends its own saved or error broadcast.
                		if (saveAfterExpanding)
                		{
                			savePlaylist(playlist, filename);
                		}
                	}
            	}
            	else
            	{
            		// Without a current playlist there is neither a filename nor an id to report.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null current playlist ends in ERROR_SAVING inside savePlaylist.
            	savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {            	
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// Runs on the main thread as each intent arrives, before earlier queued work finishes,
    	// which lets a cancel reach a load or expand already running.
    	if (intent != null)
    	{
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action))
	        {
	        	cancelled = true;
	            if (playlistStore != null)
	            {
	                playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
	            }
	            if (playlistExpander != null)
	            {
	                playlistExpander.cancel();
	            }
	            stopSelf();
	        }
    	}
    	// The cancel intent is still passed on and queued, where onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

}
