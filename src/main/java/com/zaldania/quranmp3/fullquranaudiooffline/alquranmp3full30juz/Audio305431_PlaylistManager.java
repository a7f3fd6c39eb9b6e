/*
 * Background service that loads, expands and saves one playlist. IntentService runs queued LOAD,
 * EXPAND and SAVE intents one at a time on a worker thread. Results go out as broadcasts. Each
 * phase is also written to private SharedPreferences, so other components can poll isLoading,
 * isSaving and isExpanding. The static currentPlaylist is the shared hand-off: LOAD sets it,
 * EXPAND reads and replaces it, and SAVE writes it out, so EXPAND and SAVE need a playlist there
 * first. CANCEL is acted on in onStartCommand on the main thread by flagging the work the worker
 * is doing.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305431_PlaylistManager extends IntentService
{   
    /**
     * Volatile because the main thread marks these objects cancelled from onStartCommand and
     * onDestroy while the worker thread uses them.
     */
    private volatile Playlist.PlaylistFile store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never reset for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the phase; broadcasts read their STATUS extra from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it outlives a single service instance and is read by callers through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    
    /**
     * Updates the field and the stored value together; commit writes the preference before
     * returning, so the stored phase matches the broadcasts that follow.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	
    	SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305431.PlaylistManager", MODE_PRIVATE);
    	if (prefs == null)
    		return;
    	
    	SharedPreferences.Editor editor = prefs.edit();
    	if (editor != null)
    	{
    		editor.putString("STATUS", status.name());
            editor.commit();
    	}
    }

    /**
     * EXPANDING counts as both loading and saving, since an expand can end in a save.
     */
    static boolean isLoading(ContextWrapper context)
    { 
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    { 
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    { 
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws if the stored name
     * matches no constant.
     */
    private static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305431.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS"))
    	    status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	
    	return status;
    }

    public Audio305431_PlaylistManager()
    {
        super("Audio305431_PlaylistManager");
    }
 
    @Override public void onCreate()
    {
    	super.onCreate();
    }

    @Override public void onDestroy()
    {
        // A save in progress is not marked cancelled here, but an expand is cancelled whatever the
        // phase.
        if (status != PlaylistStatus.SAVING)
        {
	        if (store != null && (store.isPending() || store.isRunning()))
	        	store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        
        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect at once
     * instead of waiting behind the current work. The intent is still passed to super and reaches
     * onHandleIntent, which does nothing with it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305431.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            
            if (store != null)
        	   store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            
            if (expander != null)
                expander.cancel();
            
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);  
    }
    
    /**
     * The STATUS extra is always set; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filePath, String playlistId)
    {
    	Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305431.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
        if (filePath != null)
        	broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filePath);
		if (playlistId != null)
			broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }
    
    /**
     * Returns the playlist only when the file loaded, was not cancelled, and is fresh enough.
     * Otherwise it returns null and leaves a status that explains why.
     */
    private Playlist loadPlaylist(String filePath, long maxAge)
    {
    	Playlist playlist = null;
    	
        store = new Playlist.PlaylistFile();
        if (store != null)
        {
        	try
        	{
        		long time = System.currentTimeMillis();
		        store.load(this, filePath);
		        
		        if (!store.isCancelled() && !store.isFailed())
		        {
		        	// Example with the default one-day maxAge of 86,400,000 ms: a file written two
		        	// days ago is STALE and is not read. A future modification time gives a
		        	// negative age and is also STALE. A maxAge of 0 or less turns the check off.
		        	long age = time - store.lastModified;
		        	if (maxAge > 0 && (age < 0 || age > maxAge))
		        		setStatus(PlaylistStatus.STALE);
		        	else
		        	{
		        		playlist = store.read(this);
		        		setStatus(PlaylistStatus.FRESH);
		        	}
		        }
		        else if (store.isFailed())
		        	setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        	catch (FileNotFoundException fnf)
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
 
    /**
     * A null playlist, a null or empty path, or an IOException all end at ERROR_SAVING with an
     * error broadcast; only success returns early.
     */
    private void savePlaylist(Playlist playlist, String filePath)
    {
        if (playlist != null && filePath != null && !"".equals(filePath))
        {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistFile(playlist);
            if (store == null)
                return;
            
            try
            {
                store.save(this, filePath);
                
                setStatus(PlaylistStatus.SAVED);
                
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305431.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filePath);
                sendBroadcast(broadcastIntent);
                
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
    }
 
    /**
     * Runs on the IntentService worker thread, one queued intent at a time.
     */
    @Override protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305431.PlaylistManager.action.LOAD".equals(action))
            {
            		setStatus(PlaylistStatus.LOADING);
            		
                    String filePath = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
                    // The default maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
                    long maxAge = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
                    
                    if (filePath != null && !"".equals(filePath))
                    {
                        Playlist playlist = loadPlaylist(filePath, maxAge);
                        
                        // Cancellation is checked first, so a playlist read just before a cancel
                        // is thrown away.
                        if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
                        {
                        	setStatus(PlaylistStatus.CANCELLED_LOADING);
                        	broadcastError(filePath, null);                	
                        }
                        else if (playlist != null)
                        {
                            if (playlist != null)
                            {
                            	Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305431.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filePath);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // Covers STALE, NOT_FOUND and ERROR_LOADING; the STATUS extra lets
                            // receivers tell them apart.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filePath);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filePath, null);
                    }
            } 
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305431.PlaylistManager.action.EXPAND".equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Snapshot of the shared playlist, so that replacing it later does not affect this
            	// run.
            	Playlist playlist = currentPlaylist;
            	
            	if (playlist != null)
            	{
            		String playlistId = playlist.id;
            		
	            	Playlist newPlaylist = null;
	            	
	                // Each id defaults to 0, which is never a valid resource id, so callers must
	                // supply all four string arrays.
	                int filesResourceId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
	                int titlesResourceId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
	                int descriptionsResourceId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                int trackTypesResourceId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                
	                String filePath = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
	                // A save needs the flag and a non-empty path.
	                boolean saveAfterExpanding = filePath != null && !"".equals(filePath) && intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	                
	                // A cancel that arrived before this point stops the work without touching
	                // currentPlaylist.
	                if (cancelled)
	                {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlist.id);   	
	                	return;
	                }
	                else if (playlist != null)
	                {
	                    Resources resources = getResources();
	                    if (resources != null)
	                    {
	                        // The expander starts from the playlist's id and base URL, takes the
	                        // playlist's title, description, folder and track type, and builds a
	                        // new playlist from the four resource arrays.
	                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.baseUrl);
	                        if (expander != null)
	                        {
	                            String[] files = resources.getStringArray(filesResourceId);
	                            String[] titles = resources.getStringArray(titlesResourceId);
	                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
	                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
	
	                            expander.title = playlist.title;
	                            expander.description = playlist.description;
	                            expander.folder = playlist.folder;
	                            expander.trackType = playlist.trackType;
	                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	                        }
	                    }
	                }
	                
	                // The main thread may cancel the expander while expand runs; the result is
	                // then dropped even when it is non-null.
	                if (expander != null && expander.isCancelled())
	                {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);   
	                }
	                else if (newPlaylist != null)
	                {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    
	                    if (newPlaylist != null)
	                    {
	                    	Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // currentPlaylist is replaced before the broadcast, so receivers that
	                        // call getCurrentPlaylist see the expanded playlist.
	                        setCurrentPlaylist(newPlaylist);
	                        broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
	                        sendBroadcast(broadcastIntent);
	                    }
	                    
	                    // The save runs after the EXPANDED broadcast and moves the status on to
	                    // SAVING, then SAVED or ERROR_SAVING.
	                    if (saveAfterExpanding)
	                    	savePlaylist(newPlaylist, filePath);
	                }
	                else
	                {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305431.PlaylistManager.action.SAVE".equals(action))
            {
            	// SAVING is set before anything is checked; savePlaylist turns it into
            	// ERROR_SAVING when no playlist is loaded or no path was given.
            	setStatus(PlaylistStatus.SAVING);
            	
            	Playlist playlist = currentPlaylist;
            	String filePath = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
            	savePlaylist(playlist, filePath);
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305431.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
