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
 * Background {@link IntentService} that loads a {@link Playlist} from a file, expands the
 * current one with tracks loaded from resources and saves it.
 *
 */
public class Audio305477_PlaylistManager extends IntentService
{
	/**
	 * Static so it outlives any one service instance. The EXPAND and SAVE actions read it, and it
	 * is replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. setStatus also persists it, so the static queries can read it.
	 */
	private volatile PlaylistStatus  status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared, so every later intent handled by this
	 * instance also sees it.
	 */
	private volatile boolean cancelled;

	/**
	 * The system instantiates the service through this no-argument constructor. The name is used
	 * for the worker thread.
	 */
	public Audio305477_PlaylistManager()
	{
		super( "Audio305477_PlaylistManager" );
	}

	/**
	 * Gets latest loaded or initialized {@link Playlist} instance.
	 *
	 * @return Current {@link Playlist} instance, if available.
	 *         Otherwise, null.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Loads a {@link Playlist} from the specified filename.
	 *
	 * @param 	filename                Filename to load the Playlist from.
	 * @param 	maxAgeMillis            Maximum playlist age, in milliseconds.
	 *
	 * @return Loaded {@link Playlist}; null, if loading failed.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if ( playlistLoader != null )
		{
			try
			{
				// The clock is read before loading, so the time spent reading the file does not
				// add to the playlist's age.
				long nowMillis = System.currentTimeMillis();
				playlistLoader.load( this, filename );
				// A cancelled load returns null and leaves the status at LOADING; a failed one
				// returns null with ERROR_LOADING.
				if ( !playlistLoader.isCancelled() && !playlistLoader.isFailed() )
				{
					long ageMillis = nowMillis - playlistLoader.lastModified;
					// A max age of zero or less disables the check. A timestamp in the future
					// gives a negative age and counts as STALE. With the 24 h default (86,400,000
					// ms), a file stamped 25 h ago is STALE and yields null.
					if ( maxAgeMillis <= 0 || ( ageMillis >= 0 && ageMillis <= maxAgeMillis ) )
					{
						playlist = playlistLoader.read( this );
						setStatus( PlaylistStatus.FRESH );
					}
					else
						setStatus( PlaylistStatus.STALE );
				}
				else if ( playlistLoader.isFailed() )
					setStatus( PlaylistStatus.ERROR_LOADING );

			}
			catch ( FileNotFoundException ex )
			{
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// ahead of the general one. A missing file reports NOT_FOUND rather than
				// ERROR_LOADING.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException ex )
			{
				ex.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves the specified {@link Playlist} to a file named <code>filename</code>.
	 *
	 * @param 	playlist                {@link Playlist} to save.
	 * @param 	filename                Filename to save the Playlist as.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		// A null playlist or a null or empty filename skips saving and falls through to the
		// ERROR_SAVING path below.
		if ( playlist != null && filename != null && !"".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			playlistLoader = new Playlist.PlaylistFile( playlist );
			if ( playlistLoader == null )
				return;

			try
			{
				playlistLoader.save( this, filename );
				setStatus( PlaylistStatus.SAVED );

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305477.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				broadcastIntent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename );
				this.sendBroadcast( broadcastIntent );
				// Returning here is what skips the error path. An IOException falls through to it.
				return;
			}
			catch ( IOException ex )
			{
				ex.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/**
	 * Updates the current {@link PlaylistStatus}.
	 *
	 * @param status Most recent {@link PlaylistStatus}.
	 */
	private void setStatus( PlaylistStatus status )
	{
		// commit() writes synchronously, so other components see the new status before any
		// broadcast that follows.
		this.status = status;
		SharedPreferences preferences = getSharedPreferences( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305477.PlaylistManager", Context.MODE_PRIVATE );
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString( "STATUS", status.name() );
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an ERROR broadcast for the specified filename and/or {@link Playlist} id.
	 *
	 * @param 	filename            Filename that was being loaded.
	 * @param 	id                  {@link Playlist#id Playlist id} that was being expanded.
	 */
	private void broadcastError( String filename, String id )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305477.PlaylistManager.broadcast.ERROR" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// Sends whatever status was last set, so callers must call setStatus before
		// broadcastError.
		broadcastIntent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name() );
		if ( filename != null )
			broadcastIntent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename );

		if ( id != null )
			broadcastIntent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", id );

		this.sendBroadcast( broadcastIntent );
	}

