/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome by broadcast. The working playlist lives in a static field shared
 * with the rest of the app. LOAD sets it from a file, EXPAND replaces it with a version built from
 * string-array resources and can then save it, and SAVE writes it out. Every status change goes
 * through setStatus into private shared preferences, so other components can call isLoading,
 * isExpanding or isSaving without a service instance. CANCEL is caught in onStartCommand on the
 * main thread, before the intent is queued, and flags the running job through volatile fields.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305699_PlaylistManager extends IntentService
{
	/**
	 * Static, so it is shared across service instances and callers. Only a successful load or
	 * expansion replaces it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These four fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * In-memory copy of the last value passed to setStatus. Broadcasts report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Preferences file that holds the single "STATUS" key written by setStatus.
	 */
	static final String PLAYLIST_MANAGER_SHARED_PREFS_NAME =
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305699.PlaylistManager";

	public static final String PLAYLIST_MANAGER_EXTRA_PREFIX =
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra";

	public static final String PLAYLIST_MANAGER_BROADCAST_PREFIX =
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305699.PlaylistManager.broadcast";

	public static final String PLAYLIST_MANAGER_ACTION_PREFIX =
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305699.PlaylistManager.action";

	// action flags
	public static final String ACTION_CANCEL =
		PLAYLIST_MANAGER_ACTION_PREFIX + ".CANCEL";
	public static final String ACTION_EXPAND =
		PLAYLIST_MANAGER_ACTION_PREFIX + ".EXPAND";
	public static final String ACTION_LOAD =
		PLAYLIST_MANAGER_ACTION_PREFIX + ".LOAD";
	public static final String ACTION_SAVE =
		PLAYLIST_MANAGER_ACTION_PREFIX + ".SAVE";

	// broadcasts

	public static final String BCAST_ERROR =
		PLAYLIST_MANAGER_BROADCAST_PREFIX + ".ERROR";
	public static final String BCAST_PLAYLIST_EXPANDED =
		PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_LOADED =
		PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED =
		PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_SAVED =
		PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_SAVED";

	// intent extras

	public static final String EXTRA_FILENAME =
		PLAYLIST_MANAGER_EXTRA_PREFIX + ".FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		PLAYLIST_MANAGER_EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		PLAYLIST_MANAGER_EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
		PLAYLIST_MANAGER_EXTRA_PREFIX + ".STATUS";
	public static final String EXTRA_FILES_RES_ID =
		PLAYLIST_MANAGER_EXTRA_PREFIX + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		PLAYLIST_MANAGER_EXTRA_PREFIX + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		PLAYLIST_MANAGER_EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		PLAYLIST_MANAGER_EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID =
		PLAYLIST_MANAGER_EXTRA_PREFIX + ".PLAYLIST_ID";

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status and returns UNKNOWN when the key is absent. It takes any
	 * ContextWrapper, so callers outside the service can check progress.
	 */
	private static PlaylistStatus getStatus( ContextWrapper context )
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences sp =
			context.getSharedPreferences(
				PLAYLIST_MANAGER_SHARED_PREFS_NAME,
				Context.MODE_PRIVATE
			);

		if ( sp != null )
		{
			if ( sp.contains( "STATUS" ) )
			{
				retval =
					PlaylistStatus.valueOf(
						sp.getString( "STATUS", PlaylistStatus.UNKNOWN.name() )
					);
			}
		}

		return retval;
	}

	/**
	 * Sends the current status name so receivers can tell which failure happened. The filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent i = new Intent();
		i.setAction( BCAST_ERROR );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( EXTRA_STATUS, status.name() );

		if ( filename != null )
			i.putExtra( EXTRA_FILENAME, filename );

		if ( playlistId != null )
			i.putExtra( EXTRA_PLAYLIST_ID, playlistId );

		sendBroadcast( i );
	}

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. A cancelled
	 * header leaves the status unchanged; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist( String filename, long maxAge )
	{
		Playlist retval = null;
		// Each call replaces playlistFile, so onDestroy and a CANCEL intent act on the load that
		// is currently running.
		playlistFile = new Playlist.PlaylistFile();

		if ( playlistFile != null )
		{
			try
			{
				// The time is captured before load, so the time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load( this, filename );
				boolean doLoad = false;

				if ( playlistFile.isCancelled() )
					doLoad = false;
				else if ( playlistFile.isFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					doLoad = false;
				}
				else
				{
					long age = now - playlistFile.lastModified;

					// A maxAge of 0 or less turns the age check off. A negative age (a
					// modification time in the future) also counts as stale. For example, with
					// maxAge 86400000 and a file modified 90000000 ms ago, age exceeds maxAge, so
					// the status becomes STALE and null is returned.
					if ( maxAge > 0 && ( age < 0 || age > maxAge ) )
					{
						// playlist is too old
						setStatus( PlaylistStatus.STALE );
						doLoad = false;
					}
					else
					{
						doLoad = true;
					}
				}

				if ( doLoad )
				{
					// FRESH is set only after read returns. An IOException from read goes to the
					// handler below and sets ERROR_LOADING.
					retval = playlistFile.read( this );
					setStatus( PlaylistStatus.FRESH );
				}
			}
			catch ( FileNotFoundException e )
			{
				// FileNotFoundException is caught before IOException because it is a subclass;
				// otherwise the general handler would report ERROR_LOADING instead of NOT_FOUND.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return retval;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all lead to ERROR_SAVING and a
	 * BCAST_ERROR carrying the filename. Success broadcasts BCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		boolean saved = false;

		if ( playlist != null && filename != null && ! "".equals( filename ) )
		{
			// SAVING is set before playlistFile is replaced, so onDestroy does not mark this file
			// object cancelled.
			setStatus( PlaylistStatus.SAVING );
			playlistFile = new Playlist.PlaylistFile( playlist );

			if ( playlistFile != null )
			{
				try
				{
					playlistFile.save( this, filename );
					saved = true;
					setStatus( PlaylistStatus.SAVED );
				}
				catch ( IOException e )
				{
					e.printStackTrace();
					saved = false;
				}
			}
		}

		if ( saved )
		{
			Intent i = new Intent();
			i.setAction( BCAST_PLAYLIST_SAVED );
			i.addCategory( Intent.CATEGORY_DEFAULT );
			i.putExtra( EXTRA_FILENAME, filename );
			sendBroadcast( i );
		}
		else
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	/**
	 * Uses commit, which writes synchronously, so the new value is on disk before the next step. A
	 * status query from elsewhere then sees it.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;

		SharedPreferences sp =
			getSharedPreferences(
				PLAYLIST_MANAGER_SHARED_PREFS_NAME,
				Context.MODE_PRIVATE
			);

		if ( sp != null )
		{
			SharedPreferences.Editor edit = sp.edit();

			if ( edit != null )
			{
				edit.putString( "STATUS", status.name() );
				edit.commit();
			}
		}
	}

	static boolean isExpanding( ContextWrapper context )
	{
		return getStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading( ContextWrapper context )
	{
		PlaylistStatus status = getStatus( context );
		// EXPANDING counts here and also in isSaving, so an expansion reports true for both.
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving( ContextWrapper context )
	{
		PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	public Audio305699_PlaylistManager()
	{
		super( "Audio305699_PlaylistManager" );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{

		// A pending or running load is cancelled by setting its state directly. This is skipped
		// while SAVING, so a write in progress is left alone.
		if ( status != PlaylistStatus.SAVING && playlistFile != null )
		{
			if ( playlistFile.isPending() || playlistFile.isRunning() )
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		if ( expander != null )
		{
			if ( expander.isPending() || expander.isRunning() )
				expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{

		if ( intent != null )
		{
			String action = intent.getAction();

			if ( ACTION_LOAD.equals( action ) )
			{
				// LOADING is persisted before the filename is checked.
				setStatus( PlaylistStatus.LOADING );
				Playlist playlist = null;
				String filename =
					intent.getStringExtra( EXTRA_FILENAME );
				// The default maximum age is one day.
				long maxAge =
					intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );

				// A null or empty filename ends the request with ERROR_LOADING and an error
				// broadcast that has no filename.
				if ( filename == null || "".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				else
				{
					playlist = loadPlaylist( filename, maxAge );

					// Cancellation is checked after loadPlaylist returns. Even when a playlist was
					// read, cancellation wins: the status becomes CANCELLED_LOADING and the
					// current playlist stays unchanged.
					if ( cancelled
							|| ( playlistFile != null && playlistFile.isCancelled() )
							|| ( expander != null && expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if ( playlist != null )
					{
						if ( playlist != null )
						{
							Intent i = new Intent();
							i.setAction( BCAST_PLAYLIST_LOADED );
							i.addCategory( Intent.CATEGORY_DEFAULT );
							// The current playlist is set before the broadcast, so receivers that
							// call getCurrentPlaylist see the new one. The status stays FRESH, as
							// set in loadPlaylist.
							setCurrentPlaylist( playlist );
							i.putExtra( EXTRA_FILENAME, filename );
							sendBroadcast( i );
						}
					}
					else
					{
						Intent i = new Intent();
						i.setAction( BCAST_PLAYLIST_NOT_LOADED );
						i.addCategory( Intent.CATEGORY_DEFAULT );
						// Null without cancellation means loadPlaylist set STALE, NOT_FOUND or
						// ERROR_LOADING. That status travels in EXTRA_STATUS so receivers can tell
						// why.
						i.putExtra( EXTRA_STATUS, status.name() );
						i.putExtra( EXTRA_FILENAME, filename );
						sendBroadcast( i );
					}
				}
			}
			else if ( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );

				Playlist newPlaylist = null;
				// Expansion works on the current playlist. Without one, the request ends in
				// ERROR_EXPANDING with an error broadcast that has no id.
				Playlist origPlaylist = getCurrentPlaylist();

				if ( origPlaylist != null )
				{
					String origId = origPlaylist.id;

					// A missing resource-id extra leaves 0 here.
					int mirrorsResId =
						intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					int titlesResId =
						intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					int descResId =
						intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int typesResId =
						intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					String filename =
						intent.getStringExtra( EXTRA_FILENAME );
					// A null or empty filename turns saving off.
					boolean saveAfterExpanding =
						filename != null && ! "".equals( filename )
							&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

					// This cancel check runs before any resources are read or an expander is
					// created.
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, origPlaylist.id );
						return;
					}
					else if ( origPlaylist != null )
					{
						Resources res = getResources();

						if ( res != null )
						{
							// The expander is stored in the field before expand runs, so CANCEL or
							// onDestroy can call cancel on it mid-expansion.
							expander =
								new Playlist.PlaylistExpander(
									origPlaylist.id,
									origPlaylist.baseUrl
								);

							if ( expander != null )
							{
								String[] mirrors =
									res.getStringArray( mirrorsResId );
								String[] titles =
									res.getStringArray( titlesResId );
								String[] descriptions =
									res.getStringArray( descResId );
								String[] types =
									res.getStringArray( typesResId );
								// The id and baseUrl go through the constructor; the remaining
								// header fields are copied from the original playlist.
								expander.title = origPlaylist.title;
								expander.description = origPlaylist.description;
								expander.folder = origPlaylist.folder;
								expander.trackType = origPlaylist.trackType;

								newPlaylist =
									expander
										.expand( mirrors, titles, descriptions, types )
										.build();
							}
						}
					}

					// Cancellation takes precedence over a playlist that was built anyway.
					if ( ( expander != null && expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, origId );
					}
					else if ( newPlaylist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );

						if ( newPlaylist != null )
						{
							Intent i = new Intent();
							i.setAction( BCAST_PLAYLIST_EXPANDED );
							i.addCategory( Intent.CATEGORY_DEFAULT );
							// The current playlist is replaced before the broadcast goes out.
							setCurrentPlaylist( newPlaylist );
							i.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id );
							sendBroadcast(  i  );
						}

						// Saving runs after the EXPANDED broadcast, so receivers get that
						// broadcast before the SAVED or error broadcast.
						if ( saveAfterExpanding )
							savePlaylist( newPlaylist, filename );
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, origId );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				// savePlaylist sets SAVING again itself. A null current playlist ends in
				// ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );
				savePlaylist(
					getCurrentPlaylist(),
					intent.getStringExtra( EXTRA_FILENAME )
				);
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for every start, before super queues the intent, so CANCEL reaches a
	 * job already running on the worker thread. The cancelled flag stays true for the rest of this
	 * instance's life.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{

		if ( intent != null )
		{
			String action = intent.getAction();

			if ( ACTION_CANCEL.equals( action ) )
			{
				cancelled = true;

				if ( playlistFile != null )
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

				if ( expander != null )
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand( intent, flags, startId );
	}

}
