/*
 * Runs playlist work one intent at a time on the IntentService worker thread. A load intent reads
 * a saved playlist file and accepts it only if the file is no older than a maximum age. An expand
 * intent builds a larger playlist from the current one plus four string-array resources, and a
 * save intent writes the current playlist to a file. Steps pass results through the static
 * currentPlaylist, so expand and save work on whatever the last load or expand left there. Each
 * step records its status in a field and in private shared preferences, where the static helpers
 * can read it. Cancel intents take effect at once in onStartCommand by setting flags that the
 * queued work checks after its long steps.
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

public class Audio305669_PlaylistManager extends IntentService {
	/**
	 * Extra keys are shared by request intents and by the result broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305669.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305669.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305669.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305669.PlaylistManager.action.SAVE";
	
	/**
	 * Result broadcasts are always sent with CATEGORY_DEFAULT, so receivers filter on these
	 * actions.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305669.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305669.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305669.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305669.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Status is kept under PREFS_STATUS in this private preferences file, so any context can read
	 * the last step's status, even when no service instance exists.
	 */
	private static final String PREFS_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305669.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Static so the playlist outlives a single service instance; load and expand write it, save
	 * and expand read it, and other classes use the accessors below.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread, and each side reads what the other writes.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Mirrors the last value given to saveStatus; broadcastError and the not-loaded broadcast
	 * report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio305669_PlaylistManager() {
		super("Audio305669_PlaylistManager");
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A load or expansion still in progress is stopped, but a file operation is left alone
		// while saving, so an ongoing save is not marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
			(playlistFile.isPending() || playlistFile.isRunning())) {
			
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if ((playlistBuilder != null) && (playlistBuilder.isPending() ||
										  playlistBuilder.isRunning())) {
			
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel must be handled here: onHandleIntent only runs after the current work ends, but
		// these flags reach that work while it runs. The cancel intent is still passed to super,
		// so it is queued too, and onHandleIntent later ignores it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is written before any work, so isLoadingOrExpanding reports true for the
				// whole load.
				saveStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && (!"".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Any of the three cancel flags discards the result, even if the file was read
					// in full.
					if (!cancelled &&
						((playlistFile == null) || !playlistFile.isCancelled()) &&
						((playlistBuilder == null) || !playlistBuilder.isCancelled())) {
						
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast, so receivers
								// calling getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							// The status left by loadPlaylist, such as STALE or NOT_FOUND, tells
							// receivers why no playlist came back.
							final Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// Read once into a local, so a concurrent setCurrentPlaylist cannot change the
				// base halfway through.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					final String basePlaylistId = basePlaylist.id;
					// Each id must name a string array; getStringArray throws for an id such as
					// the default 0, and nothing here catches it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savePlaylistId = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename turns saving off.
					final boolean savePlaylist = savePlaylistId != null && !"".equals(savePlaylistId) &&
												 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before touching resources, so a cancel that arrived before this
					// point skips the expansion entirely.
					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field rather than only in a local, so onStartCommand
							// and onDestroy can cancel it mid-expansion.
							playlistBuilder = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.baseUrl);
							if (playlistBuilder != null) {
								final String[] tracks = res.getStringArray(filesResId);
								final String[] trackTitles = res.getStringArray(titlesResId);
								final String[] trackDescr = res.getStringArray(descrResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander expander = playlistBuilder;
								// The expanded playlist keeps the base playlist's id, base URL,
								// title, description, folder and track type.
								expander.title = basePlaylist.title;
								expander.description = basePlaylist.description;
								expander.folder = basePlaylist.folder;
								expander.trackType = basePlaylist.trackType;
								playlist = expander.expand(tracks, trackTitles, trackDescr, trackTypes).build();
							}
						}
					}
					// Cancellation is tested before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (playlist != null) {
						saveStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						// Saving comes after the expanded broadcast; savePlaylist then moves
						// status to SAVING and SAVED or ERROR_SAVING and sends its own broadcast.
						if (savePlaylist) {
							savePlaylist(playlist, savePlaylistId);
						}
					} else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				saveStatus(PlaylistStatus.SAVING);
				
				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Static accessors let other classes read or replace the shared playlist without sending an
	 * intent.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These helpers read the persisted value, not the field, so they work from any context; the
	 * value stays whatever the last saveStatus wrote.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) ||
			   (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) ||
			   (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns the playlist only for a fresh file and null otherwise, leaving the reason in status.
	 * Example: with the default one-day maximum (86,400,000 ms), a file last modified 90,000,000
	 * ms ago gives STALE and null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist playlist = null;
		// Kept in the field so a cancel can mark it while load runs.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before load, so a slow load does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled load changes no status here; onHandleIntent sees the cancel flags
				// and sets CANCELLED_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					final long age = now - playlistFile.lastModified;
					// a non-positive maximum age means the file never goes stale
					if ((maxAgeMilliseconds <= 0) ||
						((age >= 0) &&
						 (age <= maxAgeMilliseconds))) {
						
						playlist = playlistFile.read(this);
						saveStatus(PlaylistStatus.FRESH);
					} else {
						saveStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.isFailed()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Any unmet precondition or IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			saveStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				saveStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				// This return skips the error tail below, so a successful save sends only the
				// saved broadcast.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a status check made right after this call already sees the
	 * new value; the field copy serves broadcasts from this instance.
	 */
	private void saveStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The stored string only ever comes from status.name(), so valueOf maps it back; a missing key
	 * or null preferences give UNKNOWN.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return ((prefs != null) && prefs.contains(PREFS_STATUS))? PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, defaultStatus.name())): defaultStatus;
	}
	
	/**
	 * Status always comes from the field; the filename and id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String basePlaylistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (basePlaylistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, basePlaylistId);
		}
		sendBroadcast(broadcast);
	}
}
