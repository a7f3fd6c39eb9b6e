/*
 * Runs playlist work on an IntentService worker thread: a load reads a saved playlist file and
 * rejects it when outside its max age, an expand builds a full playlist from the loaded compact
 * one and four string-array resources, and a save writes a playlist to a file. Results pass
 * through the static currentPlaylist, so expand and save need a prior load or setCurrentPlaylist.
 * Each step records a status in a field and in private shared preferences, which the static checks
 * read, and ends in a broadcast. Cancel intents are caught in onStartCommand on the main thread,
 * so they reach a loader or expander still running.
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

public class Audio305443_PlaylistManager extends IntentService {

	protected static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305443.PlaylistManager.action.LOAD";
	protected static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305443.PlaylistManager.action.EXPAND";
	protected static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305443.PlaylistManager.action.SAVE";
	protected static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305443.PlaylistManager.action.CANCEL";

	protected static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	protected static final String BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305443.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305443.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305443.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305443.PlaylistManager.broadcast.ERROR";
	protected static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Shared by every instance and by callers through the static accessors; the worker replaces it
	 * only after a load or expand succeeds, and sets it before sending the matching broadcast so
	 * receivers already see the new playlist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker; keeping the current loader or expander here is what lets a cancel reach
	 * it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last written by setStatus; broadcastError reads it, so a status must be
	 * set before each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand may save its
	 * result right after when EXTRA_SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isLoading(final ContextWrapper ctx) {
		final PlaylistStatus st = readStatus(ctx);
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper ctx) {
		final PlaylistStatus st = readStatus(ctx);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gives UNKNOWN while nothing is stored; a stored value must be the name of a PlaylistStatus
	 * constant for valueOf to accept it.
	 */
	private static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = null;
		prefs = ctx.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305443.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			st = PlaylistStatus.valueOf(prefs.getString("STATUS", st.name()));
		}
		return st;
	}

	public Audio305443_PlaylistManager() {
		super("Audio305443_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING so a save in progress is not cut
		// short; otherwise a pending or running loader is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents queue for the one worker thread, so a cancel handled only in onHandleIntent
		// would wait behind the work it should stop; here it sets the flags the worker checks, and
		// the intent is still queued, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is one day.
				final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && ! "".equals(filename)) {
					final Playlist pl = loadPlaylist(filename, maxage);
					// A cancel seen through the flag, the loader or the expander discards the
					// result, even one already read, and reports CANCELLED_LOADING instead.
					if (! cancelled
							&& (playlistFile == null || ! playlistFile.isCancelled())
							&& (expander == null || ! expander.isCancelled())
					) {
						if (pl != null) {
							if (pl != null) {
								final Intent bcast = new Intent();
								bcast.setAction(BROADCAST_PLAYLIST_LOADED);
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = pl;
								bcast.putExtra(EXTRA_FILENAME, filename);
						        sendBroadcast(bcast);
							}
						} else {
							// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
							// the receiver can tell why nothing loaded.
							final Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							bcast.putExtra(EXTRA_STATUS, status.name());
							bcast.putExtra(EXTRA_FILENAME, filename);
					        sendBroadcast(bcast);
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
				// With nothing loaded the expand reports ERROR_EXPANDING with neither filename nor
				// id.
				final Playlist compactpl = currentPlaylist;
				Playlist expandedpl = null;
				String playlistID = null;
				if (compactpl != null) {
					playlistID = compactpl.id;
					// A missing extra gives 0, so each of the four ids must be sent and name a
					// string-array resource.
					final int filesresid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesresid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsresid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The literal equals EXTRA_SAVE_AFTER_EXPANDING. A null or empty filename
					// disables saving.
					final boolean savewhenexpanded = (filename != null && ! "".equals(filename)) && intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Resources res;
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					// A cancel that arrived before this point stops the expand here, with the
					// compact playlist's id in the error broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactpl.id);
						return;
					} else if (compactpl != null && (res = getResources()) != null
							&& (expander = new Playlist.PlaylistExpander(compactpl.id, compactpl.baseUrl)) != null
							&& (files = res.getStringArray(filesresid)) != null
							&& (titles = res.getStringArray(titlesresid)) != null
							&& (descriptions = res.getStringArray(descriptionsresid)) != null
							&& (trackTypes = res.getStringArray(trackTypesResId)) != null
					) {
						expander.title = compactpl.title;
						expander.description = compactpl.description;
						expander.folder = compactpl.folder;
						expander.trackType = compactpl.trackType;
						expandedpl = expander.expand(files, titles, descriptions, trackTypes).build();
					}
					// Cancellation is checked before the result, so an expansion cancelled midway
					// reports CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedpl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedpl != null) {
							final Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedpl;
							bcast.putExtra(EXTRA_PLAYLIST_ID, expandedpl.id);
					        sendBroadcast(bcast);
						}
						// Saving runs on the same worker after the broadcast, moving the status
						// from EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (savewhenexpanded) {
							savePlaylist(expandedpl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist pl = currentPlaylist;

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh; otherwise it returns null with
	 * STALE, NOT_FOUND or ERROR_LOADING as the status, while a cancelled loader leaves LOADING for
	 * the caller's cancel check.
	 */
	private Playlist loadPlaylist(final String filename, final long maxage) {
		final long now = System.currentTimeMillis();
		Playlist pl = null;
		if ((playlistFile = new Playlist.PlaylistFile()) != null) {
			try {
				playlistFile.load(this, filename);
				if (playlistFile != null && ! playlistFile.isCancelled() && ! playlistFile.isFailed()) {
					// a positive max age rejects files older than it (or dated in the future)
					final long dt = now - playlistFile.lastModified;
					if (maxage > 0 && (dt < 0 || dt > maxage)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile != null && playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * A null playlist or empty filename, or an I/O failure, sets ERROR_SAVING and sends an error
	 * with the filename; success sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(pl);
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent bcast = new Intent();
				bcast.setAction(BROADCAST_PLAYLIST_SAVED);
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				bcast.putExtra(EXTRA_FILENAME, filename);
		        sendBroadcast(bcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so once this returns, readStatus elsewhere in the app sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = null;
		SharedPreferences.Editor editor = null;
		prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305443.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
		}
		if (editor != null) {
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}

	/**
	 * Adds the filename or playlist id only when given, so receivers must allow either to be
	 * absent.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
        sendBroadcast(bcast);
	}

}
