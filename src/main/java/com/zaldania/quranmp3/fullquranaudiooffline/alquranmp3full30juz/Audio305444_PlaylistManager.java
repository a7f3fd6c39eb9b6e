/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * passing the resulting Playlist between steps through the static currentPlaylist and announcing
 * each outcome with a broadcast. Each step records its progress through setStatus, which keeps the
 * status both in a field and in private SharedPreferences, so the static isLoading, isExpanding
 * and isSaving checks can read it from any context. Cancel requests are acted on in
 * onStartCommand, which sets flags that the worker checks later. An expand request needs a
 * playlist already set by a load or by setCurrentPlaylist, and a save writes whatever
 * currentPlaylist holds at that moment.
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

/**
 * Loads, expands and saves the current playlist on a background thread,
 * reporting the outcome through broadcasts and a shared status preference.
 */
public class Audio305444_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305444.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305444.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305444.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305444.PlaylistManager.action.CANCEL";

	static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305444.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305444.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305444.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305444.PlaylistManager.broadcast.ERROR";

	/**
	 * Read by broadcastError for EXTRA_STATUS and by onDestroy; volatile because onStartCommand
	 * and onDestroy run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never reset, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so every instance in the process shares it; the loaded and expanded broadcast
	 * helpers set it before sending, and receivers fetch it with getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio305444_PlaylistManager() {
		super("Audio305444_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Written before reading the file so that isLoading reports true during the read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// A cancel may arrive while loadPlaylist runs; any of the three flags makes
					// the request count as cancelled, even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result covers STALE, NOT_FOUND and ERROR_LOADING; the not-loaded
						// broadcast carries that status so a receiver can tell them apart.
						if (newPlaylist != null) {
							sendBroadcastPlaylistLoaded(newPlaylist, filename);
						} else {
							Intent messageIntent = new Intent();
							messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							messageIntent.putExtra(EXTRA_STATUS, status.name());
							messageIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(messageIntent);
						}
					}
				} else {
					// A null or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a concurrent setCurrentPlaylist cannot swap the
				// playlist between the checks below.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist newPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename turns saving off.
					final boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Snapshot taken before expanding, so a cancel that arrives during
					// expandPlaylist is detected by the expander's own flag in the second check
					// and is not reported twice.
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						newPlaylist = playlist == null ? null : expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}

					if (cancelledBeforeExpanding) {
						// The cancellation has already been reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// The expanded broadcast goes out before any save, so listeners get the
						// new playlist even if saving fails; savePlaylist then sends its own saved
						// or error broadcast.
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							sendBroadcastPlaylistExpanded(newPlaylist);
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist, the error broadcast carries neither filename nor
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Not checked here; savePlaylist turns a null playlist or a null or empty filename
				// into ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand(Intent, int, int)
			}
		}
	}

	/**
	 * commit() writes synchronously, so a getStatus call from another component right afterwards
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305444.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; setStatus only ever writes constant names, so
	 * valueOf accepts the values it writes.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305444.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapperw) {
		final PlaylistStatus status = getStatus(contextWrapperw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving here; an expand request can end in savePlaylist.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Every failure path (null playlist, null or empty filename, or an IOException from save) ends
	 * at ERROR_SAVING with an error broadcast. That broadcast carries the filename when it is
	 * non-null. Storing the file object in loader lets onStartCommand reach it during the save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) { return; }
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendBroadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Seeds an expander with the playlist's id, base URL, title, description, folder and track
	 * type, then hands it the four resource string arrays; build() produces the new playlist.
	 * Keeping the expander in the field lets onStartCommand and onDestroy cancel it mid-run.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist newPlaylist = null;
		final Resources resources = getResources();
		if (resources != null) {
			expander = new Playlist.PlaylistExpander(playlist.id, playlist.baseUrl);
			if (expander != null) {
				final String[] files = resources.getStringArray(filesResId);
				final String[] titles = resources.getStringArray(titlesResId);
				final String[] descriptions = resources.getStringArray(descriptionsResId);
				final String[] trackTypes = resources.getStringArray(trackTypesResId);
				expander.title = playlist.title;
				expander.description = playlist.description;
				expander.folder = playlist.folder;
				expander.trackType = playlist.trackType;
				newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			}
		}
		return newPlaylist;
	}

	/**
	 * Returns a playlist only when the file loads and is fresh; STALE, NOT_FOUND and ERROR_LOADING
	 * all return null. The clock is read before loading, so age is measured from the start of the
	 * request.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null and leaves the status unchanged; a failed one sets
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = currentTimeMillis - loader.lastModified;
					// Example: with the default maxAgeMillis of 86,400,000, a file last modified
					// two days earlier has age 172,800,000, which is larger, so the status becomes
					// STALE and null is returned. A lastModified in the future gives a negative
					// age and is also STALE. A maxAgeMillis of zero or less skips the check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else { // Playlist is loaded and not older than maxAgeMillis
						newPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		return newPlaylist;
	}

	/**
	 * Takes the status from the field, so callers set the status first; filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			messageIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(messageIntent);
	}

	private void sendBroadcastPlaylistSaved(String filename) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(messageIntent);
	}

	/**
	 * The playlist is published through setCurrentPlaylist rather than as an extra; the broadcast
	 * carries only the filename.
	 */
	private void sendBroadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent messageIntent = new Intent();
			messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			messageIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(messageIntent);
		}
	}

	private void sendBroadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent messageIntent = new Intent();
			messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			sendBroadcast(messageIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)  { loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED; }
				if (expander != null)  { expander.cancel(); }
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancel an active load unless a save is in progress, and cancel any active expansion
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))  {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		// The expansion is cancelled whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
