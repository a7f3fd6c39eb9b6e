/*
 * Runs playlist loading, expansion and saving as queued background work on the IntentService
 * worker thread, and reports each outcome by broadcast. The resulting playlist is kept in the
 * static currentPlaylist: LOAD and EXPAND replace it, and EXPAND and SAVE read it, so EXPAND and
 * SAVE need a playlist loaded or set first. LOAD, EXPAND and SAVE each persist a PlaylistStatus
 * name in private SharedPreferences through saveStatus, which lets other components poll
 * isLoading, isSaving and isExpanding. CANCEL is acted on in onStartCommand on the main thread,
 * where it flags the service and marks any running store or expander cancelled; the worker checks
 * those flags around its work.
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

public class Audio305485_PlaylistManager extends IntentService {
	/**
	 * Intent actions handled by onHandleIntent; ACTION_CANCEL is also intercepted earlier in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305485.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305485.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305485.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305485.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast actions, each sent with CATEGORY_DEFAULT; ERROR carries EXTRA_STATUS plus the
	 * filename or playlist id when one is known.
	 */
	public static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305485.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305485.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305485.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305485.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Extra keys shared by incoming work intents and outgoing broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Used when LOAD has no max-age extra, so by default a playlist file older than one day
	 * (86,400,000 ms) counts as stale.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECONDS = DateUtils.DAY_IN_MILLIS;
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND assign it before broadcasting
	 * so receivers can fetch it at once.
	 */
	private static Playlist currentPlaylist;
	/**
	 * SharedPreferences file whose STATUS key holds the PlaylistStatus name written by saveStatus.
	 */
	private static final String PREFS_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305485.PlaylistManager";

	private static final String PREFS_PROP_STATUS = "STATUS";
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * once set it stays set for this instance.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * In-memory copy of the last saved status; broadcastError and the NOT_LOADED broadcast read it
	 * for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Loader or saver of the current job, kept so onStartCommand and onDestroy can mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	
	/**
	 * The name labels the IntentService worker thread.
	 */
	public Audio305485_PlaylistManager() {
		super("Audio305485_PlaylistManager");
	}

	/**
	 * Null until a load, expansion or setCurrentPlaylist supplies a playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, unreadable or stale, or when the store reports cancel
	 * or error. On a reported error the status is ERROR_LOADING; on cancel no status is saved here.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		this.playlistStore = new Playlist.PlaylistFile();
		Playlist newPlaylist = null;
		if (this.playlistStore != null) {
			try {
				// Taken before load, so the age is measured from when loading began.
				final long now = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				if (!this.playlistStore.isCancelled() && !this.playlistStore.isFailed()) {
					// Example: a max age of 86,400,000 and a file modified two hours earlier gives
					// an age of 7,200,000, which is fresh; a lastModified later than now gives a
					// negative age and counts as stale, and a max age of 0 or less skips the
					// check.
					final long ageMilliseconds = now - this.playlistStore.lastModified;
					if ((maxAgeMilliseconds <= 0) || ((ageMilliseconds >= 0) && (ageMilliseconds <= maxAgeMilliseconds))) { // Either
																														// we're
																														// not
																														// refreshing,
																														// or
																														// the
																														// playlist
																														// is
																														// not
																														// stale
						newPlaylist = this.playlistStore.read(this);
						// Reached only if read returns; an IOException from read ends in
						// ERROR_LOADING instead.
						this.saveStatus(PlaylistStatus.FRESH);
					} else {
						this.saveStatus(PlaylistStatus.STALE);
					}
				} else if (this.playlistStore.isFailed()) {
					this.saveStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				this.saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * PLAYLIST_SAVED goes out only after save returns; a null playlist, a null or empty filename,
	 * or an IOException all end in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean savedOK = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.saveStatus(PlaylistStatus.SAVING);
			this.playlistStore = new Playlist.PlaylistFile(playlist);
			if (this.playlistStore != null) {
				try {
					this.playlistStore.save(this, filename);
					this.saveStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio305485_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio305485_PlaylistManager.EXTRA_FILENAME, filename);
					this.sendBroadcast(broadcastIntent);
				} catch (final IOException e) {
					e.printStackTrace();
					savedOK = false;
				}
			}
		}
		else {
			savedOK = false;
		}
		// Status is saved before broadcastError because the broadcast reads it from the status
		// field.
		if (!savedOK) {
			this.saveStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is set first for broadcastError, and commit writes synchronously on the worker
	 * thread, so the new value is stored before the next broadcast goes out.
	 */
	private void saveStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;

		final SharedPreferences prefs = this.getSharedPreferences(Audio305485_PlaylistManager.PREFS_ID, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(Audio305485_PlaylistManager.PREFS_PROP_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Filename and id extras are left out when null, so receivers must check for them.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(Audio305485_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Audio305485_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorIntent.putExtra(Audio305485_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(Audio305485_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(errorIntent);
	}
	
	/**
	 * These static checks read the persisted status, so they work from any context without a
	 * running service instance.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (Audio305485_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as both loading and saving.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = Audio305485_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = Audio305485_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Falls back to UNKNOWN when no status is stored; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(Audio305485_PlaylistManager.PREFS_ID, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(Audio305485_PlaylistManager.PREFS_PROP_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(Audio305485_PlaylistManager.PREFS_PROP_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * While SAVING, the store is left to finish so its file write is not cut short; the expander
	 * is cancelled in any state.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.playlistStore != null) && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
				this.playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if ((this.playlistExpander != null) && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(final Intent workIntent) {
		if (workIntent != null) {
			final String action = workIntent.getAction();
			if (Audio305485_PlaylistManager.ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the read, so isLoading reports true for
				// its whole duration.
				this.saveStatus(PlaylistStatus.LOADING);
				final String filename = workIntent.getStringExtra(Audio305485_PlaylistManager.EXTRA_FILENAME);
				final long maxAgeMilliseconds = workIntent.getLongExtra(Audio305485_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio305485_PlaylistManager.DEFAULT_MAX_AGE_MILLISECONDS);
				// A null or empty filename skips loading and reports ERROR_LOADING with no
				// filename extra.
				if ((filename != null) && !"".equals(filename)) {
					final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation wins over a result: a playlist read just before the cancel is
					// dropped and CANCELLED_LOADING goes out as an error.
					if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						this.saveStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio305485_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers can fetch it with
							// getCurrentPlaylist.
							Audio305485_PlaylistManager.currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(Audio305485_PlaylistManager.EXTRA_FILENAME, filename);
							this.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio305485_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(Audio305485_PlaylistManager.EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(Audio305485_PlaylistManager.EXTRA_FILENAME, filename);
						this.sendBroadcast(broadcastIntent);
					}
				} else {
					this.saveStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (Audio305485_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.saveStatus(PlaylistStatus.EXPANDING);
				
				// Read once, so a setCurrentPlaylist call during expansion does not change the
				// source.
				final Playlist sourcePlaylist = Audio305485_PlaylistManager.currentPlaylist;
				Playlist newPlaylist = null;
				if (sourcePlaylist != null) {
				
					final String sourcePlaylistId = sourcePlaylist.id;
					
					// A missing extra gives 0, which getStringArray rejects with
					// Resources.NotFoundException, so all four extras must name string-array
					// resources.
					final int filenamesVar = workIntent.getIntExtra(Audio305485_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesVar = workIntent.getIntExtra(Audio305485_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsVar = workIntent.getIntExtra(Audio305485_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesVar = workIntent.getIntExtra(Audio305485_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = workIntent.getStringExtra(Audio305485_PlaylistManager.EXTRA_FILENAME);
					boolean saveLater = false;
					// Saving after expansion happens only when the extra asks for it. A null or
					// empty filename turns it off.
					if (filename != null && !"".equals(filename)) {
						saveLater = workIntent.getBooleanExtra(Audio305485_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// Checked before any resource work, so a cancel already flagged by
					// onStartCommand skips expansion entirely.
					if (this.cancelled) {
						this.saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						
						if (sourcePlaylist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.baseUrl);
								if (this.playlistExpander != null) {
									final String[] filenames = resources.getStringArray(filenamesVar);
									final String[] titles = resources.getStringArray(titlesVar);
									final String[] descriptions = resources.getStringArray(descriptionsVar);
									final String[] trackTypes = resources.getStringArray(trackTypesVar);
									// Source metadata is set on the expander before expand runs.
									this.playlistExpander.title = sourcePlaylist.title;
									this.playlistExpander.description = sourcePlaylist.description;
									this.playlistExpander.folder = sourcePlaylist.folder;
									this.playlistExpander.trackType = sourcePlaylist.trackType;
									newPlaylist = this.playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// An expander cancelled during expansion discards any result and reports
					// CANCELLED_EXPANDING with the source id.
					if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
						this.saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourcePlaylistId);
					} else if (newPlaylist != null) {
						this.saveStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio305485_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before the broadcast, as LOAD does.
							Audio305485_PlaylistManager.currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(Audio305485_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
							this.sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so receivers learn of the save
						// through a later SAVED or ERROR broadcast while the status moves on to
						// SAVING.
						if (saveLater) {
							this.savePlaylist(newPlaylist, filename);
						}
					} else {
						// A null build result, including when resources is null, is reported as
						// ERROR_EXPANDING with the source id.
						this.saveStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, sourcePlaylistId);
					}
				} else {
					// There was no playlist to expand, so the error broadcast carries neither
					// filename nor id.
					this.saveStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (Audio305485_PlaylistManager.ACTION_SAVE.equals(action)) {
				// savePlaylist saves SAVING again when its inputs are valid; a null current
				// playlist goes straight to ERROR_SAVING.
				this.saveStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audio305485_PlaylistManager.currentPlaylist, workIntent.getStringExtra(Audio305485_PlaylistManager.EXTRA_FILENAME));
			} else if (Audio305485_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Nothing needed here
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
	 * while an earlier job is still running on the worker thread.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		
		if (intent != null && Audio305485_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistStore != null) {
				this.playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null) {
		    	this.playlistExpander.cancel();
		    }
			this.stopSelf();
		}
		// The intent is still passed on to the queue; in onHandleIntent CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
