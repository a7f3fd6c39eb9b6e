package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. The status is
 * persisted in SharedPreferences so that the static is...() queries can read it from other
 * components.
 */
public class Audio305580_PlaylistManager extends IntentService {
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305580.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305580.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305580.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_ERROR =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305580.PlaylistManager.broadcast.ERROR";

	private static final String PACKAGE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305580";
	private static final String PACKAGE_PM = PACKAGE + ".PlaylistManager";
	/** prefix used by the extras (without the Audio305580 part) */
	private static final String EXTRA_PREFIX =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager";

	/**
	 * action: load the playlist given within the extra field */
	public static final String ACTION_LOAD =
			PACKAGE_PM + ".action.LOAD";
	/**
	 * action: expand the current playlist using the given string array resources
	 * 
	 * NB: the playlist must already be loaded */
	public static final String ACTION_EXPAND =
			PACKAGE_PM + ".action.EXPAND";
	/**
	 * action: save the current playlist to the given filename
	 * 
	 * NB: the playlist must already be loaded and the filename gives where to save to */
	public static final String ACTION_SAVE =
			PACKAGE_PM + ".action.SAVE";
	/**
	 * action: cancel the current action */
	public static final String ACTION_CANCEL =
			PACKAGE_PM + ".action.CANCEL";

	/** extra: includes the filename of the desired playlist to load */
	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + ".extra.FILENAME";
	/** extra: includes the maximum acceptable age of the playlist (in milliseconds) */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	/** extra: includes the status of the playlist operation */
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + ".extra.STATUS";
	/** extra: includes the PlaylistID of the current playlist */
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + ".extra.PLAYLIST_ID";


	/** the currently loaded playlist (if already loaded) */
	private static Playlist currentPlaylist;
	/** flag: whether we are to save the playlist to a file after expanding */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	/** extras: string array resource ids used when expanding */
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String PREFS_NAME = PACKAGE_PM;
	private static final String PREFS_STATUS = "STATUS";

	/** cached status of the playlist operation */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** the playlist loading and saving utility to use */
	private volatile Playlist.PlaylistFile loader;
	/** the playlist expanding utility to use */
	private volatile Playlist.PlaylistExpander expander;

	/** flag: whether the operation has been cancelled */
	private volatile boolean cancelled;

	/** constructor */
	public Audio305580_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super(Audio305580_PlaylistManager.class.getSimpleName());
	}

	// AccessorS
	/** @return the currently loaded playlist */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// MutatorS
	/** set the current playlist
	 * @param playlist the playlist to set */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	// liFe cYcLE
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the file handler is not flagged as cancelled, so a write in progress is
		// left to finish when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	// OptionS managemenT
	/** @return TRUE if an expand operation is being performed */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** @return TRUE if a loading or expanding operation is being performed */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/** @return TRUE if a saving or expanding operation is being performed */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/** @return the status of the playlist operation */
	private static PlaylistStatus getStatus(final ContextWrapper context) {
		// If no status was ever recorded, UNKNOWN is returned. The stored string is always written
		// with name() by setStatus, so valueOf can map it back.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	// TasK SuppoRT
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued. A cancel handled
		// only in onHandleIntent would wait until the running job had finished.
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

		// The cancel intent is still queued here, but onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) { // load an existing playlist
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the null result, so a cancelled load reports
					// an error rather than NOT_LOADED.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status set by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING. It stays LOADING when a read is cancelled without an
						// exception.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							// notify listeners that we have (successfully) loaded the playlist
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// already see the new one.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				} else { // no filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) { // expand current playlist
				setStatus(PlaylistStatus.EXPANDING);
				// This snapshot keeps the expansion on one playlist even if the static field
				// changes meanwhile.
				final Playlist current = currentPlaylist;
				final Playlist expanded;

				if (current != null) {
					final String currentId = current.id;

					// get, prepare string arrays for the expanded playlist
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving also needs EXTRA_SAVE_AFTER_EXPANDING and a non-empty filename.
					final boolean save = (filename != null) && (!"".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						expander = null;
						expanded = null;
					} else {
						// expand the playlist
						final Resources resources = getResources();
						if ((current != null)
								&& (resources != null)
								&& (filesId != 0) && (titlesId != 0)
								&& (descsId != 0) && (typesId != 0)) {
							expander = new Playlist.PlaylistExpander(current.id, current.baseUrl);
							if (expander != null) {
								final String[] files;
								final String[] titles;
								final String[] descs;
								final String[] types;

								files = resources.getStringArray(filesId);
								titles = resources.getStringArray(titlesId);
								descs = resources.getStringArray(descsId);
								types = resources.getStringArray(typesId);
	
								expander.title = current.title;
								expander.folder = current.folder;
								expander.description = current.description;
								expander.trackType = current.trackType;
								// The expanded playlist keeps the id, title, author, link,
								// description and image of the current one.
								expanded = expander.expand(files, titles, descs, types).build();
							} else { // failed to create expander
								expanded = null;
							}
						} else { // no resources or resource ids available
							expanded = null;
						}
					}

					// Cancellation takes precedence over both failure and success.
					if (cancelled && (expander == null)) {
						// cancellation already reported above
					} else if ((expander != null) && expander.isCancelled()) { // expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentId);
					} else if (expanded == null) { // expanding failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentId);
					} else { // expanding succeeded
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expanded != null) {
							// notify listeners that the current playlist has been expanded
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// see the expanded one.
							currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(broadcast);
						}

						// Saving happens after the EXPANDED broadcast. The status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, filename);
						}
					}
				} else { // no current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) { // save playlist to file
				setStatus(PlaylistStatus.SAVING);
				// With no loaded playlist or an empty filename, this ends in ERROR_SAVING and an
				// error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) { // operation cancelled
				// NOP: cancelling is handled in onStartCommand
			}
		}
	}

	// utilitieS
	/** @return the loaded playlist
	 * @param filename the filename of the playlist file to load */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		final Playlist playlist;

		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			Playlist loaded = null;
			try {
				// The time is taken before reading, so the read duration does not count toward the
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					loaded = null;
				} else { // read/parse succeeded
					final long age = now - loader.lastModified;
					// A maxAge of 0 or less disables the check. A timestamp in the future gives a
					// negative age and counts as stale. For example, a file written 25 h ago has
					// age 90000000, which exceeds 86400000, so it is STALE and null is returned.
					if ((maxAge <= 0L) || ((age > -1L) && (age <= maxAge))) {
						loaded = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				// A missing file gets its own status, separate from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
				loaded = null;
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				loaded = null;
			}
			playlist = loaded;
		} else { // failed to get a Playlist loader
			playlist = null;
		}

		return playlist;
	}

	/** save the current playlist to the given file */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, falls through to the error report below.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
		
					// Returning here skips the error status and broadcast at the end.
					return;
				} catch (final IOException e) {
					e.printStackTrace();
					// failure handled below
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** record the status */
	private void setStatus(final PlaylistStatus status) {
		// The field feeds the broadcasts of this instance; the preference feeds the static
		// queries.
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREFS_STATUS, status.name());
				// commit() writes synchronously, so getStatus sees the value immediately. This
				// runs on the worker thread, so blocking is acceptable.
				ed.commit();
			}
		}
	}

	/** send an error broadcast */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the latest recorded status, which tells receivers which phase failed.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(broadcast);
	}
}
