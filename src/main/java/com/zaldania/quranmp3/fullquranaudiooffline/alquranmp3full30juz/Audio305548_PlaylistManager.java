/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and keeps the
 * result in the static currentPlaylist, which other components read and replace through
 * getCurrentPlaylist and setCurrentPlaylist. Each step sets a PlaylistStatus, and setStatus also
 * writes it to SharedPreferences so the static isLoading, isExpanding and isSaving helpers can
 * read it from any ContextWrapper. Results go out as broadcasts: loaded, expanded, saved, not
 * loaded, or error, with the status name attached where shown. EXPAND works on whatever playlist
 * is current, so a LOAD must succeed first, and SAVE writes that same playlist. A CANCEL intent is
 * handled in onStartCommand on the main thread, so it can act while an earlier request is still
 * running; the handlers check the resulting flags after their work returns.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

/*
 Background service to load, expand and save playlists
*/

public class Audio305548_PlaylistManager extends IntentService {
	//$ Constructors
	public Audio305548_PlaylistManager() {
		// The simple class name becomes the name of the IntentService worker thread.
		super(Audio305548_PlaylistManager.class.getSimpleName());
	}
	
	//$ State
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread in onDestroy,
	 * hence volatile; it mirrors the value last persisted by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds the file helper for the load or save in progress, so onStartCommand and onDestroy can
	 * mark it CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Set only by a CANCEL intent in onStartCommand and not cleared anywhere here, so it stays
	 * true for the rest of this service instance.
	 */
	private volatile boolean cancelled = false;
	
	
	//$ Constants
	public final static String LOAD_ACTION =
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305548.PlaylistManager.action.LOAD";
	/**
	 * Read by LOAD as the file to read, by EXPAND as the optional save target, by SAVE as the
	 * target, and echoed back in the loaded, saved, not-loaded and error broadcasts.
	 */
	public final static String FILENAME_EXTRA =
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	/**
	 * A long; zero or a negative value turns the age check in loadPlaylist off.
	 */
	public final static String MAX_AGE_MILLIS_EXTRA =
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public final static String EXPAND_ACTION =
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305548.PlaylistManager.action.EXPAND";
	public final static String PLAYLIST_ID_EXTRA =
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
	public final static String FILES_RES_ID_EXTRA =
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	public final static String TITLES_RES_ID_EXTRA =
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	public final static String DESCRIPTIONS_RES_ID_EXTRA =
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String TRACK_TYPES_RES_ID_EXTRA =
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Boolean, honoured only when a non-empty FILENAME_EXTRA is also supplied.
	 */
	public final static String SAVE_AFTER_EXPANSION_EXTRA =
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public final static String SAVE_ACTION =
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305548.PlaylistManager.action.SAVE";
	
	public final static String CANCEL_ACTION =
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305548.PlaylistManager.action.CANCEL";
	
	public final static String PLAYLIST_LOADED_BROADCAST =
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305548.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String PLAYLIST_EXPANDED_BROADCAST =
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305548.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String PLAYLIST_SAVED_BROADCAST =
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305548.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String ERROR_BROADCAST =
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305548.PlaylistManager.broadcast.ERROR";
	public final static String PLAYLIST_NOT_LOADED_BROADCAST =
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Carries PlaylistStatus.name() in error and not-loaded broadcasts, so receivers can tell, for
	 * example, STALE from NOT_FOUND.
	 */
	public final static String STATUS_EXTRA =
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file loads and is young enough, and sets one status for
	 * each outcome; cancellation leaves the status alone so onHandleIntent can report it.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistFile();
		