	/**
	 * <p>Indicates whether the service is currently expanding a {@link Playlist}.</p>
	 * <p>The return result is not real-time; rather it is based on information gathered about
	 * the service during its most recent execution.</p>
	 *
	 * @param       context                 Any context.
	 * @return 			True, if the service is currently expanding a {@link Playlist}.
	 *                      Otherwise, false.
	 */
	static boolean isExpanding( ContextWrapper context )
	{
		return ( getStatus( context ) == PlaylistStatus.EXPANDING );
	}

	/**
	 * <p>Indicates whether the service is currently loading or expanding a {@link Playlist}.</p>
	 * <p>The return result is not real-time; rather it is based on information gathered about
	 * the service during its most recent execution.</p>
	 *
	 * @param       context                 Any context.
	 * @return 			True, if the service is currently loading or expanding a {@link Playlist}.
	 *                      Otherwise, false.
	 */
	static boolean isLoading( ContextWrapper context )
	{
		PlaylistStatus status = getStatus( context );
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}

	/**
	 * <p>Indicates whether the service is currently saving a {@link Playlist}
	 * or expanding a Playlist.</p>
	 * <p>The return result is not real-time; rather it is based on information gathered about
	 * the service during its most recent execution.</p>
	 *
	 * @param       context                 Any context.
	 * @return 			True, if the service is currently saving or expanding a {@link Playlist}.
	 *                      Otherwise, false.
	 */
	static boolean isSaving( ContextWrapper context )
	{
		PlaylistStatus status = getStatus( context );
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}

	/**
	 * Gets the most recent {@link PlaylistStatus} the service has dispatched.
	 *
	 * @param       context                 Any context.
	 *
	 * @return Most recent {@link PlaylistStatus} the service has dispatched;
	 *          {@link PlaylistStatus#UNKNOWN} if uncertain.
	 */
	private static PlaylistStatus getStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305477.PlaylistManager", Context.MODE_PRIVATE );
		if ( preferences != null && preferences.contains( "STATUS" ) )
			status = PlaylistStatus.valueOf( preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );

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
		// A save in progress is left to finish. Only loads and expansions are cancelled on
		// destroy.
		if ( status != PlaylistStatus.SAVING && playlistLoader != null && ( playlistLoader.isPending() || playlistLoader.isRunning() ) )
			playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

		if ( playlistExpander != null && ( playlistExpander.isPending() || playlistExpander.isRunning() ) )
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			long maxAgeMillis;
			String filename;
			Intent broadcastIntent;

