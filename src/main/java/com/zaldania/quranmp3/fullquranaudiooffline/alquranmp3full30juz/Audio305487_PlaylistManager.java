/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a broadcast carrying a file name, playlist id or
 * status name. onHandleIntent picks a branch by intent action and calls loadPlaylist, the
 * expansion steps or savePlaylist. Each step records its progress through setStatus in a private
 * shared-preferences file, so the static helpers such as isLoading can read it from any context.
 * Expand and save act on whatever the static currentPlaylist holds, which a successful load, a
 * successful expand or setCurrentPlaylist sets. A cancel intent is caught in onStartCommand on the
 * calling thread and sets flags that the worker checks after its current step returns.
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

// Helper service that loads, expands and saves playlists in the background.
// The current status is kept in shared preferences so that clients can query it.
public class Audio305487_PlaylistManager extends IntentService {

	static final public String BROADCAST_EVENT_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305487.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final public String BROADCAST_EVENT_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final public String BROADCAST_EVENT_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305487.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final public String BROADCAST_EVENT_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305487.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final public String BROADCAST_EVENT_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305487.PlaylistManager.broadcast.ERROR";

	static final public String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305487.PlaylistManager.action.LOAD";
	static final public String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305487.PlaylistManager.action.SAVE";
	static final public String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305487.PlaylistManager.action.EXPAND";
	static final public String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305487.PlaylistManager.action.CANCEL";

	static final public String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";		
	static final public String EXTRA_MAX_AGE_MILLISECONDS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final public String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
	static final public String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
	
	static final public String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	static final public String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	static final public String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final public String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final public String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Private preferences file and key under which setStatus stores the status enum name and
	 * getStatus reads it back.
	 */
	static final private String PREFERENCES_FILE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305487.PlaylistManager";
	static final private String PREFERENCES_STATUS   = "STATUS";	

	/**
	 * In-memory copy of the last value passed to setStatus; the broadcast helpers read it for
	 * their EXTRA_STATUS value.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by load and save, and read by onDestroy and onStartCommand from another thread, hence
	 * volatile.
	 */
	volatile private Playlist.PlaylistFile fileLoader;
	volatile private Playlist.PlaylistExpander expander;
	/**
	 * Set only by onStartCommand and not reset in this class, so once a cancel arrives it stays
	 * true for this service instance.
	 */
	volatile private boolean cancelled;
	
	/**
	 * Static, so the playlist outlives each service instance; an IntentService stops itself once
	 * its queue is empty.
	 */
	static private Playlist currentPlaylist;

