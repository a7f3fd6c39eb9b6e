/*
 * Runs playlist loading, expanding and saving as queued work on an IntentService worker thread,
 * and reports each outcome to the rest of the app as a broadcast intent. The current playlist
 * lives in a static field. LOAD and EXPAND replace it on success, SAVE writes it out, and other
 * components read it through getPlaylist once a LOADED or EXPANDED broadcast arrives. Progress is
 * kept as a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static isLoading, isSaving and isExpanding queries can answer from any context without a service
 * instance. CANCEL is handled in onStartCommand on the main thread, so it can reach the loader or
 * expander that onHandleIntent is running on the worker thread.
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

/**
 * Each instance handles its intents one at a time in arrival order. The status, loader, expander
 * and cancelled fields belong to the instance, while playlist is shared through the class.
 */
public class Audio305619_PlaylistManager extends IntentService {

    
	// Layer 0 (controller): static
	// PlaylistManager <<action>> LOAD
	// PlaylistManager <<action>> EXPAND
	// PlaylistManager <<action>> SAVE
	// PlaylistManager <<action>> CANCEL
	
	// Layer 1 (broadcasted message): Intent
	// PlaylistManager <<broadcast>> LOADED - Playlist
	
	// Layer 2 (storage engine): IO
	// StorageEngine <<write>> Playlist

    // intent actions
    public static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305619.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305619.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305619.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305619.PlaylistManager.action.SAVE";

    // intent extras
    public static final String EXTRA_FILENAME     = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
    /**
     * Holds a PlaylistStatus name on NOT_LOADED and ERROR broadcasts, so receivers can tell STALE,
     * NOT_FOUND and the error states apart.
     */
    public static final String EXTRA_STATUS       = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID  = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four resource-id extras name string-array resources for EXPAND; an absent extra reads as
     * 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID  = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
    		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
    		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is also non-empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
    		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Must be put as a long, because getLongExtra falls back to the default for an absent or
     * differently typed extra; zero or negative turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
    		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // broadcast actions
    public static final String ACTION_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305619.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305619.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305619.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR       = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305619.PlaylistManager.broadcast.ERROR";

    /**
     * 24*60*60*1000 = 86,400,000 ms, one day, which fits in an int before widening to long.
     */
    private static final int MAX_LOAD_AGE_MILLISECS = 24*60*60*1000;

    /**
     * Replaced only after a successful load or expand, or through setPlaylist.
     */
    private static Playlist playlist;
    
    /**
     * Mirrors the last value written by setStatus; broadcasts read this copy, while the static
     * queries read the stored one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields so onStartCommand and onDestroy, on the main thread, can cancel work the
     * worker thread is doing; loader is reused for the file writer during a save.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by CANCEL, a later LOAD on this instance ends as CANCELLED_LOADING and a later
     * EXPAND stops before starting.
     */
    private volatile boolean cancelled;


    // -----
    
