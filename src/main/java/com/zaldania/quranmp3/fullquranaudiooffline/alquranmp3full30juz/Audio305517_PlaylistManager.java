/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. A load intent reads
 * a saved playlist file, an expand intent builds a larger playlist from four string-array
 * resources, and a save intent writes the current playlist out. Each step records its progress
 * through setStatus, which stores it both in an instance field and in private shared preferences,
 * so the static status checks can read it from any context without a reference to the service.
 * Outcomes go out as broadcasts carrying the filename, playlist id or status name. A loaded or
 * expanded playlist is kept in a static field, and a cancel intent handled in onStartCommand marks
 * the running loader and expander before stopping the service.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305517_PlaylistManager extends IntentService
{

	/**
	 * Shared-preferences file holding the single STATUS key, written by setStatus and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305517.PlaylistManager";

	// ACTIONS
	private static final String ACTION_LOAD =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305517.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305517.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305517.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305517.PlaylistManager.action.CANCEL";

	// EXTRAS
	private static final String EXTRA_FILENAME =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";

	// BROADCASTS
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305517.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305517.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305517.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305517.PlaylistManager.broadcast.ERROR";

	/**
	 * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms, used when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	/**
	 * Static, so the playlist outlives each service instance and is reachable through
	 * getCurrentPlaylist; it is replaced by a successful load or expand and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * mark them cancelled while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio305517_PlaylistManager()
	{
		// The name is given to the worker thread the superclass creates.
		super("Audio305517_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file opens without being cancelled or failing and is fresh
	 * enough. Otherwise it returns null. A cancelled loader sets no status here, so the status
	 * stays as the caller left it; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from when loading
				// began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					long age = now - playlistLoader.lastModified;
					// A maxAge of zero or below turns the freshness check off; with the one-day
					// default a file written 2 hours earlier (age 7,200,000) is read, one 25 hours
					// old is STALE, and a negative age from a future timestamp is also STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (playlistLoader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught ahead of its superclass IOException, so a
				// missing file reports NOT_FOUND rather than ERROR_LOADING.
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

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or an empty or null filename fails before playlistLoader is replaced;
		// the error broadcast carries the filename only when it is non-null.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;			
		}
		
		// While the status is SAVING, onDestroy leaves playlistLoader alone, so a save already
		// under way is not marked cancelled when the service is destroyed.
		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistFile(playlist);
		if (playlistLoader != null)
		{
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Each call commits synchronously, so a status check made through readStatus sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends whatever setStatus wrote last, so every caller sets the error status before
		// calling here.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		sendBroadcast(broadcastIntent);
	}

	/**
	 * These checks read the persisted status rather than the instance field, so they work from any
	 * context even when no service instance exists; a value written by an earlier run stays until
	 * the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// With no STATUS key stored yet, UNKNOWN is returned.
		if (settings != null && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

    	return status;
    }

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * An expander that is running or pending is cancelled in every case, but the loader is
	 * cancelled only when no save is in progress.
	 */
	@Override
	public void onDestroy()
	{
		// cancel loading the playlist
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

		// cancel expanding the playlist
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
	  		String action = intent.getAction();
	  		if (ACTION_LOAD.equals(action))
	  		{
	  			// LOADING is written before the filename is checked, so isLoadingOrExpanding
	  			// reports true for the whole job.
	  			setStatus(PlaylistStatus.LOADING);

	  			Playlist playlist = null;

	  			String filename = intent.getStringExtra(EXTRA_FILENAME);
	  			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
	  					DEFAULT_MAX_AGE_MILLISECS);

	  			if (filename == null || "".equals(filename))
	  			{
	  				setStatus(PlaylistStatus.ERROR_LOADING);
	  				broadcastError(filename, null);
	  			}
	  			else
	  			{
		  			playlist = loadPlaylist(filename, maxAge);
		  			// A cancel seen through any of the three flags takes priority over a loaded
		  			// playlist, so a playlist read just before the cancel is dropped and never
		  			// becomes current.
		  			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
		  					(playlistExpander != null && playlistExpander.isCancelled()))
		  			{
		  				setStatus(PlaylistStatus.CANCELLED_LOADING);
			  			broadcastError(filename, null);
		  			}
		  			else if (playlist != null)
		  			{
		  				// notify the client that the playlist has been loaded
			  			if (playlist != null)
			  			{
		  					Intent broadcastIntent = new Intent();
		  					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		  					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		  					// Only a successful load replaces the shared playlist; the status
		  					// stays FRESH as set in loadPlaylist.
		  					currentPlaylist = playlist;
		  					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		  					sendBroadcast(broadcastIntent);
			  			}
		  			}
					else
					{
						// The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						sendBroadcast(broadcastIntent);
					}
	  			}
	  		}
	  		else if (ACTION_EXPAND.equals(action))
	  		{
	  			// EXPANDING is written first so isExpanding and the other checks report it while
	  			// the arrays are read and expanded.
	  			setStatus(PlaylistStatus.EXPANDING);

	  			// from the current playlist
	  			Playlist currentPlaylist = Audio305517_PlaylistManager.currentPlaylist;
	  			if (currentPlaylist == null)
	  			{
	  				setStatus(PlaylistStatus.ERROR_EXPANDING);
	  				broadcastError(null, null);
	  			}
	  			else
	  			{
	  			String currentPlaylistId = currentPlaylist.id;

	  			// from the intent
	  			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	  			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	  			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	  			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	  			String filename = intent.getStringExtra(EXTRA_FILENAME);
	  			// A null or empty filename turns the save off.
	  			boolean saveAfterExpanding = filename != null && !"".equals(filename) &&
	  					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	  			Playlist expandedPlaylist = null;

	  			// The flag is read once into a local so the outcome check below sees the same
	  			// value; a cancel that arrives during expansion is detected through the expander
	  			// instead.
	  			boolean cancelledBeforeExpanding = cancelled;
	  			if (cancelledBeforeExpanding)
	  			{
	  				// user has cancelled expanding the playlist
	  				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	  				broadcastError(null, currentPlaylist.id);
	  			}
	  			else
	  			{
	  				Resources resources = getResources();
	  				if (resources != null)
	  				{
						// The field is assigned before expand runs, so onStartCommand or onDestroy
						// can cancel this expander mid-expansion.
						playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
								currentPlaylist.baseUrl);
						if (playlistExpander != null)
						{
		  					// populate the arrays
				  			String[] files = resources.getStringArray(filesResId);
				  			String[] titles = resources.getStringArray(titlesResId);
				  			String[] descriptions = resources.getStringArray(descriptionsResId);
				  			String[] trackTypes = resources.getStringArray(trackTypesResId);

				  			// The expanded playlist takes its description, title, folder and track
				  			// type from the current one, while the four resource arrays are handed
				  			// to expand in the order files, titles, descriptions, track types.
				  			playlistExpander.description = currentPlaylist.description;
				  			playlistExpander.title = currentPlaylist.title;
				  			playlistExpander.folder = currentPlaylist.folder;
				  			playlistExpander.trackType = currentPlaylist.trackType;

				  			// expand the playlist
				  			expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
	  				}
	  			}

	  			if (cancelledBeforeExpanding)
	  			{
	  				// already reported as CANCELLED_EXPANDING above
	  			}
	  			else if (playlistExpander != null && playlistExpander.isCancelled())
	  			{
	  				// user has cancelled expanding the playlist
	  				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	  				broadcastError(null, currentPlaylistId);
	  			}
	  			else if (expandedPlaylist == null)
	  			{
	  				setStatus(PlaylistStatus.ERROR_EXPANDING);
	  				broadcastError(null, currentPlaylistId);
	  			}
	  			else
	  			{
	  				// notify the client that the playlist has been expanded
	  				setStatus(PlaylistStatus.EXPANDED);
		  			if (expandedPlaylist != null)
		  			{
		  				// The expanded broadcast is sent before the optional save, so receivers
		  				// get PLAYLIST_EXPANDED ahead of PLAYLIST_SAVED or an error from saving.
		  				Intent broadcastIntent = new Intent();
		  				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		  				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			  			// The shared playlist is replaced before the broadcast goes out, so a
			  			// receiver calling getCurrentPlaylist sees the expanded one.
			  			Audio305517_PlaylistManager.currentPlaylist = expandedPlaylist;
		  				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		  				sendBroadcast(broadcastIntent);
		  			}

		  			// save the expanded playlist if requested
		  			if (saveAfterExpanding)
		  				savePlaylist(expandedPlaylist, filename);
			  		}
	  			}
	  		}
	  		else if (ACTION_SAVE.equals(action))
	  		{
	  			// SAVING is set here and again inside savePlaylist; the save uses whatever
	  			// playlist is current, and a null one ends as ERROR_SAVING.
	  			setStatus(PlaylistStatus.SAVING);
	  			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	  		}
	  		else if (ACTION_CANCEL.equals(action))
	  		{
	  			// cancelling is handled in onStartCommand()
	  		}
	  	}
	}

	/**
	 * This runs on the main thread before the intent is queued, which is why cancelling happens
	 * here: a cancel queued behind a running job would reach onHandleIntent only after that job
	 * ended. Setting the flags lets the running loader or expander notice, and stopSelf then stops
	 * the service, which also triggers onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	  	boolean stopService = false;
	  	if (intent != null)
	  	{
	  		String action = intent.getAction();
	  		if (ACTION_CANCEL.equals(action))
	  		{
	  		    cancelled = true;
	  		    if (playlistLoader != null)
	  		    	playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
	  			stopService = true;
	  		}
	  	}

   		if (stopService)
   			stopSelf();

   		// The cancel intent is still passed to the superclass, so if it is delivered to
   		// onHandleIntent its branch there does nothing.
   		return super.onStartCommand(intent, flags, startId);
	}
}
