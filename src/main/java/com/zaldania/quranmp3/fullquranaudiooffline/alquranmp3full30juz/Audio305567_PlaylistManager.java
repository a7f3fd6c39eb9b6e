/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: it loads a playlist
 * from a config file if the file is recent enough, expands the current playlist from four
 * string-array resources (and may then save it), or saves it, and reports each outcome with a
 * broadcast. The current playlist is a static field that outlives each service instance, so an
 * expand or save works on whatever an earlier load or expand stored there. Each status change is
 * kept in the volatile status field and also committed to private shared preferences under
 * "STATUS", which is what the static isLoading, isExpanding and isSaving queries read. A cancel
 * request is handled in onStartCommand on the main thread, where it flags the PlaylistFile or
 * PlaylistExpander that the worker is running.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio305567_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305567.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305567.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305567.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305567.PlaylistManager.action.CANCEL";

	/**
	 * Each broadcast is sent with CATEGORY_DEFAULT, and each outcome of load, expand or save ends
	 * in exactly one of these actions.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305567.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305567.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305567.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305567.PlaylistManager.broadcast.ERROR";

	/**
	 * This preferences file holds the single "STATUS" key, written by setStatus and read by
	 * getStatus.
	 */
	private static final String PREFS_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305567.PlaylistManager";

	private static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * EXTRA_STATUS carries status.name() on the NOT_LOADED and ERROR broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";

	private  static Playlist currentPlaylist;

	/**
	 * This is the PlaylistFile of the latest load or save. It is volatile because onStartCommand
	 * and onDestroy read it on the main thread to cancel work that the worker thread is doing.
	 */
	private volatile Playlist.PlaylistFile store;
	/**
	 * The expander of the latest expand, assigned before expand() runs so that a cancel can reach
	 * it mid-expand.
	 */
	private volatile Playlist.PlaylistExpander builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this, and the shown code never clears it, so it stays true for the
	 * rest of this instance.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist = newPlaylist; }

	/**
	 * Returns true if the Playlist Manager is busy expanding a playlist
	 * @return True in case it is
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status rather than the field, so it works from any context even when
		// no service instance exists. The result is whatever status was committed last.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the Playlist Manager is busy loading or expanding a playlist
	 * @return True in case it is
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		// EXPANDING counts as loading here and as saving in isSaving, so both return true during
		// an expand.
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the Playlist Manager is busy saving or expanding a playlist
	 * @return True in case it is
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// With no "STATUS" key yet, the result is UNKNOWN. A stored name that matches no enum
		// constant makes valueOf throw IllegalArgumentException.
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
		 status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public Audio305567_PlaylistManager() {
		// The name given here is used for the worker thread.
		super("Audio305567_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public void onDestroy() {
		// A running load is stopped by setting its state directly. This is skipped while status is
		// SAVING, so a save in progress is left to finish. A running expander is cancelled
		// whatever the status.
		if (status != PlaylistStatus.SAVING && store != null)
      if (store.isPending() || store.isRunning())
        store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		if (builder != null)
      if ( (builder.isPending() || builder.isRunning()))
        builder.cancel();
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename, playlistId;
		long maxAgeMillisecs;

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				// A null or empty filename sets ERROR_LOADING and broadcasts an error without
				// trying to load.
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked after loadPlaylist returns and overrides any result.
					// A builder left cancelled by an earlier expand in the same instance also
					// counts.
					if (cancelled || (store != null && store.isCancelled())
							|| (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so receivers can
						// read it through getCurrentPlaylist.
						setCurrentPlaylist(loadedPlaylist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left, for example STALE, NOT_FOUND
						// or ERROR_LOADING, or FRESH if read returned null.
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
				Playlist playlistToExpand = getCurrentPlaylist();

				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					// All four IDs must name string-array resources. A missing extra gives 0, and
					// getStringArray throws Resources.NotFoundException for an ID that names no
					// resource.
					int filesStringsResId = intent.getIntExtra(Audio305567_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesStringsResId = intent.getIntExtra(Audio305567_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsStringsResId = intent.getIntExtra(Audio305567_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesStringsResId = intent.getIntExtra(Audio305567_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename turns the save off.
					boolean doSave = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;

					// A cancel that arrived before this point ends the expand before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The expander starts from the id and baseUrl of the current playlist,
							// and the title, description, folder and trackType are copied to it
							// next.
							builder = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.baseUrl);
							if (builder != null) {
								String[] trackFileNames = resources.getStringArray(filesStringsResId);
								String[] trackTitles = resources.getStringArray(titlesStringsResId);
								String[] trackDescriptions = resources.getStringArray(descriptionsStringsResId);
								String[] trackTypes = resources.getStringArray(trackTypesStringsResId);
								builder.title = playlistToExpand.title;
								builder.description = playlistToExpand.description;
								builder.folder = playlistToExpand.folder;
								builder.trackType = playlistToExpand.trackType;
								expandedPlaylist = builder.expand(trackFileNames, trackTitles, trackDescriptions, trackTypes)
										.build();
							}
						}
					}

					// A cancel during expand wins over a built playlist, so nothing is stored or
					// saved.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// as in the load branch.
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs only after the EXPANDED broadcast. Status then goes
						// EXPANDED, SAVING, and then SAVED or ERROR_SAVING, each with its own
						// broadcast.
						if (doSave)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. A null playlist or an empty filename ends in
				// ERROR_SAVING inside savePlaylist.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(Audio305567_PlaylistManager.EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand that is already running. stopSelf then ends the service, which runs onDestroy.
		// The cancel intent still goes to super, and onHandleIntent does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (store != null)
			  store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			if (builder != null)
			builder.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Load a playlist from a config file
	 * @param filename	Name of the config file
	 * @param maxAgeMillisecs	Max age of the file in milliseconds, will not load older files!
	 * @return	Playlist object if successfully loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		long currentTimeMillisecs, fileAgeMillisecs;
		Playlist loadedPlaylist = null;

		store = new Playlist.PlaylistFile();
		if (store != null) {
			try {
				// The time is taken before the load, so the load's own duration is not added to
				// the file's age.
				currentTimeMillisecs = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.isFailed()) {
					fileAgeMillisecs = currentTimeMillisecs - store.lastModified;
					// A max age of 0 or less turns off the age check, and a negative age counts as
					// stale. For example, with 86,400,000 ms a file modified 3,600,000 ms ago is
					// FRESH, while one modified 90,000,000 ms ago is STALE and null is returned.
					if (maxAgeMillisecs <= 0L || (fileAgeMillisecs >= 0L && fileAgeMillisecs <= maxAgeMillisecs)) {
						loadedPlaylist = store.read(this);
						// FRESH is set even when read returns null, so the caller then sends
						// NOT_LOADED with status FRESH.
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to map to NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Save a Playlist to a config file
	 * @param playlist	Playlist to save
	 * @param filename	Config file name
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new store replaces any earlier one. Because status is SAVING, onDestroy will not
			// cancel it.
			store = new Playlist.PlaylistFile(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					// The return skips the error tail below, which every failed path reaches: a
					// null playlist, a null or empty filename, or an IOException.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the new status of the Playlist manager and store to preferences
	 * @param newStatus Status enum
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first for broadcasts. commit writes the value to preferences before
		// returning, so a later getStatus call reads it.
		status = newStatus;
		SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}

	/**
	 * Broadcast an error event
	 * @param filename filename of the file
	 * @param playlistId Id of the playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error carries the current status name. The filename and the playlist id are added
		// only when they are non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}

}