		if (loader != null) {
			try {
				// Taken before load so the age is measured from when the request started, not
				// after a possibly slow read.
				long now = System.currentTimeMillis();
				
				loader.load(this, playlistFilename);
				if (loader.isCancelled() || loader.isFailed()) {
					playlist = null;
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - loader.lastModified;
					
					// Example: maxAgeMillis 86,400,000 (one day) and a file written 2 hours ago
					// gives age 7,200,000, so FRESH; at 25 hours it is STALE and null is returned.
					// A lastModified later than now gives a negative age, which is STALE unless
					// the check is off.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (java.io.FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the given playlist through a PlaylistFile; success sets SAVED and broadcasts
	 * PLAYLIST_SAVED with the filename, while null or empty input or an IOException sets
	 * ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if ((playlist == null) || (playlistFilename == null) || ("".equals(playlistFilename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the loader field, so a CANCEL arriving now targets this save; onDestroy leaves
		// it alone while the status is SAVING.
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, playlistFilename);
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent;
			
			intent = new Intent();
			intent.setAction(PLAYLIST_SAVED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(FILENAME_EXTRA, playlistFilename);
			sendBroadcast(intent);
			
			// Returning here keeps the error reporting below for the case where save throws.
			return;
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}
	
	// The status is also persisted so other components can query it
	private void setStatus(PlaylistStatus newStatus) {
		// The key STATUS and the preferences file name must match those in getStatus; commit
		// writes synchronously, which is acceptable because setStatus is only called from the
		// worker thread.
		this.status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(
					"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305548.PlaylistManager",
					Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Adds the current status name so receivers can tell which step failed; filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a caller checking either one
	 * sees an expansion in progress.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; PlaylistStatus.valueOf throws if the
	 * stored string is not a constant name.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
					"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305548.PlaylistManager",
					Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	//$ Override Subroutines
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so tearing the service down does not interrupt
		// a write; a pending or running load is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if ((loader.isPending()) || (loader.isRunning())) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		
		// The expander is cancelled whatever the status.
		if (expander != null) {
			if ((expander.isPending()) || (expander.isRunning())) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String playlistFilename = intent.getStringExtra(FILENAME_EXTRA);
				
				// Default max age is one day.
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLIS_EXTRA,
							DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename skips loading and reports ERROR_LOADING instead.
				if ((playlistFilename != null) && (!"".equals(playlistFilename))) {
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
					
					// Checked after loading returns, so a cancel that arrived mid-load is reported
					// as CANCELLED_LOADING and currentPlaylist is left unchanged even if a
					// playlist was read.
					if (cancelled || ((loader != null) && (loader.isCancelled()) ||
								((expander != null) && (expander.isCancelled())))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set before the broadcast so receivers calling getCurrentPlaylist get
							// the new playlist.
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra(FILENAME_EXTRA, playlistFilename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Covers NOT_FOUND, STALE and ERROR_LOADING; the attached status tells
						// them apart.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(STATUS_EXTRA, status.name());
						broadcastIntent.putExtra(FILENAME_EXTRA, playlistFilename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap the
				// playlist mid-expansion.
				Playlist original = currentPlaylist;
				Playlist expanded = null;
				
				if (original != null) {
					String playlistID = original.id;
					// All four array ids must be supplied; a missing one defaults to 0, and
					// getStringArray then throws Resources.NotFoundException.
					int filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					
					// A null or empty filename turns the save off.
					boolean save = (filename != null) && (!"".equals(filename)) &&
								(intent.getBooleanExtra(SAVE_AFTER_EXPANSION_EXTRA, false));
					
					// Checked before any work, so a CANCEL received earlier in this instance stops
					// the expansion at once.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else {
						if (original != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(original.id, original.baseUrl);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResID);
									String[] titles = resources.getStringArray(titlesResID);
									String[] descriptions = resources.getStringArray(descriptionsResID);
									String[] trackTypes = resources.getStringArray(trackTypesResID);
									
									// Header fields are copied across so the expanded playlist
									// keeps the original's title, description, folder and track
									// type.
									expander.title = original.title;
									expander.description = original.description;
									expander.folder = original.folder;
									expander.trackType = original.trackType;
									
									Playlist.PlaylistExpander expanderCopy = expander;
									// The four arrays are passed in the same order as the expand
									// parameters, and build produces the new playlist.
									Playlist.PlaylistExpander expanderCopy2 = expanderCopy.expand(files, titles, descriptions, trackTypes);
									expanded = expanderCopy2.build();
								}
							}
						}
					}
					
					// The expander can be cancelled from the main thread while expand runs, so
					// cancellation is checked before the result is used.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting so receivers see the expanded playlist;
							// the original is no longer reachable through currentPlaylist.
							currentPlaylist = expanded;
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
							sendBroadcast(broadcastIntent);
						}
						
						// Saving happens after the expanded broadcast, so a save failure sends a
						// separate error but the expansion stays current.
						if (save) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// Reached when no playlist is current, for example when EXPAND arrives before
					// any successful LOAD.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String playlistFilename = intent.getStringExtra(FILENAME_EXTRA);
				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlist, playlistFilename);
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before super queues it for onHandleIntent,
	 * so a cancel takes effect while an earlier request is still running; the CANCEL intent is
	 * still queued, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// onDestroy then repeats the cancellation for any loader or expander still pending
				// or running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
