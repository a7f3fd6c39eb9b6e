/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * saved playlist file and checks its age. EXPAND rebuilds the current playlist from four
 * string-array resources and may then save it. SAVE writes the current playlist to a file. The
 * result is kept in a static field and announced by broadcasts that carry a filename, playlist id
 * or status extra. Each of LOAD, EXPAND and SAVE records a PlaylistStatus both in memory and in
 * shared preferences, so the static helpers can answer from any ContextWrapper. CANCEL is caught
 * in onStartCommand on the main thread, which sets volatile flags that the worker checks around
 * the load and expand work.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305735_PlaylistManager extends IntentService {

	/* Action codes */
	public static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305735.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305735.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305735.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305735.PlaylistManager.action.CANCEL";

	/* Broadcast codes */
	public static final String BROADCAST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305735.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305735.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305735.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305735.PlaylistManager.broadcast.ERROR";

	/* Extra data codes */
	public static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";

	/* Shared preferences file holding the current status */
	private static final String PREFS_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305735.PlaylistManager";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The product is computed as int, fits well
	 * below Integer.MAX_VALUE, and is then widened to long. LOAD uses it when the intent has no
	 * max-age extra.
	 */
	public static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Static, so the current playlist outlives this service instance. Receivers of the broadcasts
	 * read it through getCurrentPlaylist().
	 */
	private static Playlist playlist = null;

	/**
	 * These fields are written by onStartCommand and onDestroy on the main thread and read by
	 * onHandleIntent on the worker thread, so they are volatile. cancelled belongs to one instance
	 * and starts false in each new service instance.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * loader holds whichever PlaylistFile ran last, for a load or for a save, so a cancel or
	 * onDestroy can reach it while it runs.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;

	static Playlist getCurrentPlaylist() {
		return playlist;
	}

	/**
	 * The name passed to IntentService labels its worker thread.
	 */
	public Audio305735_PlaylistManager() {
		super(Audio305735_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns null when the file is missing, unreadable or stale, or when the loader reports failed
	 * or cancelled after reading. A failed loader sets ERROR_LOADING; status is left unchanged
	 * only on a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before load, so age is measured from the moment loading began.
				// With the default max age of 86,400,000 ms, a file modified 90,000,000 ms earlier
				// is STALE and is not read. A lastModified later than now gives a negative age and
				// is STALE as well.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isFailed() && !loader.isCancelled()) {
					long age = now - loader.lastModified;
					// A max age of 0 or less turns the age check off, so any file that loaded
					// without failing or cancelling is read.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only this in-date path reads the playlist; every other path returns the
						// initial null.
						pl = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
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

		return pl;
	}

	/**
	 * Replaces the shared playlist directly, with no status change and no broadcast.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		playlist = pl;
	}

	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist, or a null or empty filename, skips to the ERROR_SAVING lines at the
		// end. Those lines broadcast an error that carries the filename when it is non-null.
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for the save; onDestroy leaves it alone while status is
			// SAVING.
			loader = new Playlist.PlaylistFile(pl);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent i = new Intent();
				i.setAction(Audio305735_PlaylistManager.BROADCAST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(Audio305735_PlaylistManager.EXTRA_FILENAME, filename);
				sendBroadcast(i);
				// This return keeps a successful save from reaching the ERROR_SAVING lines after
				// the block; an IOException falls through to them.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the stored status is persisted before the next step runs.
	 * The in-memory copy is the one broadcastError reports.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", stat.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the in-memory status as EXTRA_STATUS so receivers can tell which failure or cancel
	 * happened. Filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expand isExpanding,
	 * isLoading and isSaving all return true.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus stat = getStatus(ctx);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus stat = getStatus(ctx);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the persisted status rather than the service field, so it works without a running
	 * instance. With no STATUS key it returns UNKNOWN. The stored string must be a PlaylistStatus
	 * constant name, as setStatus writes it, or valueOf throws IllegalArgumentException.
	 */
	private static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			stat = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return stat;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is marked CANCELLED unless status is SAVING, because the
		// same loader field then holds the save in progress.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent i) {
		if (i != null) {
			String action = i.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = i.getStringExtra(EXTRA_FILENAME);
				long maxAge = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist pl = loadPlaylist(filename, maxAge);
					// Cancellation wins over the load result: even a playlist that loaded is
					// dropped, and CANCELLED_LOADING is broadcast. The expander test also catches
					// an expand that was cancelled earlier in the same instance.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (pl != null) {
							if (pl != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so
								// receivers see the new one through getCurrentPlaylist().
								playlist = pl;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							// NOT_LOADED carries the status that loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
							// loaded.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPl = playlist;
				Playlist newPl = null;
				if (oldPl != null) {
					String oldPlaylistId = oldPl.id;
					// A missing id extra defaults to 0, which is not a valid resource id, and
					// getStringArray then throws Resources.NotFoundException. All four ids must
					// therefore be supplied.
					int files_res_id = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = i.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is neither null nor empty.
					boolean save = (filename != null && !"".equals(filename) && i.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived before this point stops the expand before any string
					// arrays are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPl.id);
						return;
					} else if (oldPl != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(oldPl.id, oldPl.baseUrl);
							if (expander != null) {
								String[] files = res.getStringArray(files_res_id);
								String[] titles = res.getStringArray(titles_res_id);
								String[] descriptions = res.getStringArray(descriptions_res_id);
								String[] track_types = res.getStringArray(track_types_res_id);
								// The expanded playlist keeps the old id, base URL, folder, title,
								// description and track type.
								expander.folder = oldPl.folder;
								expander.title = oldPl.title;
								expander.description = oldPl.description;
								expander.trackType = oldPl.trackType;
								newPl = expander.expand(files, titles, descriptions, track_types)
										.build();
							}
						}
					}

					// A cancel during the expand discards newPl even if build returned one.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (newPl != null) {
						// The steps run in this order: status EXPANDED, the shared playlist
						// replaced, BROADCAST_EXPANDED sent, and only then the optional save. The
						// save's SAVED or error broadcast therefore follows the expanded one.
						setStatus(PlaylistStatus.EXPANDED);
						if (newPl != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							playlist = newPl;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
							sendBroadcast(broadcast);
						}
						if (save) {
							savePlaylist(newPl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = i.getStringExtra(EXTRA_FILENAME);
				// Saves the shared playlist, which stays null until something stores one; in that
				// case savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}

		}
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent runs queued intents one
		// after another on the worker thread. Handled there, a cancel would only arrive after the
		// current job finished. The worker sees the changes through the volatile fields.
		if (i != null) {
			String action = i.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf requests that the service stop. The intent is still handed to super
				// below, which queues it like any other.
				stopSelf();
			}
		}
		return super.onStartCommand(i, flags, startId);

	}
}
