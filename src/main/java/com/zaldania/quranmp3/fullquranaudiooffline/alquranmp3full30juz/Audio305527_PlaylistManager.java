/*
 * Loads, expands and saves one shared playlist on a background worker, and reports each outcome by
 * broadcast. Progress is kept in a status that setStatus writes both to a field and to private
 * SharedPreferences, so other components can poll it through the static is* helpers. A load reads
 * a file through PlaylistFile, checks its age and, on success, publishes the result in the static
 * playlist field. An expand needs that field set first, by an earlier load or setPlaylist; it
 * builds a new playlist from four string-array resources and may then save it, while a save writes
 * whatever the field holds. A cancel intent is acted on at once in onStartCommand, which sets
 * flags that the worker checks.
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

/**
 * As an IntentService, it handles intents one at a time on a single worker thread, in the order
 * they arrive.
 */
public class Audio305527_PlaylistManager
		extends IntentService {
	
	//--------------------------------------------------------------------------
	// Intent actions
	//--------------------------------------------------------------------------
	public static final String ACTION_LOAD =
	"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305527.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE =
	"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305527.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND =
	"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305527.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL =
	"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305527.PlaylistManager.action.CANCEL";
	
	//--------------------------------------------------------------------------
	// Intent extra keys (inputs)
	//--------------------------------------------------------------------------
	public static final String EXTRA_FILENAME =
	"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	/**
	 * Defaults to one day when absent, and a value of zero or less turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
	"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * This and the next three keys hold resource IDs of string arrays that ACTION_EXPAND reads
	 * with getStringArray; each defaults to 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID =
	"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
	"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
	"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
	"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is non-empty.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
	"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	//--------------------------------------------------------------------------
	// Intent extra keys (outputs)
	//--------------------------------------------------------------------------
	public static final String EXTRA_PLAYLIST_ID =
	"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds the name of a PlaylistStatus constant.
	 */
	public static final String EXTRA_STATUS =
	"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
	
	//--------------------------------------------------------------------------
	// Intent broadcast actions (outputs)
	//--------------------------------------------------------------------------
	public static final String BROADCAST_PLAYLIST_LOADED =
	"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305527.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
	"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
	"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305527.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
	"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305527.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR =
	"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305527.PlaylistManager.broadcast.ERROR";
	
	//--------------------------------------------------------------------------
	// Private variables
	//--------------------------------------------------------------------------
	private static Playlist
		playlist;
        /**
         * Written on the main thread by onStartCommand and read on the worker, hence volatile. It
         * is only ever set to true, so once a cancel arrives it stays set for the life of this
         * service instance.
         */
        private volatile boolean
		cancelled;
	/**
	 * Replaced by every load and save, and kept in a field so that onDestroy and a cancel can mark
	 * it CANCELLED while it runs.
	 */
	private volatile Playlist.PlaylistFile
		loader;
	/**
	 * Set by each expand and kept so a cancel or onDestroy can stop it; it keeps its last value
	 * after the expand finishes.
	 */
	private volatile Playlist.PlaylistExpander
		expander;
	/**
	 * In-memory copy of the status last passed to setStatus; broadcastError reads it, so callers
	 * set the status before broadcasting.
	 */
	private volatile PlaylistStatus
		status = PlaylistStatus.UNKNOWN;
	
	//--------------------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------------------
	public
	Audio305527_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio305527_PlaylistManager");
	}
	
	//--------------------------------------------------------------------------
	// getPlaylist
	//--------------------------------------------------------------------------
	static Playlist
	getPlaylist() { return playlist; }
    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or flagged with an
     * error. Missing, unreadable, flagged and stale change the status; a cancel leaves it as the
     * caller set it. Example: with maxAgeMillisecs 86400000 and a file stamped 25 hours ago, age
     * is 90000000 and the result is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	Playlist p = null;

	// The new loader is published in the field before load runs, so a cancel arriving meanwhile
	// can reach it.
	loader = new Playlist.PlaylistFile();
	if (loader != null) {
	    try {
		// The time is taken before the file is read, so age is measured from the start of the
		// load.
		long now = System.currentTimeMillis();
		loader.load(this, filename);
		if (!loader.isCancelled() && !loader.isFailed()) {
		    long age = now - loader.lastModified;
		    // A negative age, such as a timestamp 5000 ms in the future, counts as STALE; with
		    // maxAgeMillisecs 0, any age is accepted.
		    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
			p = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
		    }
		    else {
			setStatus(PlaylistStatus.STALE);
		    }
		}
		else if (loader.isFailed()) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		}
	    }
	    catch (FileNotFoundException fnf) {
		setStatus(PlaylistStatus.NOT_FOUND);
	    }
	    catch (IOException io) {
		io.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	
	return p;
    }

	//--------------------------------------------------------------------------
	// setPlaylist
	//--------------------------------------------------------------------------
	static void
	setPlaylist(Playlist p) { playlist = p; }
    /**
     * On success it sets SAVED, broadcasts the filename and returns early. A null playlist, a null
     * or empty filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
	if (p != null && filename != null && !"".equals(filename)) {
	    setStatus(PlaylistStatus.SAVING);
            // While the status is SAVING, onDestroy leaves this loader alone, so a write in
            // progress is not marked cancelled.
            loader = new Playlist.PlaylistFile(p);
	    if (loader != null) {
		try {
		    loader.save(this, filename);
		    setStatus(PlaylistStatus.SAVED);
		    
                    // Notify activity that playlist was saved
                    Intent outputIntent = new Intent();
                    outputIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outputIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(outputIntent);
				
		    return;
		}
		catch (IOException io) {
		    io.printStackTrace();
		}
	    }
	}
	
	setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here, and broadcastError then leaves out the extra.
        broadcastError(filename, null);
	}
	
	//--------------------------------------------------------------------------
	// setStatus
	//--------------------------------------------------------------------------
	private void
	setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so once setStatus returns, getStatus in any component sees
		// the new value.
		SharedPreferences prefs = getSharedPreferences(
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305527.PlaylistManager",
		MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// Stored by enum name; getStatus parses it back with valueOf.
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	//--------------------------------------------------------------------------
	// broadcastError
	//--------------------------------------------------------------------------
	private void
	broadcastError(String filename, String playlistId) {
		Intent outputIntent = new Intent();
		outputIntent.setAction(BROADCAST_ERROR);
		outputIntent.addCategory(Intent.CATEGORY_DEFAULT);

		outputIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			outputIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			outputIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(outputIntent);
	}
	
	//--------------------------------------------------------------------------
	// isExpanding
	//--------------------------------------------------------------------------
	static boolean
	isExpanding(ContextWrapper context) {
		// True only while an expand is running.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	//--------------------------------------------------------------------------
	// isLoading
	//--------------------------------------------------------------------------
	static boolean
	isLoading(ContextWrapper context) {
		PlaylistStatus current = getStatus(context);
		// EXPANDING also counts as loading.
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}
	
	//--------------------------------------------------------------------------
	// isSaving
	//--------------------------------------------------------------------------
	static boolean
	isSaving(ContextWrapper context) {
		PlaylistStatus current = getStatus(context);
		// EXPANDING also counts as saving, since an expand may end with a save.
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}
	
	//--------------------------------------------------------------------------
	// getStatus
	//--------------------------------------------------------------------------
	private static PlaylistStatus
	getStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has ever been stored. A stored name that matches no
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305527.PlaylistManager",
		MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	@Override
	public void
	onCreate() {
		super.onCreate();
	}
	
	@Override
	public void
	onDestroy() {
		// The loader is cancelled only when the status is not SAVING, while a pending or running
		// expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void
	onHandleIntent(Intent intent) {
		// Runs on the worker thread; the cancel action is handled in onStartCommand instead.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                            // Intent should have a playlist file name as an extra
                            setStatus(PlaylistStatus.LOADING);
                            String filename = intent.getStringExtra(EXTRA_FILENAME);
                            // The default is DateUtils.DAY_IN_MILLIS, which is 86400000 ms.
                            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
                            Playlist p = null;
                            if (filename != null && !"".equals(filename)) {
                                p = loadPlaylist(filename, maxAgeMillisecs);
				
                                // Cancellation is checked before the result. Any of the three
                                // sources makes the load report CANCELLED_LOADING, including an
                                // expander left cancelled by an earlier expand.
                                if (cancelled ||
                                (loader != null && loader.isCancelled()) ||
                                (expander != null && expander.isCancelled())) {
                                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                                    broadcastError(filename, null);
                                }
                                else if (p != null) {
                                    if (p != null) {
                                        // Notify activity that playlist was loaded
                                        Intent outputIntent = new Intent();
                                        outputIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        // The static field is replaced before the broadcast, so
                                        // receivers that call getPlaylist get the new playlist.
                                        playlist = p;
                                        outputIntent.putExtra(EXTRA_FILENAME, filename);
                                        sendBroadcast(outputIntent);
                                    }
                                }
                                else {
                                    // Notify activity that playlist was not loaded
                                    Intent outputIntent = new Intent();
                                    // The status tells receivers why: NOT_FOUND, STALE or
                                    // ERROR_LOADING.
                                    outputIntent.putExtra(EXTRA_STATUS, status.name());
                                    outputIntent.putExtra(EXTRA_FILENAME, filename);
                                    outputIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                    outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    sendBroadcast(outputIntent);
                                }
                            }
                            else {
                                // A missing or empty filename is reported as ERROR_LOADING without
                                // touching any file.
                                setStatus(PlaylistStatus.ERROR_LOADING);
                                broadcastError(filename, null);
                            }
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist p = null;
				// A snapshot of the static field. If no playlist was loaded or set, the else
				// branch reports ERROR_EXPANDING with neither a filename nor an ID.
				Playlist current = playlist;
				if (current != null) {
				    // Intent should have a playlist description as input
				    String filename = "";

				    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				    filename = intent.getStringExtra(EXTRA_FILENAME);
				    boolean saveAfterExpanding = false;
				    // A null or empty filename turns the save off.
				    if (filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpanding = true;
				    }

				    // A cancel that arrived before the expand started returns early, before any
				    // resources are read.
				    if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                        broadcastError(null, current.id);
					return;
				    }
				    else if (current != null) {				
					Resources r = getResources();
					if (r != null) {
    					    // The expander starts from the current playlist's id and baseUrl, and
    					    // its metadata is copied over. The four arrays then go to expand, and
    					    // build produces the new playlist.
    					    expander = new Playlist.PlaylistExpander(current.id, current.baseUrl);
    					    if (expander != null) {
					    	String[] files = r.getStringArray(filesResourceId);
					    	String[] titles = r.getStringArray(titlesResourceId);
					    	String[] descriptions = r.getStringArray(descriptionsResourceId);
					    	String[] trackTypes = r.getStringArray(trackTypesResourceId);
					    	expander.description = current.description;
					    	expander.source = current.source;
					    	expander.title = current.title;
					    	expander.folder = current.folder;
					    	p = expander.expand(files, titles, descriptions, trackTypes).build();
				    	    }
					}
				    }
				    // Cancellation takes precedence over the result, so a cancelled expand reports
				    // CANCELLED_EXPANDING even when it built a playlist.
				    if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                        broadcastError(null, current.id);
				    }
				    else if ((p != null)) {
					setStatus(PlaylistStatus.EXPANDED);
					if (p != null) {
					    // Notify activity that playlist was expanded
					    Intent outputIntent = new Intent();
					    outputIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // The expanded playlist replaces the loaded one in the static field.
					    playlist = p;
					    outputIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
					    sendBroadcast(outputIntent);
					}
					// The save runs after the EXPANDED broadcast, and savePlaylist then moves the
					// status through SAVING to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
	                                    savePlaylist(p, filename);
				    }
				    else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError(null, current.id);
				    }
				}
				else {
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
                                    broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// When the static playlist is null, savePlaylist skips the write and ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int
	onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect at once
		// instead of waiting behind the intent the worker is running.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels any pending or
				// running expander.
				stopSelf();
			}
		}
		
		// The superclass queues every intent, cancel included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