    public Audio305619_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio305619_PlaylistManager");
	}

    
    // -----
    
	static Playlist getPlaylist() {
		return playlist;
	}

	static void setPlaylist(Playlist playlist) {
		Audio305619_PlaylistManager.playlist = playlist;
	}

	/**
	 * EXPANDING counts here and in isSaving, so an expand reads as both loading and saving.
	 */
	static boolean isLoading(ContextWrapper context) {
	    PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
	    PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
	    return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = context.getSharedPreferences(
    			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305619.PlaylistManager", Context.MODE_PRIVATE);
	    if (settings!=null) {
	    	if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
    	return status;
	}
	
    /**
     * commit writes synchronously before returning, so a static query made right after sees the
     * new status.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
        SharedPreferences settings = getSharedPreferences(
        		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305619.PlaylistManager", Context.MODE_PRIVATE);
        if (settings!=null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor!=null) {
            	editor.putString("STATUS", status.name());
            	editor.commit();
            }
        }
	}


	// -----

    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// During SAVING the loader is the save's file writer and is left to finish; otherwise a
    	// pending or running load is marked cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null) {
        	if (loader.isPending() || loader.isRunning()) {
        		loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        	}
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent.
                final long maxLoadAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_LOAD_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
    	            final Playlist thePlaylist = loadPlaylist(filename, maxLoadAgeMillisecs);
    	            // A result is reported only if no cancel reached the service, the loader or
    	            // the expander during the load; otherwise it ends as CANCELLED_LOADING with an
    	            // ERROR broadcast, even if the file was read.
    	            if (!cancelled && (loader==null || !loader.isCancelled()) && (expander==null || !expander.isCancelled())) {
        	            if (thePlaylist != null) {
        	                if (thePlaylist != null) {
        			            final Intent localIntent = new Intent();
        			            localIntent.setAction(ACTION_PLAYLIST_LOADED);
        			            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		            	// Published before the broadcast is sent, so receivers that call
        		            	// getPlaylist see the new playlist.
        		            	playlist = thePlaylist;	            	
        			            localIntent.putExtra(EXTRA_FILENAME, filename);
        		                sendBroadcast(localIntent);
        	                }
    	                }
            	        else {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status tells why: STALE, NOT_FOUND or ERROR_LOADING.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(localIntent);
            	        }
    	            }
    	            else {
    	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
        	            broadcastError(filename, null);
    	            }
                	}
	            else {
	            	// A missing or empty filename loads nothing.
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
        	}
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Local snapshot of the shared playlist, which must already be loaded.
            	final Playlist thePlaylist = playlist;
            	if (thePlaylist == null) {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
            	}
            	else {
            		final String playlistId = thePlaylist.id;
                    // All four are looked up as string-array resource ids in expandPlaylist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename turns saving off.
                    final boolean save = (
                    		filename != null && !"".equals(filename) &&	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                	final Playlist expandedPlaylist;
                	// A cancel that arrived before this intent ran stops the expand before it
                	// starts.
                	if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, thePlaylist.id);
                    	expandedPlaylist = null;
                	}
                	else {
                		expandedPlaylist = (thePlaylist!=null)
                					? expandPlaylist(thePlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId)
                					: null;
                	}
                					
                	// Checked in this order: a cancel seen before starting, then a cancel during
                	// the expand, then a null result, then success.
                	if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                		// already reported above
                	}
                	else if (expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
                	}
	            	else if (expandedPlaylist == null) {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
	            	}
	            	else {
		            	setStatus(PlaylistStatus.EXPANDED);
	                    if (expandedPlaylist != null) {
				            final Intent localIntent = new Intent();
				            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            	// Published before the broadcast, as in LOAD.
			            	playlist = expandedPlaylist;
				            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			                sendBroadcast(localIntent);
		                }
	                    // Runs after the EXPANDED broadcast on the same worker thread, so the
	                    // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
	                    if (save) {
	                    	savePlaylist(expandedPlaylist, filename);
	                    }
	            	}
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                // Writes the current shared playlist; a null playlist or an empty filename ends in
                // ERROR_SAVING.
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
        	final String action = intent.getAction();
        	// This runs on the main thread before the superclass queues the intent, so it reaches
        	// the loader or expander of the intent being handled now.
        	if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
            		loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            	}
                if (expander != null) {
            		expander.cancel();
            	}
                // stopSelf leads to onDestroy, which repeats the cancellation checks.
                this.stopSelf();
        	}
    	}
        // The CANCEL intent is still queued here, and its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    
	// ---

    private Playlist loadPlaylist(String filename, long maxLoadAgeMillisecs) {
    	Playlist result = null;
    	// Stored in the field before load starts so a CANCEL can mark it cancelled mid-load.
    	loader = new Playlist.PlaylistFile();
    	if (loader != null) {
	    	try {
	    		// Taken before loading, so the age is measured from the time of the request.
	    		final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null and leaves the status at LOADING; onHandleIntent
				// then sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// a stored playlist older than maxLoadAgeMillisecs is reported as stale and not read
					final long lastAge = now - loader.lastModified;
					// With the default 86,400,000 ms, a file modified 90,000,000 ms ago is STALE.
					// A file stamped in the future gives a negative age and is also STALE, and a
					// limit of 0 skips the check.
					if (maxLoadAgeMillisecs>0 && (lastAge<0 || lastAge>maxLoadAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
	    				result = loader.read(this);
	                    setStatus(PlaylistStatus.FRESH);
					}
				}
			}
	    	catch (FileNotFoundException e) {
	    		// Caught before IOException, its superclass, so a missing file reads as NOT_FOUND
	    		// rather than ERROR_LOADING.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	        }
	    	catch (IOException e) {
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return result;
    }
    
    /**
     * Builds a new playlist from four string arrays through a PlaylistExpander that keeps the
     * source's id, base URL, title, description, source and folder. Returns null when the source
     * or resources are unavailable.
     */
    private Playlist expandPlaylist(Playlist sourcePlaylist, int filesResId, int titlesResId, int descriptionsResId,
    		int trackTypesResId) {
    	Playlist result = null;
    	Resources resources = this.getResources();
    	if (sourcePlaylist!=null && resources!=null) {
    		// Stored in the field so CANCEL or onDestroy can call cancel while expand runs.
    		expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.baseUrl);
        	if (expander != null) {
            	final String [] filenames = resources.getStringArray(filesResId);
            	final String [] titles = resources.getStringArray(titlesResId);
            	final String [] descriptions = resources.getStringArray(descriptionsResId);
            	final String [] trackTypes = resources.getStringArray(trackTypesResId);
            	final Playlist.PlaylistExpander builder = expander;
            	// Id and base URL go through the constructor; the remaining metadata is copied from
            	// the source.
            	builder.description = sourcePlaylist.description;
            	builder.source = sourcePlaylist.source;
            	builder.title = sourcePlaylist.title;
            	builder.folder = sourcePlaylist.folder;
            	result = builder
            			.expand(filenames, titles, descriptions, trackTypes)
            			.build();
        	}
    	}
    	return result;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty filename. Success sends
     * PLAYLIST_SAVED and returns early; every other path, including an IOException, falls through
     * to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist!=null && filename!=null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces loader, so onDestroy sees this writer together with the SAVING status.
    		loader = new Playlist.PlaylistFile(playlist);
    		if (loader == null) {
    			return;
    		}
			try {
				loader.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	            final Intent localIntent = new Intent();
	            localIntent.setAction(ACTION_PLAYLIST_SAVED);
	            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            localIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(localIntent);
                return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	
    	// If reached here, something failed...
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

    /**
     * Sends the current status field, so callers set the failure status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(localIntent);
    }


}
