/*
 * Runs playlist work as a queued background service: loading a saved playlist file if it is recent
 * enough, expanding the current playlist from resource string arrays, and saving it back to a
 * file. Each request arrives as an intent whose action picks a branch in onHandleIntent. Results
 * go out as broadcasts, and the playlist itself is handed over through the static current
 * playlist. Progress is kept both in the status field and in shared preferences, so the static
 * isLoading, isSaving and isExpanding checks can read it from any context. A CANCEL intent is
 * acted on in onStartCommand, before it reaches the queue, by flagging and cancelling whatever
 * loader or expander is running.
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

public class Audio305717_PlaylistManager extends IntentService {

	// Status kept in shared preferences
	public static final String PLAYLIST_MANAGER_PREFS_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305717.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum constant's name and readStatus reads it back.
	 */
	public static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";
	
	// Broadcast actions (from sender to receiver)
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED  = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305717.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED  = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305717.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED  = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305717.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED  = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305717.PlaylistManager.broadcast.ERROR"; 

	// Actions that can be taken with this service (from sender)
	public static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305717.PlaylistManager.action.LOAD";
	public static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305717.PlaylistManager.action.EXPAND";
	public static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305717.PlaylistManager.action.SAVE";
	public static final String PLAYLIST_MANAGER_ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305717.PlaylistManager.action.CANCEL";
	
	// Intent extras
	public static final String WHETHER_PLAYLIST_MANAGER_LOAD_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	/**
	 * Read with getLongExtra; when absent the load branch uses one day, 24 * 60 * 60 * 1000 =
	 * 86,400,000 ms, and a value of zero or less accepts a file of any age.
	 */
	public static final String WHETHER_PLAYLIST_MANAGER_MAX_AGE_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Holds the same key string as the load extra, so a filename put under either constant is read
	 * by the load, expand and save branches alike.
	 */
	public static final String WHETHER_PLAYLIST_MANAGER_FILE_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	public static final String WHETHER_PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
	public static final String WHETHER_PLAYLIST_MANAGER_FILES_RES_ID_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	public static final String WHETHER_PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	public static final String WHETHER_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA="com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String WHETHER_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String WHETHER_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String WHETHER_PLAYLIST_MANAGER_STATUS_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
	 * cancelled while onHandleIntent is using them on the service's worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Shared by every service instance and by the rest of the package: the load and expand
	 * branches set it before broadcasting, and the expand and save branches read it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist; 
	}
	
	static void setCurrentPlaylist(Playlist param) {
		currentPlaylist = param;
	}
	
	public Audio305717_PlaylistManager() {
		super("Audio305717_PlaylistManager");
	}

	/**
	 * Updates the field first, which broadcastError and the not-loaded broadcast read, then
	 * commits the enum name synchronously so static readers in other components see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Save status to shared preferences
		SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns null when the header read is cancelled or fails, when the file is stale, missing or
	 * unreadable. The early return on cancel leaves the status the caller set; on failure it sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {
			try {
				// Taken before the load so the age compares against when the request started, not
				// when reading finished.
				long currentTimeMillis = System.currentTimeMillis();
				playlistStore.load(this, playlistFilename);
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					if (playlistStore.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Example: a file written two hours ago gives an age of 7,200,000 ms, within the
				// one-day default, so it is read and marked FRESH; a negative age, from a
				// timestamp ahead of the clock, always counts as STALE unless the age limit is
				// off.
				long age = currentTimeMillis - playlistStore.lastModified;
				if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
					playlist = playlistStore.read(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A null playlist, a null or empty filename and an IOException from the write all end
		// below in ERROR_SAVING plus an error broadcast.
		if ((playlist != null) && (playlistFilename != null) && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader kept from an earlier request, so onDestroy and onStartCommand
			// now act on this writer.
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);

				// Tell anyone who is interested that we finished saving the playlist
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(WHETHER_PLAYLIST_MANAGER_FILE_EXTRA, playlistFilename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	static boolean isExpanding(ContextWrapper context) {
		// These checks read the persisted status rather than the field, so they work without a
		// reference to a running service instance.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading and, in isSaving, as saving too, since an expand may be
		// followed by a save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Retrieve status from shared preferences
		SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string names no constant of
			// the enum.
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PLAYLIST_MANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// A store in SAVING status is left alone so a write in progress is not cut off when the
		// service stops.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		
		if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) { // Load and return existing playlist if stored recently enough
				setStatus(PlaylistStatus.LOADING);

				// Retrieve file, and find out how old the file can be to be considered "recent enough"
				String playlistFilename = intent.getStringExtra(WHETHER_PLAYLIST_MANAGER_LOAD_EXTRA);
				// One day in milliseconds when the caller gives no maximum age.
				long playlistMaxAge = intent.getLongExtra(WHETHER_PLAYLIST_MANAGER_MAX_AGE_EXTRA, 24 * 60 * 60 * 1000);

				if ((playlistFilename != null) && !"".equals(playlistFilename)) {
					Playlist playlist = loadPlaylist(playlistFilename, playlistMaxAge);

					// Checked after loading because a CANCEL handled in onStartCommand can arrive
					// while the file is being read.
					if (cancelled || ((playlistStore != null) && playlistStore.isCancelled())
							|| ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else {
						// Tell anyone who is interested of our result - successful or not
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers of the loaded broadcast can
								// fetch the playlist with getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								broadcast.putExtra(WHETHER_PLAYLIST_MANAGER_FILE_EXTRA, playlistFilename);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind, which here is STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
							// returned.
							broadcast.putExtra(WHETHER_PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
							broadcast.putExtra(WHETHER_PLAYLIST_MANAGER_FILE_EXTRA, playlistFilename);
							sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Resources resources;

				// Retrieve the current playlist overview
				Playlist currentPlaylist = Audio305717_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// A missing resource id extra reads as 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(WHETHER_PLAYLIST_MANAGER_FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(WHETHER_PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(WHETHER_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(WHETHER_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA, 0);
					String playlistFilename = intent.getStringExtra(WHETHER_PLAYLIST_MANAGER_FILE_EXTRA);
					// A missing or empty filename is excluded here.
					boolean saveAfterExpanding = (playlistFilename != null) && !("".equals(playlistFilename))
							&& intent.getBooleanExtra(WHETHER_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA, false);

					Playlist expandedPlaylist = null;
					// A cancel flagged before this request began stops the expansion before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if ((currentPlaylist != null)
								&& ((resources = getResources()) != null)) {
							
							// Builds an expanded playlist from the overview and the string arrays in the resources
							playlistBuilder = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.baseUrl);
							if (playlistBuilder != null) {
								String[] files, titles, descriptions;
								String[] types;
		
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								types = resources.getStringArray(trackTypesResId);
								playlistBuilder.title = currentPlaylist.title;
								playlistBuilder.folder = currentPlaylist.folder;
								playlistBuilder.description = currentPlaylist.description;
								playlistBuilder.trackType = currentPlaylist.trackType;
								expandedPlaylist = playlistBuilder.expand(files, titles, descriptions, types)
									.build();
							}
						}
					}
					
					// Tested before the result, because a cancel from onStartCommand during expand
					// takes precedence over whatever the builder returned.
					if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Tell anyone who is interested that we finished the expansion
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the overview as the current playlist,
							// and a later SAVE request writes this version.
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra(WHETHER_PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA,
									expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
		
						if (saveAfterExpanding) {
							// Runs only after the expanded broadcast is sent, so receivers learn
							// of the expansion even when the save then fails.
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the last load or expand left in the shared static field.
				Playlist playlist = Audio305717_PlaylistManager.getCurrentPlaylist();
				String playlistFilename = intent.getStringExtra(WHETHER_PLAYLIST_MANAGER_FILE_EXTRA);
				savePlaylist(playlist, playlistFilename);
			} else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				// Ignore here because we use onStartCommand to set cancelled to true before any queued intents are processed
			}
		}
	}

	@Override
	// Called w/start id, before onHandleIntent -> set cancelled if new action is CANCEL
	// Added benefit: new actions are received, even if onHandleIntent is still processing the previous request
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
				// Stays set for the life of this service instance, so any request still queued
				// behind this one is reported as cancelled.
				cancelled = true;
				
				// Try to cancel on-going threads, if any are blocking
				if (playlistStore != null) {
					// Marks the loader cancelled so the load branch sees isCancelled after the
					// read returns and reports CANCELLED_LOADING.
					playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				
				// Terminate Playlist Manager service (and disregard return flags/startId)
				stopSelf();
			}
		}
		// Call onHandleIntent and pass it this intent and startId
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Sends the error action with the current status name, plus the filename and playlist id only
	 * when they are not null.
	 */
	private void broadcastError(final String playlistFilename, final String playlistId) {

		// Tell anyone who is interested of our error result
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(WHETHER_PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
		if (playlistFilename != null) {
			intent.putExtra(Audio305717_PlaylistManager.WHETHER_PLAYLIST_MANAGER_FILE_EXTRA, playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio305717_PlaylistManager.WHETHER_PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, playlistId);
		}
		sendBroadcast(intent);
	}
}
