/*
 * Runs playlist work on an IntentService worker thread and reports the results through broadcasts,
 * a static current playlist and a status name stored in shared preferences. onHandleIntent
 * dispatches on the action. LOAD reads a file through PlaylistFile and checks its age. EXPAND
 * builds a new playlist from the current one plus four string-array resources, then optionally
 * saves it. SAVE writes the current playlist. Every status change goes through setStatus, so the
 * static is* queries can read the state from any context. CANCEL takes effect in onStartCommand on
 * the calling thread, which flags the service and cancels the active loader or expander.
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

public class Audio305744_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance of the service; it is set after a successful load or expand and
	 * read by EXPAND and SAVE, so those need a playlist stored first by LOAD or
	 * setCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread; its name is copied into error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save so that CANCEL and onDestroy can mark it
	 * cancelled from another thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and not cleared anywhere in this class, so every later LOAD or
	 * EXPAND handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio305744_PlaylistManager() {
		super("Audio305744_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is new
	 * enough; otherwise it returns null. A cancelled load leaves the status unchanged. For
	 * example, with maxLoadedAge 86,400,000 and a file modified two hours ago, age is 7,200,000,
	 * which is within the limit, so the file is read and the status becomes FRESH. A modification
	 * time in the future gives a negative age and STALE. A maxLoadedAge of zero or less skips the
	 * age check.
	 */
	private Playlist loadPlaylist(String filename, long maxLoadedAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before load so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.lastModified;
					if (maxLoadedAge <= 0 || (age >= 0 && age <= maxLoadedAge)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
	 * broadcast. An IOException falls through to the same path, so the early return after
	 * PLAYLIST_SAVED is what keeps a successful save from also reporting an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent
				.setAction(
						"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305744.PlaylistManager.broadcast.PLAYLIST_SAVED")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra(
								"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
								filename);
				sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the stored status is already visible to readStatus in other
	 * components when the broadcast that follows is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305744.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends status.name() as the status extra, so setStatus must be called first, as each caller
	 * here does; the filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
		.setAction(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305744.PlaylistManager.broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(
						"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS",
						status.name());
		if (filename != null) {
			broadcastIntent
			.putExtra(
					"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			broadcastIntent
			.putExtra(
					"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True for EXPANDING as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true while EXPANDING, not just SAVING.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper
				.getSharedPreferences(
						"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305744.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is left alone so the write can finish. Otherwise a pending or
		// running loader is marked cancelled, and any active expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String playlistId = null;
		String action, filename;
		Playlist playlist = null;
		long maxLoadedAge;
		boolean savePlaylist;
		Resources res;
		if (intent != null) {
			action = intent.getAction();
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305744.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the intent gives no maximum age.
				maxLoadedAge = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxLoadedAge);
					// The flag is checked first, then the loader and expander states. A cancel
					// from any of these sources ends in CANCELLED_LOADING and an error broadcast
					// instead of a result.
					if (!cancelled) {
						if ((loader == null || !loader.isCancelled())
								&& (expander == null || !expander.isCancelled())) {
							if (playlist != null) {
								if (playlist != null) {
									Intent broadcastIntent = new Intent();
									broadcastIntent
									.setAction(
											"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305744.PlaylistManager.broadcast.PLAYLIST_LOADED")
											.addCategory(Intent.CATEGORY_DEFAULT);
									// The playlist is stored before the broadcast goes out, so
									// receivers can fetch it with getCurrentPlaylist().
									Audio305744_PlaylistManager.setCurrentPlaylist(playlist);
									broadcastIntent
									.putExtra(
											"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
											filename);
									sendBroadcast(broadcastIntent);
								}
							}
							else {
								// The status extra tells receivers why loading gave nothing:
								// NOT_FOUND, STALE, ERROR_LOADING, FRESH, or still LOADING after a
								// cancelled load.
								Intent broadcastIntent = new Intent();
								broadcastIntent
								.setAction(
										"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
										.addCategory(Intent.CATEGORY_DEFAULT)
										.putExtra(
												"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS",
												status.name())
												.putExtra(
														"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
														filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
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
			else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305744.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistInput = Audio305744_PlaylistManager.getCurrentPlaylist();
				if (playlistInput != null) {
					playlistId = playlistInput.id;
					// Each resource id defaults to 0 when the extra is absent, and that 0 is
					// passed straight to getStringArray.
					int filesResId = intent.getIntExtra(
							"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent
							.getIntExtra(
									"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descsResId = intent
							.getIntExtra(
									"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					filename = intent
							.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
					// An empty or missing (null) filename turns saving off.
					savePlaylist = filename != null && !"".equals(filename)
							&& intent
							.getBooleanExtra(
									"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					if (!cancelled) {
						if (playlistInput != null) {
							res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(
										playlistInput.id, playlistInput.baseUrl);
								if (expander != null) {
									String[] mp3Files = res
											.getStringArray(filesResId);
									String[] trackTitles = res
											.getStringArray(titlesResId);
									String[] trackDescriptions = res
											.getStringArray(descsResId);
									String[] trackTypes = res
											.getStringArray(trackTypesResId);
									// The expander copies the playlist-level fields from the
									// current playlist; only the track list comes from the four
									// resource arrays.
									expander.title = playlistInput.title;
									expander.folder = playlistInput.folder;
									expander.description = playlistInput.description;
									expander.trackType = playlistInput.trackType;
									playlist = expander
											.expand(mp3Files, trackTitles, trackDescriptions,
													trackTypes).build();
								}
							}
						}
					}
					else {
						// playlistInput is known to be non-null here, so its id goes into the
						// error broadcast and the method returns before the result checks.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistInput.id);
						return;
					}
					// Catches a cancel that arrived while expand was running, and takes priority
					// over any playlist it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
							.setAction(
									"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305744.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
									.addCategory(Intent.CATEGORY_DEFAULT);
							Audio305744_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent
							.putExtra(
									"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving happens only after PLAYLIST_EXPANDED has gone out and the
						// expanded playlist has become current, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305744.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Set here and again inside savePlaylist when the inputs are valid; for invalid
				// inputs it is replaced by ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
				savePlaylist(Audio305744_PlaylistManager.getCurrentPlaylist(), filename);
			}
			else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305744.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305744.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
				// reaches a load or expand already running on the worker thread. The intent is
				// still passed to super and later handled by onHandleIntent, which does nothing
				// with it.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
