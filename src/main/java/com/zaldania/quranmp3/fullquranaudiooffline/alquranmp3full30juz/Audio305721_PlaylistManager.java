/*
 * Loads, expands and saves playlists on a background worker and reports each outcome through
 * broadcasts. onHandleIntent sends LOAD to loadPlaylist, builds EXPAND results with a
 * PlaylistExpander, and passes SAVE to savePlaylist. The static currentPlaylist carries results
 * between requests: LOAD and EXPAND set it, while EXPAND and SAVE read it, so one of those must
 * have set it first. Each step writes its status to private shared preferences, where the static
 * isLoading, isExpanding and isSaving checks read it. CANCEL is handled in onStartCommand, which
 * flags the store and expander while the worker may still be busy.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.PlaylistExpander;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.PlaylistFile;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.PlaylistFile.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305721_PlaylistManager extends IntentService {

	private static final String LOG_TAG = "Audio305721_PlaylistManager";

	/**
	 * Preferences file that keeps the status outside any one service instance, so the static
	 * getStatus can read it with any context.
	 */
	static final String STATUS_SHARED_PREF = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305721.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";

	/**
	 * Volatile because onHandleIntent runs on the IntentService worker thread, while onDestroy and
	 * onStartCommand read this field on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Shared prefix for both the request actions and the outgoing broadcast actions; a broadcast
	 * action is this prefix plus a suffix, for example the prefix followed by "broadcast.ERROR".
	 */
	private static final String
    ACTION_CANCEL_PREFIX
        =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305721.PlaylistManager.";

	static final String ACTION_CANCEL
        =
            ACTION_CANCEL_PREFIX + "action.CANCEL";

	static final String ACTION_LOAD = ACTION_CANCEL_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_CANCEL_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_CANCEL_PREFIX + "action.SAVE";

	private static final String PLAYLIST_SAVED_SUFFIX = "broadcast.PLAYLIST_SAVED";
	private static final String ERROR_SUFFIX = "broadcast.ERROR";
	private static final String PLAYLIST_LOADED_SUFFIX = "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_SUFFIX = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_SUFFIX = "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Extras use their own prefix, which differs from the action prefix, so receivers must use
	 * these constants rather than build the names themselves.
	 */
	private static final String EXTRA_PREFIX = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Static, so a playlist loaded by one service instance is still there for a later EXPAND or
	 * SAVE handled by another instance.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set by onStartCommand on the main thread and read by the worker; it is never reset to false,
	 * so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Both are kept in fields rather than locals so that onStartCommand and onDestroy can cancel
	 * the work in progress.
	 */
	private volatile PlaylistFile playlistStore;
	private volatile PlaylistExpander playlistExpander;

	/**
	 * 1 * 1000 * 60 * 60 * 24 = 86,400,000 ms (24 hours).
	 */
	private static final long DEFAULT_MAX_AGE = 1 * 1000 * 60 * 60 * 24;

	public Audio305721_PlaylistManager() {
		super(LOG_TAG);
	}

	/**
	 * Returns a playlist only when it is fresh. Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, the
	 * last also for a failed read without an exception. A cancelled read without an exception
	 * leaves the status unchanged and returns null.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;

		playlistStore = new PlaylistFile();

		if (playlistStore != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the age. With
				// the 86,400,000 ms default, a file modified two hours earlier has an age of
				// 7,200,000 and is FRESH. A maxAge of zero or less turns the check off. A
				// lastModified in the future gives a negative age and counts as STALE.
				long now = System.currentTimeMillis();

				// Reads the playlist stored under the given file name
				playlistStore.load(this, fileName);

				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long age = now - playlistStore.lastModified;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.isFailed()) {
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

	/**
	 * A null playlist or a null or empty name skips the attempt and goes straight to ERROR_SAVING
	 * with an error broadcast. A failed write reaches the same path.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new PlaylistFile(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_CANCEL_PREFIX
				+ PLAYLIST_SAVED_SUFFIX);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				broadcast.putExtra(EXTRA_FILENAME, fileName);

				sendBroadcast(broadcast);

				// Returning here keeps a successful save from falling through to the error path
				// below.
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit() writes synchronously, so a receiver that calls getStatus after the next broadcast
	 * sees this value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences stickyPrefs = getSharedPreferences(
                STATUS_SHARED_PREF, Context.MODE_PRIVATE);

		if (stickyPrefs != null) {
			SharedPreferences.Editor edit = stickyPrefs.edit();

			if (edit != null) {
				edit.putString(STATUS_PREF_KEY, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * The current status name is sent with every error, so a receiver can tell a load, expand,
	 * save or cancel failure apart. Null file names or ids are left out.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_CANCEL_PREFIX
            + ERROR_SUFFIX);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper anyContext) {
		return getStatus(anyContext) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper anyContext) {
		PlaylistStatus status = getStatus(anyContext);

		return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper anyContext) {
		PlaylistStatus status = getStatus(anyContext);

		return (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored. setStatus stores status.name(), which
	 * valueOf maps back to the constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper anyContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences stickyPrefs = anyContext.getSharedPreferences(
                STATUS_SHARED_PREF, Context.MODE_PRIVATE);

		if (stickyPrefs != null) {
			if (stickyPrefs.contains(STATUS_PREF_KEY)) {
				String statusName = stickyPrefs.getString(STATUS_PREF_KEY,
                    PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName)
                ;
			}
		}

		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store is left alone while the status is SAVING. Otherwise a pending or running store
		// is marked cancelled, and the expander is cancelled in the same way.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isPending() || playlistStore.isRunning()) {
				playlistStore.state = LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Set only on the EXPAND path, and only when a non-empty file name is supplied.
		boolean savePlaylist = false;

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the 24-hour DEFAULT_MAX_AGE applies.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(
							fileName, maxAge);

					// Cancellation is checked after loadPlaylist returns and takes priority, so a
					// playlist that was read in time is still discarded and reported as
					// CANCELLED_LOADING.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_CANCEL_PREFIX
					            + PLAYLIST_LOADED_SUFFIX);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The shared playlist is replaced only after a fresh load succeeds.
							setCurrentPlaylist(playlist);

							broadcast.putExtra(
                                EXTRA_FILENAME, fileName);

							sendBroadcast(broadcast);
						}
					} else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING, and also a FRESH read that
						// returned null. The status extra tells the receiver which one happened.
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_CANCEL_PREFIX
                            + PLAYLIST_NOT_LOADED_SUFFIX);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						broadcast.putExtra(EXTRA_STATUS,
                            status.name());

						broadcast.putExtra(EXTRA_FILENAME,
                            fileName);

						sendBroadcast(broadcast);
					}
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion always starts from the shared playlist. If there is none, the outer
				// else reports ERROR_EXPANDING with no ids.
				final Playlist playlist = getCurrentPlaylist();

				if (playlist != null) {
					String currentPlaylistId = playlist.id;

					// A missing extra yields 0, which is not a valid resource id, so all four must
					// be supplied.
					final int fileNamesRes = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
					final int titlesRes = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
					final int descriptionsRes = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesRes = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent
					.getStringExtra(EXTRA_FILENAME);

					// A null or empty file name leaves saving off.
					if (filename != null && !"".equals(filename)) {
						savePlaylist = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							false);
					}

					Playlist expandedPlaylist = null;

					// A cancel that arrived before expansion returns at once and leaves the shared
					// playlist unchanged.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							playlistExpander = new PlaylistExpander(
								playlist.id,
								playlist.baseUrl);

							if (playlistExpander != null) {
								final String[] fileNames = resources
								.getStringArray(fileNamesRes);
								final String[] titles = resources
								.getStringArray(titlesRes);
								final String[] descriptions = resources
								.getStringArray(descriptionsRes);
								final String[] trackTypes = resources
								.getStringArray(trackTypesRes);

								// The expander is built with only id and base URL, so the remaining
								// metadata is copied from the source.
								playlistExpander.title =
									playlist.title;
								playlistExpander.description =
									playlist.description;
								playlistExpander.folder =
									playlist.folder;
								playlistExpander.trackType =
									playlist.trackType;

								// The four arrays are passed to expand together in this order, and
								// build() produces a new playlist.
								expandedPlaylist = playlistExpander
								.expand(fileNames, titles,
                                    descriptions,
                                    trackTypes).build();
							}
						}
					}

					// The expander's cancel flag is checked before its result, so a playlist built
					// during cancellation is dropped.
					if (playlistExpander != null
						&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

							if (expandedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_CANCEL_PREFIX
							+ PLAYLIST_EXPANDED_SUFFIX);
								broadcast
								.addCategory(Intent.CATEGORY_DEFAULT);

								// The expanded playlist replaces the shared one, so a later SAVE
								// request writes the expanded version.
								setCurrentPlaylist(expandedPlaylist);

								broadcast.putExtra(
                                    EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);

								sendBroadcast(broadcast);
							}

						if (savePlaylist) {
							// savePlaylist then overwrites EXPANDED with SAVING, and then with
							// SAVED or ERROR_SAVING. Its broadcast follows the expanded broadcast.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current. With no playlist or no file name,
				// savePlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				savePlaylist(getCurrentPlaylist(), filename);
			}

			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for every start request, before super queues the intent. This lets a
	 * cancel reach work the worker is already doing. The cancel intent is still queued, and
	 * onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistStore != null) {
				playlistStore.state = LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