	public Audio305487_PlaylistManager() {
		super("Audio305487_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return( currentPlaylist );
	}
	
	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand may end
	 * with a save.
	 */
	static boolean isLoading( ContextWrapper context ) {
		PlaylistStatus status = getStatus( context );
		return( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}

	static boolean isSaving( ContextWrapper context ) {
		PlaylistStatus status = getStatus( context );
		return( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}

	static boolean isExpanding( ContextWrapper context ) {
		return( getStatus( context ) == PlaylistStatus.EXPANDING );
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored string names no constant.
	 */
	private static PlaylistStatus getStatus( ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences( PREFERENCES_FILE,  Context.MODE_PRIVATE );
		if ( prefs != null && prefs.contains( PREFERENCES_STATUS ) ) {			
			status = PlaylistStatus.valueOf( prefs.getString( PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}
		return( status );
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A pending or running load is marked cancelled, but while the status is SAVING the loader
		// is left alone so a save in progress is not cancelled.
		if ( status != PlaylistStatus.SAVING && fileLoader != null && ( fileLoader.isRunning() || fileLoader.isPending() ) ) {
			fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if ( expander != null && ( expander.isRunning() || expander.isPending() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	// Runs on the service's worker thread for each intent sent with startService()
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				final String playlistFileName = intent.getStringExtra( EXTRA_FILENAME );
				// The default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one
				// day.
				final long maxAgeMilliseconds = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECONDS, 1000 * 60 * 60 * 24 );
				Playlist playlist = null;
				// A missing or empty file name skips loading and is reported as ERROR_LOADING.
				if ( playlistFileName != null && !"".equals( playlistFileName) ) {
					playlist = loadPlaylist( playlistFileName, maxAgeMilliseconds );
					// The cancel test comes first, so a playlist read before the cancel arrived is
					// still discarded and reported as CANCELLED_LOADING.
					if ( cancelled || ( fileLoader != null && fileLoader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( playlistFileName, null );
					} else if ( playlist != null ) {
						broadcastPlaylistLoaded( playlist, playlistFileName );
					} else {
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastPlaylistNotLoaded( playlistFileName );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( playlistFileName, null );
				}
			} else if ( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				// Local snapshot, so a setCurrentPlaylist from another thread cannot swap the
				// playlist during expansion.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;

				if ( playlist != null ) {
					playlistId = playlist.id;
					// Each missing extra gives id 0, which names no resource, so the matching
					// getStringArray call throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String saveToFilename = intent.getStringExtra( EXTRA_FILENAME );
					// Saving after expansion needs both a non-empty file name and the flag set to
					// true.
					final boolean save = saveToFilename != null && !"".equals( saveToFilename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					if ( cancelled ) {
						// Reported with the cancelled check below.
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					} else {
						if ( playlist != null ) {
							final Resources res = getResources();
							if ( res != null ) {
								// Kept in the field, not a local, so onStartCommand and onDestroy
								// can cancel the running expansion.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.baseUrl);
								if ( expander != null ) {
									final String[] filenameList = res.getStringArray( filesResId );
									final String[] titleList = res.getStringArray( titlesResId );
									final String[] descriptionList = res.getStringArray( descriptionsResId );
									final String[] trackTypeList = res.getStringArray( trackTypesResId );
									final Playlist.PlaylistExpander currentExpander = expander;
									currentExpander.title = playlist.title;
									currentExpander.description = playlist.description;
									currentExpander.folder = playlist.folder;
									currentExpander.trackType = playlist.trackType;
									// The expander merges the playlist's base entries with the
									// four resource arrays, and build() turns the result into a
									// new Playlist.
									expandedPlaylist = currentExpander.expand( filenameList, titleList, descriptionList, trackTypeList ).build();
								}
							}
						}
					}

					// The cancel check comes before the success check, so a result finished after
					// a cancel is dropped.
					if ( cancelled || ( expander != null && expander.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					} else if ( expandedPlaylist != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						broadcastPlaylistExpanded( expandedPlaylist );
						// The save runs after the expanded broadcast, so the status moves
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if ( save ) {
							savePlaylist( expandedPlaylist, saveToFilename );
						}
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			} else if ( ACTION_SAVE.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				// Saves the static current playlist; the intent only supplies the target file
				// name.
				final Playlist playlist = Audio305487_PlaylistManager.getCurrentPlaylist();
				final String saveToFilename = intent.getStringExtra( EXTRA_FILENAME );

				savePlaylist( playlist, saveToFilename );
			} else if ( ACTION_CANCEL.equals( action ) ) {
				// Cancelling is handled in onStartCommand()
			}

		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is still busy; the same intent later reaches
			// onHandleIntent, which does nothing with it.
			if ( ACTION_CANCEL.equals( action ) ) {
				cancelled = true;
				if ( fileLoader != null ) {
					fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the cancellation for any loader or
				// expander still pending.
				stopSelf();
			}
		}
		return( super.onStartCommand(intent, flags, startId) );
	}

	// Loads the playlist file, unless it is older than the given maximum age.
	private Playlist loadPlaylist( String playlistFileName, long maxAgeMilliseconds ) {
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistFile();
		if ( fileLoader != null ) {
			try {
				// The start time is read before loading, so the file's age is measured from when
				// this request began.
				final long startTime = System.currentTimeMillis();
				fileLoader.load( this, playlistFileName );

				if ( fileLoader.isCancelled() ) {
					// Pass
				} else if ( fileLoader.isFailed() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				} else if ( maxAgeMilliseconds > 0 && ( startTime - fileLoader.lastModified < 0 || startTime - fileLoader.lastModified > maxAgeMilliseconds ) ) {
					// Need to check both because user can change system date/time
					setStatus( PlaylistStatus.STALE );
				} else {
					// Only a fresh file is read, so every path except FRESH returns null, and the
					// caller broadcasts not-loaded with the stored status.
					playlist = fileLoader.read( this );
					setStatus( PlaylistStatus.FRESH );
				}
			} catch ( FileNotFoundException e ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return( playlist );
	}

	private void savePlaylist( Playlist playlist, String saveToFilename ) {
		// A null playlist or a missing or empty file name is reported as ERROR_SAVING without any
		// write being tried.
		if ( playlist == null || saveToFilename == null || "".equals( saveToFilename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( saveToFilename, null );
		} else {
			setStatus( PlaylistStatus.SAVING );
			// Replaces the load loader, so a later cancel or onDestroy targets this saver;
			// onDestroy skips it while the status is SAVING.
			fileLoader = new Playlist.PlaylistFile( playlist );
			if ( fileLoader != null ) {
				try {
					fileLoader.save( this, saveToFilename );
					setStatus( PlaylistStatus.SAVED );
					broadcastPlaylistSaved( saveToFilename );
				} catch ( IOException e ) {
					e.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError( saveToFilename, null );
				}
			}
		}
	}

	private void broadcastPlaylistLoaded( Playlist playlist, String playlistFileName ) {
		if ( playlist != null ) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction( Audio305487_PlaylistManager.BROADCAST_EVENT_PLAYLIST_LOADED );
			broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
			// The static playlist is set before sending, so receivers that call getCurrentPlaylist
			// already see it.
			Audio305487_PlaylistManager.setCurrentPlaylist( playlist );
			broadcastIntent.putExtra( EXTRA_FILENAME, playlistFileName );
			this.sendBroadcast( broadcastIntent );
		}
	}

	private void broadcastPlaylistNotLoaded( String playlistFileName ) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( Audio305487_PlaylistManager.BROADCAST_EVENT_PLAYLIST_NOT_LOADED );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		broadcastIntent.putExtra( EXTRA_FILENAME, playlistFileName );
		this.sendBroadcast( broadcastIntent );
	}

	private void broadcastPlaylistExpanded( Playlist playlist ) {
		if ( playlist != null ) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction( Audio305487_PlaylistManager.BROADCAST_EVENT_PLAYLIST_EXPANDED );
			broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
			Audio305487_PlaylistManager.setCurrentPlaylist( playlist );
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
			this.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistSaved( String saveToFilename ) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( Audio305487_PlaylistManager.BROADCAST_EVENT_PLAYLIST_SAVED );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_FILENAME, saveToFilename );
		this.sendBroadcast( broadcastIntent );
	}

	private void broadcastError( String playlistFileName, String playlistId ) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( Audio305487_PlaylistManager.BROADCAST_EVENT_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// The file name and playlist id extras are added only when known, so receivers must allow
		// for either one being absent.
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		if ( playlistFileName != null ) {
			broadcastIntent.putExtra( EXTRA_FILENAME, playlistFileName );
		}
		if ( playlistId != null ) {
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		this.sendBroadcast( broadcastIntent );
	}

	/**
	 * commit writes synchronously, so a getStatus call made by another component right after this
	 * returns sees the new value.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences( PREFERENCES_FILE, Context.MODE_PRIVATE );
		if ( prefs != null ) {
			final SharedPreferences.Editor edit = prefs.edit();
			if ( edit != null ) {
				edit.putString( PREFERENCES_STATUS, status.name() );
				edit.commit();
			}
		}
	}
}
