/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and rejects it if it is too old. EXPAND builds a new playlist from the current one
 * plus four string-array resources, and can save it. SAVE writes the current playlist to a file.
 * Each step records a status in a volatile field and in private SharedPreferences, so the static
 * query methods can read progress through any ContextWrapper. Outcomes are reported by broadcast,
 * and the static currentPlaylist carries the playlist between steps.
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

public class Audio305562_PlaylistManager extends IntentService {

    private static final String TAG = "Audio305562_PlaylistManager";
    private static final String PACKAGE_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz";
    /**
     * Preferences file that holds only the status, which setStatus writes under STATUS_PROP_NAME
     * and readStatus reads back.
     */
    private static final String PREF_NAME = PACKAGE_ID + ".Audio305562.PlaylistManager";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED  = PACKAGE_ID + ".Audio305562.PlaylistManager.broadcast.PLAYLIST_LOADED";;
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED   = PACKAGE_ID + ".Audio305562.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED= PACKAGE_ID + ".Audio305562.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_ERROR      = PACKAGE_ID + ".Audio305562.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_ID + ".Audio305562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_LOAD = PACKAGE_ID + ".Audio305562.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_ID + ".Audio305562.PlaylistManager.action.SAVE";
    /**
     * The value is read as a long. A value of 0 or below turns off the age check in loadPlaylist,
     * and an absent extra means DEFAULT_MAX_AGE_MILLISECS.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS= PACKAGE_ID + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = PACKAGE_ID + ".Audio305562.PlaylistManager.action.EXPAND";
    public static final String EXTRA_FILES_RES_ID       = PACKAGE_ID + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID      = PACKAGE_ID + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID= PACKAGE_ID + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_ID + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_ID + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME    = PACKAGE_ID + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS      = PACKAGE_ID + ".PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_ID + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_CANCEL = PACKAGE_ID + ".Audio305562.PlaylistManager.action.CANCEL";

	private static final String STATUS_PROP_NAME = "STATUS";
	/**
	 * Computed in int arithmetic as 86,400,000, which is well inside int range, and then widened
	 * to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000; //24 hours
	/**
	 * Shared process-wide and set by a successful LOAD or EXPAND or by setCurrentPlaylist; EXPAND
	 * and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These four fields are volatile because onHandleIntent writes them on the worker thread,
	 * while onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status   = PlaylistStatus.UNKNOWN;
	private volatile boolean isCancelled;

	public Audio305562_PlaylistManager() 
	{
		super(TAG);
	}

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	/*
	 * Load the playlist from a file.
	 * Set the status
	 * Return null if the file is missing, stale or cannot be read.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) 
	{
		Playlist playlist = null;
		// Kept in the field rather than a local, so a CANCEL handled in onStartCommand, or
		// onDestroy, can mark this load cancelled while it runs.
		loader = new Playlist.PlaylistFile();
		if (loader != null) 
		{
			try 
			{
				long timeNow = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// When the loader is cancelled but not failed, no status is set and null is
				// returned; onHandleIntent then sees the cancellation itself.
				if (!loader.isCancelled() && !loader.isFailed()) 
				{
					long age = (timeNow - loader.lastModified);
					// Example: with the default 86,400,000 ms, a file modified 25 hours earlier
					// has an age of 90,000,000, so it is STALE and no playlist is read. A negative
					// age, meaning a modification time later than timeNow, also counts as stale.
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.isFailed())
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

	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}

	/*
	 * Save the playlist.
	 * Set the status
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) 
	{
		// A null filename is passed on as is; broadcastError then leaves out the filename extra.
		if ((playlist == null) || (playlistFilename == null) || "".equals(playlistFilename)) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		} 
		else 
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field; onDestroy skips cancelling it while the status is
			// SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) 
			{
				try 
				{
					loader.save(this, playlistFilename);
					// SAVED is committed before the broadcast, so a receiver that queries the
					// status sees it.
					setStatus(PlaylistStatus.SAVED);

					// Broadcast that the playlist was saved and include the filename
					Intent i = new Intent();
					i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, playlistFilename);

					sendBroadcast(i);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		}
	}

	/*
	 * Set the status and store its value using shared preferences.
	 */
	private void setStatus(PlaylistStatus newStatus) 
	{
		status = newStatus;
		// commit() writes synchronously, so the stored value is current once this returns. The
		// field set just above is what broadcastError reports.
		SharedPreferences sharedPref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) 
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) 
			{
				editor.putString(STATUS_PROP_NAME, newStatus.name());
				editor.commit();
			}
		}
	}

	/*
	 * Broadcast an error that occurred while loading, saving, or expanding
	 * the playlist.
	 */
	private void broadcastError(String playlistFilename, String playlistId) 
	{
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status already set, so every error path calls setStatus first to pick the
		// failure kind.
		i.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) 
		{
			i.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) 
		{
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}

	/*
	 * Get the stored status value using shared preferences.
	 */
	static boolean isExpanding(ContextWrapper parent) 
	{
		return (readStatus(parent) == PlaylistStatus.EXPANDING);
	}

	/*
	 * Get the stored status value using shared preferences.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper parent) 
	{
		PlaylistStatus status = readStatus(parent);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/*
	 * Get the stored status value using shared preferences.
	 */
	static boolean isSavingOrExpanding(ContextWrapper parent) 
	{
		PlaylistStatus status = readStatus(parent);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/*
	 * Get the stored status value using shared preferences.
	 */
	private static PlaylistStatus readStatus(ContextWrapper parent) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = parent.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			// A missing key yields UNKNOWN. Stored strings come from name() in setStatus, so
			// valueOf maps them back to the same constant.
			if (sharedPref.contains(STATUS_PROP_NAME)) {
				String sStatus = sharedPref.getString(STATUS_PROP_NAME, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(sStatus);
			}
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
		// The saving state does not support cancellation.
		if (status != PlaylistStatus.SAVING) 
		{
			if (loader != null) 
			{
				if (loader.isRunning() || loader.isPending()) 
				{
					// Only a running or pending loader is marked; a finished loader keeps its
					// state.
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) 
		{
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			// Load the playlist from a file
			if (ACTION_LOAD.equals(action)) 
			{
				// LOADING is stored first, so isLoadingOrExpanding returns true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (playlistFilename == null || "".equals(playlistFilename)) 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else 
				{
					playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);					
					// Cancellation wins over a loaded playlist. It can come from the CANCEL flag,
					// the loader's state, or an expander set by an earlier EXPAND in this
					// instance.
					boolean isCancelled = this.isCancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
					if (isCancelled) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}					
					else if (playlist != null) 
					{
						if (playlist != null) 
						{
							Intent i = new Intent();
							i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers can
							// fetch it through getCurrentPlaylist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, playlistFilename);
							sendBroadcast(i);
						}
					}
					else 
					{
						// Sent with whatever status loadPlaylist left, such as NOT_FOUND, STALE or
						// ERROR_LOADING.
						Intent i = new Intent();
						i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, playlistFilename);
						sendBroadcast(i);
					}
				}
			} 
			// Expand the playlist from resource arrays, optionally saving it to a file
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Snapshot of the static field, so the rest of this branch uses one playlist even
				// if setCurrentPlaylist runs meanwhile.
				Playlist thePlaylist = currentPlaylist;
				if (thePlaylist == null) 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else 
				{
					String playlistId = thePlaylist.id;
					// All four resource-id extras are needed: each defaults to 0, and
					// Resources.getStringArray(0) throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename is excluded here.
					boolean saveAfterExpanding = (playlistFilename != null && !"".equals(playlistFilename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// This is the field set by CANCEL; the local of the same name is declared only
					// further down.
					if (isCancelled) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thePlaylist.id);
						return;
					}	
					else if (thePlaylist != null) 
					{
						Resources res = getResources();
						if (res != null) 
						{					
							// Kept in the field so onStartCommand and onDestroy can call cancel()
							// on it during expand().
							expander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.baseUrl);
							if (expander != null) 
							{				
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copies these from the source playlist so the expanded playlist
								// keeps its title, description, folder and track type.
								expander.title = thePlaylist.title;
								expander.description = thePlaylist.description;
								expander.folder = thePlaylist.folder;
								expander.trackType = thePlaylist.trackType;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Only the expander's own flag is checked here; a CANCEL arriving during
					// expansion reaches it through expander.cancel().
					boolean isCancelled = (expander != null && expander.isCancelled());
					if (isCancelled) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}						
					else if (playlist != null) 
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) 
						{
							Intent i = new Intent();
							i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(i);
						}
						// Saving runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) 
						{
							savePlaylist(playlist, playlistFilename);
						}
					}
					else 
					{
						// Reached when getResources() returned null or the build produced no
						// playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} 
			// Save the playlist to a file
			else if (ACTION_SAVE.equals(action)) 
			{
				// SAVING is stored before validation; a null currentPlaylist or a missing filename
				// turns it into ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist; 
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFilename);
			}
			// Cancellation is handled in onStartCommand
			else if (ACTION_CANCEL.equals(action)) 
			{
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Check for cancellation before delegating to the intent service.
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) 
			{
				// This runs on the main thread while onHandleIntent may still be busy, so the
				// current loader and expander are flagged directly. The intent still goes to super
				// and later reaches the empty CANCEL branch.
				isCancelled = true;
				if (loader != null) 
				{
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) 
				{
					expander.cancel();
				}
				// stopSelf() without a start id asks the system to stop the service, which leads
				// to onDestroy repeating the loader and expander cancellation.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
