/*
 * Runs playlist work for the app on an IntentService worker thread: LOAD reads a stored playlist
 * if it is new enough, EXPAND builds a full playlist from the current one plus four string-array
 * resources and can save it, and SAVE writes the current playlist to a file. Each result goes out
 * as a broadcast with the default category. The playlist itself is kept in a static field that
 * receivers read through getCurrentPlaylist. Every status change is also written to
 * SharedPreferences, so other components can call isLoading, isExpanding or isSaving without
 * binding. EXPAND and SAVE work on whatever playlist LOAD or setCurrentPlaylist put in place
 * beforehand.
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

public class Audio305435_PlaylistManager extends IntentService {
	/**
	 * Serves as the prefix for every action and broadcast name, and as the name of the
	 * SharedPreferences file that holds the status.
	 */
	private static final String INSTANCE_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305435.PlaylistManager";
	/**
	 * Extra keys use this separate prefix, so senders and receivers must build keys from these
	 * constants and not from INSTANCE_NAME.
	 */
	private static final String EXTRA_PREFIX = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD = INSTANCE_NAME + ".action.LOAD";
	private static final String ACTION_EXPAND = INSTANCE_NAME + ".action.EXPAND";
	private static final String ACTION_SAVE = INSTANCE_NAME + ".action.SAVE";
	private static final String ACTION_CANCEL = INSTANCE_NAME + ".action.CANCEL";
	
	/**
	 * LOADED carries the filename, NOT_LOADED carries the status and filename, EXPANDED carries
	 * the playlist id, SAVED carries the filename, and ERROR carries the status plus a filename or
	 * id when one is known.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = INSTANCE_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = INSTANCE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = INSTANCE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = INSTANCE_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = INSTANCE_NAME + ".broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * The value is in milliseconds.
	 */
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS_NAME = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_TRACKTYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String PREF_STATUS_NAME = "STATUS";
	
	/**
	 * Static, so it is shared with callers in the same process and outlives a service instance;
	 * broadcasts carry only names and ids, never the playlist.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile; this class only ever sets it to true.
	 */
	private volatile boolean cancelled;
	/**
	 * The store and the expander are kept in fields so that onStartCommand and onDestroy, on the
	 * main thread, can flag the work the worker thread is doing as cancelled.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the value that setStatus writes to SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	 public Audio305435_PlaylistManager() {
		super("Audio305435_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() { return loadedPlaylist; }
	
	@Override
	public void onCreate() { super.onCreate(); }
	
	@Override
	public void onDestroy() {
		// While status is SAVING the store is not marked CANCELLED. Otherwise a pending or running
		// store is flagged.
		if( ( status != PlaylistStatus.SAVING ) && playlistStore != null ) {
			if( playlistStore.isPending() || playlistStore.isRunning() ) {
				playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the status is, unlike the store above.
		if( playlistExpander != null ) {
			if( playlistExpander.isRunning() || playlistExpander.isPending() ) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread as soon as each start request arrives, before the intent is queued,
	 * so a CANCEL reaches work that is already running. The CANCEL intent is still handed to super
	 * and queued, which is why onHandleIntent has an empty branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( ( intent != null ) && ACTION_CANCEL.equals( intent.getAction() ) ) {
			cancelled = true;
			
			if( playlistStore != null ) {
				playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			
			if( playlistExpander != null ) {
				playlistExpander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Runs on the worker thread, one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null ) {
			final String action = intent.getAction();
			
			if( ACTION_LOAD.equals(action) ) {
				// LOADING is written before anything else, so isLoading reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long    maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				
				// A missing filename gives an error broadcast with no filename extra, because
				// broadcastError skips null values; an empty filename is sent as is.
				if( ( filename != null ) && !("").equals(filename) ) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// A service-level cancel is checked first, then the store and expander flags,
					// and only then the result.
					if( !cancelled ) {
						if( ( ( playlistStore != null ) && ( playlistStore.isCancelled() ) ) || ( ( playlistExpander != null ) && ( playlistExpander.isCancelled() ) ) ) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
						else if( playlist != null ) {
							if( playlist != null ) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before sending, so a receiver that calls
								// getCurrentPlaylist sees the new playlist; the status left by
								// loadPlaylist (FRESH) stays as it is.
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
						else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status gives the reason, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS_NAME, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied into a local so that a concurrent setCurrentPlaylist cannot change the
				// base playlist during expansion.
				Playlist basePlaylist = loadedPlaylist;
				
				if( basePlaylist != null ) {
					final String playlistId = basePlaylist.id;
					// Each absent resource-id extra defaults to 0; all four ids are read as string
					// arrays below.
					final int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACKTYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean    saveFile = false;
					
					// A null or empty filename turns the save off.
					if( ( filename != null ) && !("").equals(filename) ) {
						saveFile = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					Playlist playlist = null;
					
					// A cancel that arrives before expansion starts returns here, so no expander
					// is created.
					if( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if( basePlaylist != null ) {
						final Resources res = getResources();
						
						if( res != null ) {
							// Stored in the field before expand runs, so onStartCommand or
							// onDestroy can cancel it while it works.
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.baseUrl);
							
							if( playlistExpander != null ) {
								final String files[]  = res.getStringArray(filesResId);
								final String titles[] = res.getStringArray(titlesResId);
								final String desc[]   = res.getStringArray(descResId);
								final String types[]  = res.getStringArray(typesResId);
								
								// The header values come from the base playlist, so the expanded
								// playlist keeps its title, description, folder and track type.
								playlistExpander.title = basePlaylist.title;
								playlistExpander.description = basePlaylist.description;
								playlistExpander.folder = basePlaylist.folder;
								playlistExpander.trackType = basePlaylist.trackType;
								
								playlist = playlistExpander.expand(files, titles, desc, types).build();
							}
						}
					}
					
					// Cancellation is checked before the result, so a cancelled expansion is never
					// published, even if build returned a playlist.
					if( ( playlistExpander != null ) && ( playlistExpander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if( playlist != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if( playlist != null ) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						
						// The save runs in the same intent after the EXPANDED broadcast, so the
						// status moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if( saveFile ) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no base playlist, the error broadcast carries neither a filename nor an
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if( ACTION_SAVE.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds at this moment; a null playlist or
				// filename ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if( ACTION_CANCEL.equals(action) ) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when the key is absent. Otherwise it maps the stored name back to the enum,
	 * which works because setStatus only writes status.name().
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(INSTANCE_NAME, MODE_PRIVATE);
		
		if( ( prefs != null ) && ( prefs.contains(PREF_STATUS_NAME) ) ) {
			final String statusName = prefs.getString(PREF_STATUS_NAME, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here, and as saving in isSaving below.
		return ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
	}
	
	/**
	 * Lets a caller supply the playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
	
	/**
	 * Returns a playlist only on the FRESH path; otherwise it returns null and leaves STALE,
	 * NOT_FOUND or ERROR_LOADING as the reason, or leaves LOADING untouched if the store was
	 * cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistStore = new Playlist.PlaylistFile();
		Playlist playlist = null;
		
		if( playlistStore != null ) {
			try {
				// The time is taken before load, so the age is measured from when loading began.
				// With maxAge 86,400,000 (one day), a file modified 2 h earlier has an age of
				// 7,200,000, which is FRESH, while one modified 30 h earlier is STALE. A
				// lastModified in the future gives a negative age, which is STALE unless maxAge is
				// 0 or less.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				
				if( !playlistStore.isCancelled() ) {
					// A failed store leaves the playlist null and sets ERROR_LOADING.
					if( !playlistStore.isFailed() ) {
						long age = now - playlistStore.lastModified;
						
						// a non-positive maximum age accepts any stored playlist
						if( ( maxAge <= 0 ) || ( ( age >= 0 ) && ( age <= maxAge ) ) ) {
							playlist = playlistStore.read(this);
							setStatus(PlaylistStatus.FRESH);
						}
						else {
							setStatus(PlaylistStatus.STALE);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch(FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Checks its inputs, wraps the playlist in a new store held in the field, and broadcasts
	 * either SAVED or ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if( ( playlist == null ) || ( filename == null ) || ("").equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistFile(playlist);
		
		if( playlistStore == null ) { return; }
		
		try {
			playlistStore.save(this, filename);
			
			// SAVED is set only after save returns without throwing.
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcast);
		}
		catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field and then the shared preferences; commit writes synchronously, so a
	 * getStatus that runs right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(INSTANCE_NAME, MODE_PRIVATE);
		
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if( editor != null ) {
				editor.putString(PREF_STATUS_NAME, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status, so callers must call setStatus before this method.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS_NAME, status.name());
		
		if( filename != null ) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if( playlistId != null ) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(broadcast);
	}
}