			String action = intent.getAction();
			if ( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305477.PlaylistManager.action.LOAD".equals( action ) )
			{
				Playlist playlist;
				setStatus( PlaylistStatus.LOADING );
				filename = intent.getStringExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME" );
				// The default max age is 1000 × 60 × 60 × 24 = 86,400,000 ms (24 h). Pass zero or
				// less to accept any age.
				maxAgeMillis = intent.getLongExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L );
				if ( filename == null || "".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				else
				{
					playlist = loadPlaylist( filename, maxAgeMillis );
					// Cancellation is checked after loading returns, so a cancel reports
					// CANCELLED_LOADING even if a playlist was read.
					if ( cancelled || ( playlistLoader != null && playlistLoader.isCancelled() ) || ( playlistExpander != null && playlistExpander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if ( playlist != null )
					{
						broadcastIntent = new Intent();
						broadcastIntent.setAction( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305477.PlaylistManager.broadcast.PLAYLIST_LOADED" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						setCurrentPlaylist( playlist );
						broadcastIntent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename );
						this.sendBroadcast( broadcastIntent );
					}
					else
					{
						broadcastIntent = new Intent();
						broadcastIntent.setAction( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// The status here is what loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name() );
						broadcastIntent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename );
						this.sendBroadcast( broadcastIntent );
					}
				}
			}
			else if ( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305477.PlaylistManager.action.EXPAND".equals( action ) )
			{
				Playlist playlist = null;
				setStatus( PlaylistStatus.EXPANDING );
				playlist = getCurrentPlaylist();
				if ( playlist == null )
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
				else
				{
					// The id is kept so error broadcasts can still name the playlist after the
					// playlist variable is set to null.
					String id = playlist.id;
					// All four resource ids must be supplied. With the default 0,
					// Resources.getStringArray throws NotFoundException.
					int filesId = intent.getIntExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0 );
					int titlesId = intent.getIntExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0 );
					int descriptionsId = intent.getIntExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					int trackTypesId = intent.getIntExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					filename = intent.getStringExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME" );
					// A null or empty filename turns the save off.
					boolean saveAfterExpanding = ( filename != null && !"".equals( filename ) && intent.getBooleanExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) );
					// Only cancellation before expansion is seen here. A cancel during expansion
					// is detected through playlistExpander.isCancelled() below.
					if ( cancelled )
					{
						playlist = null;
					}
					else if ( playlist != null )
					{
						Resources res = getResources();
						if ( res != null )
						{
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.baseUrl);
							if ( playlistExpander != null )
							{
								String[] files = res.getStringArray( filesId );
								String[] titles = res.getStringArray( titlesId );
								String[] descriptions = res.getStringArray( descriptionsId );
								String[] trackTypes = res.getStringArray( trackTypesId );
								// Copied so the expanded playlist keeps the id, base url and
								// metadata of the current one.
								playlistExpander.title = playlist.title;
								playlistExpander.description = playlist.description;
								playlistExpander.folder = playlist.folder;
								playlistExpander.trackType = playlist.trackType;
								playlist = playlistExpander.expand( files, titles, descriptions, trackTypes ).build();
							}
							else
								playlist = null;
						}
						else
							playlist = null;
					}
					else
						playlist = null;

					// Cancellation is tested before the null check, so a cancelled expansion is
					// reported as cancelled rather than as an error.
					if ( cancelled || ( playlistExpander != null && playlistExpander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, id );
					}
					else if ( playlist == null )
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, id );
					}
					else
					{
						setStatus( PlaylistStatus.EXPANDED );
						if ( playlist != null )
						{
							broadcastIntent = new Intent();
							broadcastIntent.setAction( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305477.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							setCurrentPlaylist( playlist );
							broadcastIntent.putExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
							this.sendBroadcast( broadcastIntent );
						}

						// Saving starts only after EXPANDED has been broadcast. A save failure
						// later changes the status to ERROR_SAVING and sends an error broadcast.
						if ( saveAfterExpanding )
							savePlaylist( playlist, filename );
					}
				}
			}
			else if ( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305477.PlaylistManager.action.SAVE".equals( action ) )
			{
				// Set here as well because savePlaylist sets SAVING only when its inputs are
				// valid.
				setStatus( PlaylistStatus.SAVING );
				savePlaylist( getCurrentPlaylist(), intent.getStringExtra( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME" ) );
			}
			else if ( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305477.PlaylistManager.action.CANCEL".equals( action ) )
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null )
		{
			String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent runs intents one at a time. A
			// queued CANCEL would otherwise run only after the current work finishes.
			if ( "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305477.PlaylistManager.action.CANCEL".equals( action ) )
			{
				cancelled = true;
				if ( playlistLoader != null )
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

				if ( playlistExpander != null )
					playlistExpander.cancel();

				// Stopping the service triggers onDestroy, which cancels any pending or running
				// loader and expander.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand( intent, flags, startId );
	}
}
