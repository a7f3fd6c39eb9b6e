/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static helpers can report progress from any context without a service
 * instance. Results go out as broadcasts that carry the filename, playlist id or status name.
 * Loaded or expanded playlists are kept in a static slot that later ACTION_SAVE and ACTION_EXPAND
 * requests read. A cancel intent is caught in onStartCommand on the caller's thread and sets
 * volatile flags that the worker checks after its load or expand returns; onDestroy marks the same
 * objects cancelled.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305626_PlaylistManager extends IntentService {

	// Volatile so that a cancel request in onStartCommand() is seen by the work in onHandleIntent().
	private volatile Playlist.PlaylistFile loader;
	/**
	 * A new expander is created for each expand request. onStartCommand and onDestroy read it from
	 * other threads to cancel it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent in onStartCommand. The load and expand branches check it to
	 * choose a CANCELLED_* status.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status set. broadcastError and the NOT_LOADED broadcast read this
	 * field rather than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue is empty.
	 * Later intents and other components reach it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * 24*60*60*1000 = 86,400,000 ms, which fits in an int before widening to long. It is used when
	 * a load intent has no max-age extra.
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;  // 24 hours.
	
	// Broadcast actions:
	public static final String BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305626.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305626.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305626.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305626.PlaylistManager.broadcast.ERROR";
	
	// Intent extra data names:
	public static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305626.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305626.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305626.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305626.PlaylistManager.action.CANCEL";

	
	public Audio305626_PlaylistManager() {
		super("Audio305626_PlaylistManager");		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file loaded, was not cancelled and is fresh enough;
	 * otherwise it returns null. On a cancel the status stays LOADING; a failure without an
	 * exception sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before the load starts, so time spent loading is not counted
				// in the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if ( (!loader.isCancelled()) && (!loader.isFailed()) ) {
					long age = now - loader.lastModified;
					
					// A max age of zero or less accepts any age. For example, with the 86,400,000
					// ms default, a file modified two hours ago has age 7,200,000 and is FRESH. A
					// modification time later than now gives a negative age and counts as STALE.
					if ( (maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)) ) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass; otherwise Java rejects it as unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or an empty filename skips saving and falls through to ERROR_SAVING,
		// which is also reported through broadcastError.
		if ( (playlist != null) && (filename != null) && (!"".equals(filename)) ) {
			setStatus(PlaylistStatus.SAVING);
			
			// This replaces the load-mode loader with a save-mode one. onDestroy checks for SAVING
			// status so that it does not mark this save as cancelled.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				// Notify Audio305626 about the playlist being saved.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio305626_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				
				return;  // Saved successfully.
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}
		// There was an error saving.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Reached both for invalid arguments and after an IOException. broadcastError leaves out
		// the filename extra when the filename is null.
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Keep the status in the service preferences so that other components
		// can read it through getStatus().
		SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305626.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Puts the current status field into the intent, so callers must call setStatus first for the
	 * broadcast to carry the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio305626_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	////////--BEGIN Utility methods.

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expand can end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
	}

	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305626.PlaylistManager", MODE_PRIVATE);
		if ( (prefs != null) && (prefs.contains("STATUS")) ) {
			// valueOf needs the stored text to be an exact PlaylistStatus name, which setStatus
			// writes with name(). When the key is missing, UNKNOWN is returned without parsing.
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
		}
		return status;
	}

	////////--END Utility methods.

	////////--BEGIN Android lifecycle methods.

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is still pending or running is marked cancelled, except during SAVING, so
		// that an interrupted save is not reported as a cancel.
		if ( (status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()) ) {
			// The loader is still busy; mark it as cancelled.
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if ( (expander != null) && (expander.isRunning() || expander.isPending()) ) {
			expander.cancel();			
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before validating the filename, so observers see LOADING even
				// for a request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				
				if ( (filename != null) && (!"".equals(filename)) ) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// The cancel check comes before the result check. A playlist read just before
					// a cancel is therefore discarded and never becomes current.
					if ( (cancelled) || ((loader != null) && (loader.isCancelled()))
							|| ((expander != null) && (expander.isCancelled())) ) {
						// Cancelled by user.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Notify Audio305626 about the playlist being loaded.
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio305626_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast is sent, so a receiver
							// that calls getCurrentPlaylist already gets the new one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Notify Audio305626 about the playlist not being loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio305626_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING, which lets the receiver tell the reasons apart.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding works on the playlist from the last load or expand, not on one named
				// in the intent. With none stored, the outer else reports ERROR_EXPANDING.
				final Playlist playlist = Audio305626_PlaylistManager.getCurrentPlaylist();
				
				final String playlistId, filename;
				final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				boolean saveAfterExpanding;
				Playlist expandedPlaylist = null;
				
				if (playlist != null) {
					playlistId = playlist.id;
					// The resource ids default to 0 when the extras are absent. The four arrays
					// are passed together to expand, which receives them in the same order.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename turns saving off.
					saveAfterExpanding = ( (filename != null) && (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) );
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.title = playlist.title;
								expander.folder = playlist.folder;
								expander.trackType = playlist.trackType;
								// The expanded playlist comes from build(). It stays null if no
								// expander was made or the resources were unavailable, which leads
								// to ERROR_EXPANDING below.
								expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel is checked before the result, so a playlist built by an expander
					// cancelled mid-run is dropped rather than broadcast.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel was already reported above.
					} else if ( (expander != null) && (expander.isCancelled()) ) {
						// Cancelled by user. Operation already cancelled when user clicked Cancel.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Notify Audio305626 about the playlist being expanded.
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio305626_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						// After a save the status moves from EXPANDED to SAVING and then to SAVED
						// or ERROR_SAVING, each step being written to the preferences.
						if (saveAfterExpanding) {	
							// The playlist has been expanded and a filename has been specified for
							// saving, so save it here in the same thread.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no playlist to work with.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its arguments are valid. This earlier write
				// covers the invalid case, which moves straight on to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker.
		// Handling cancel here lets it take effect without waiting in the queue.
		if ( (intent != null) && (ACTION_CANCEL.equals(intent.getAction())) ) {
			// Cancel any operation currently in progress:
			cancelled = true;
			if (loader != null) { loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED; }
			if (expander != null) {	expander.cancel(); }
			// stopSelf only requests the stop. The worker keeps running until its current call
			// returns, and then onDestroy repeats the cancel marking.
			stopSelf();
		}
		// The cancel intent is still queued by the superclass, and it reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	////////--END Android lifecycle methods.

}
