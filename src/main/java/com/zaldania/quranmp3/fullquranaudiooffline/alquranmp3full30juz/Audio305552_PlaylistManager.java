/*
 * Runs playlist jobs one at a time on the service's worker thread: loading a saved playlist file,
 * expanding the current playlist from string-array resources, and saving it. Each job records its
 * progress in a status that is written to private SharedPreferences, so the static query methods
 * can read it from any context without a service instance. Results go out as broadcasts. A loaded
 * or expanded playlist is stored in a static field before its broadcast, so receivers can fetch it
 * with getCurrentPlaylist. A CANCEL intent is handled in onStartCommand rather than queued work,
 * so it can reach a job that is already running.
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

public class Audio305552_PlaylistManager extends IntentService {

	// Action
	private static final String ACTION_CANCEL =
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305552.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND =
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305552.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD =
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305552.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305552.PlaylistManager.action.SAVE";

	// Extras
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME =
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID =
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Broadcast
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305552.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305552.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305552.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305552.PlaylistManager.broadcast.ERROR";

	// Other
	private static final String STATUS =
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305552.PlaylistManager";
	/**
	 * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms, used when a LOAD intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Static so it outlives the service instance that filled it, and shared by all jobs; LOAD and
	 * EXPAND replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing shown here clears it again.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio305552_PlaylistManager() {
		super("Audio305552_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		// Expanding counts as loading as well as saving, because an expansion may be followed by a
		// save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio305552_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Falls back to UNKNOWN when the preferences hold no "STATUS" key, for example before any job
	 * has run.
	 */
	private static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = cw.getSharedPreferences(STATUS, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before load, so a slow load does not make the file look older
				// than it was at the start.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.lastModified;
					// A max age of zero or less turns the age check off. A negative age (the
					// file's timestamp is later than now) counts as stale. Example with the
					// default 86,400,000: a file modified two hours ago has age 7,200,000 and is
					// read as FRESH; one modified 25 hours ago is STALE and null is returned.
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips the save and falls through
		// to the error path below.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Instantiate the loader with the playlist to be saved.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) return;

			// Save the playlist.
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// Returning here keeps a successful save from reaching the error status and
				// broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// If we get here, something went wrong.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(STATUS, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers must set the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Stop the loader thread, if possible.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				// The loader is stopped by setting its state directly; whether it notices depends
				// on Playlist.PlaylistFile.
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}

		// Stop the expander thread if possible.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means the one-day default; pass zero or less to accept any age.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename != null) && !"".equals(filename)) {
					// Load the playlist.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancellation, whether the service flag, the loader or the expander,
					// turns the result into CANCELLED_LOADING, even when a playlist was read.
					if ((!cancelled) && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent theIntent = new Intent();
								theIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								theIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before the broadcast so receivers can
								// read the new playlist right away.
								Audio305552_PlaylistManager.currentPlaylist = playlist;
								theIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(theIntent);
							}
						} else {
							// A null result without cancellation is reported with the status
							// loadPlaylist left, such as NOT_FOUND, STALE or ERROR_LOADING.
							Intent theIntent = new Intent();
							theIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							theIntent.addCategory(Intent.CATEGORY_DEFAULT);
							theIntent.putExtra(EXTRA_STATUS, status.name());
							theIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(theIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist thePlaylist = Audio305552_PlaylistManager.currentPlaylist;
				if (thePlaylist != null) {
					// The id of the playlist before expansion is kept for error broadcasts, since
					// the current playlist is replaced on success.
					String playlistId = thePlaylist.id;
					// The four resource IDs default to 0 when absent. Resources.getStringArray
					// throws for an ID that does not exist, so callers must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save runs only if a non-empty filename is given and the flag extra is
					// true.
					boolean saveAfterExpanding = ((filename != null) && !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (!cancelled) {
						if (thePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander starts from the current playlist's id, base URL,
								// title, description, folder and track type, and builds a new
								// playlist from the four resource arrays.
								expander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.baseUrl);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] types = resources.getStringArray(trackTypesResId);
									expander.title = thePlaylist.title;
									expander.description = thePlaylist.description;
									expander.folder = thePlaylist.folder;
									expander.trackType = thePlaylist.trackType;
									playlist = expander.expand(files, titles, descriptions, types).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thePlaylist.id);
						return;
					}
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent theIntent = new Intent();
								theIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								theIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio305552_PlaylistManager.currentPlaylist = playlist;
								theIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(theIntent);
							}
							// savePlaylist moves the status on from EXPANDED to SAVING and then
							// SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well, so the status reads SAVING even before savePlaylist checks its
				// input.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio305552_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing. onStartCommand handles this action.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If this is a cancel request, stop the loader thread, if running,
		// and stop this service.

		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
		    stopSelf();
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent later receives it
		// and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
