/*
 * Runs playlist work on a worker thread in response to action intents: it loads a playlist from a
 * file, expands it from string-array resources, and saves it back, and it reports each outcome as
 * a broadcast. onStartCommand runs on the main thread and handles cancel at once: it sets the
 * volatile cancelled flag and cancels the active loader or expander. onHandleIntent then serves
 * load, expand and save requests one at a time. The result is kept in a static field, so expand
 * and save work on whatever a load, an earlier expand or setCurrentPlaylist left there. Each
 * status change is written to private SharedPreferences, which the static isLoading, isExpanding
 * and isSaving read back without needing a service instance.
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
 * PlaylistManager is a service that is used for loading, expanding and saving
 * Playlist objects to files using Intents.
 *
 */
public class Audio305636_PlaylistManager extends IntentService
{
	/**
	 * Senders must use these exact action and extra keys. PREFS_NAME and PREFS_KEY_STATUS locate
	 * the persisted status that getStatus reads.
	 */
	public static final String
		BROADCAST_PLAYLIST_ERROR =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305636.PlaylistManager.broadcast.ERROR",
		BROADCAST_PLAYLIST_LOADED =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305636.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305636.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305636.PlaylistManager.broadcast.PLAYLIST_SAVED",
		PARAM_PLAYLIST_FILENAME =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
		PARAM_PLAYLIST_ID =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID",
		PARAM_PLAYLIST_STATUS =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS",
		ACTION_LOAD_PLAYLIST =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305636.PlaylistManager.action.LOAD",
		ACTION_CANCEL_PLAYLIST =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305636.PlaylistManager.action.CANCEL",
		ACTION_EXPAND_PLAYLIST =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305636.PlaylistManager.action.EXPAND",
		ACTION_SAVE_PLAYLIST =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305636.PlaylistManager.action.SAVE",
		PARAM_EXPAND_PLAYLIST_FILES_RES_ID =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
		PARAM_EXPAND_PLAYLIST_TITLES_RES_ID =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
		PARAM_EXPAND_PLAYLIST_DESCRIPTIONS_RES_ID =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		PARAM_EXPAND_PLAYLIST_TRACK_TYPES_RES_ID =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		PARAM_PLAYLIST_MAX_AGE_MILLISECS =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
		PARAM_SAVE_PLAYLIST_AFTER_EXPANDING =
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",

		PREFS_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305636.PlaylistManager",
		PREFS_KEY_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives this service instance and stays readable through
	 * getCurrentPlaylist() after the queue drains.
	 */
	private static Playlist
		currentPlaylist;

	/**
	 * Holds the last value passed to setStatus. It is volatile because onDestroy reads it on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus
		status = PlaylistStatus.UNKNOWN;

	/**
	 * Only onStartCommand sets this, and nothing here clears it, so after a cancel every later
	 * load or expand on this instance ends as cancelled.
	 */
	private volatile boolean
		cancelled;

	/**
	 * Holds the PlaylistFile of the latest load or save, so the main thread can mark it CANCELLED
	 * while the worker is using it.
	 */
	private volatile Playlist.PlaylistFile
		playlistSaver;

	/**
	 * Holds the expander of the latest expand, so cancel and onDestroy can reach it while expand()
	 * runs.
	 */
	private volatile Playlist.PlaylistExpander
		playlistExpander;

	public Audio305636_PlaylistManager()
	{
		super("Audio305636_PlaylistManager");
	}

	/**
	 * Returns null until a load or expand succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns the parsed playlist only if the file loads and passes the age check. Otherwise it
	 * returns null, and the status records why: NOT_FOUND, STALE or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist
			result = null;

		playlistSaver = new Playlist.PlaylistFile();

		if (playlistSaver != null)
		{
			try
			{
				// The timestamp is taken before the load, so age is measured from the start of the
				// request and not from after a slow read.
				long
					currentTimestampMilliseconds = System.currentTimeMillis();

				playlistSaver.load(this, filename);

				// On cancel the status is left as the caller set it, on failure it becomes
				// ERROR_LOADING, and null is returned.
				if (!playlistSaver.isCancelled() && !playlistSaver.isFailed())
				{
					long
						age = currentTimestampMilliseconds - playlistSaver.lastModified;

					// A maxAge of zero or less turns off the age check. For example, with maxAge
					// 86,400,000 and a file modified 90,000,000 ms before the timestamp, age
					// exceeds maxAge, the status becomes STALE and the file is never read. A
					// negative age (lastModified in the future) also counts as STALE.
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds))
					{
						result = playlistSaver.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else setStatus(PlaylistStatus.STALE);
				}
				else if (playlistSaver.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnfe)
			{
				// This catch must stay above the IOException catch, because FileNotFoundException
				// is a subclass of IOException and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist, then sets SAVED and broadcasts the filename. A null playlist, a missing
	 * filename or an IOException instead sets ERROR_SAVING and sends the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			// The status must be set before broadcastError, because the error intent carries the
			// current status.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistSaver = new Playlist.PlaylistFile(playlist);

		if (playlistSaver != null)
		{
			try
			{
				playlistSaver.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent
					playlistSavedIntent = new Intent();

				playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(PARAM_PLAYLIST_FILENAME, filename);
				sendBroadcast(playlistSavedIntent);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Updates the field and persists the name with commit(), which writes synchronously, so other
	 * components calling the static getters see the new status once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences
			prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor
				prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString(PREFS_KEY_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Always carries the current status. The filename and playlist id extras are added only when
	 * non-null, so receivers must allow for either one being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent
			errorIntent = new Intent();

		errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(PARAM_PLAYLIST_STATUS, status.name());

		if (filename != null)
			errorIntent.putExtra(PARAM_PLAYLIST_FILENAME, filename);

		if (playlistId != null)
			errorIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);

		sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus
			status = getStatus(contextWrapper);

		// EXPANDING counts as loading, so callers see an expand in progress as a load.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus
			status = getStatus(contextWrapper);

		// EXPANDING also counts as saving here, so while expanding, both isLoading and isSaving
		// are true.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the persisted status, which outlives this instance. It returns UNKNOWN when the key is
	 * absent. valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
	 * name.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus
			status = PlaylistStatus.UNKNOWN;

		SharedPreferences
			prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains(PREFS_KEY_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A saver in the middle of a save is left alone, so it is not marked cancelled partway
		// through writing. A load in progress is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistSaver != null && (playlistSaver.isPending() || playlistSaver.isRunning()))
				playlistSaver.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		// The expander is cancelled whatever the status is.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Process whichever action was requested...

		if (intent != null)
		{
			final String
				action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				// LOADING is persisted first, so isLoading reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);

				String
					filename = intent.getStringExtra(PARAM_PLAYLIST_FILENAME);

				long
					maxAgeMilliseconds = intent.getLongExtra(PARAM_PLAYLIST_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // one day

				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist
						playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// If cancel was requested, or the loader/expander was cancelled,
					// we're finished here...

					if (cancelled || (playlistSaver != null && playlistSaver.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()) )
					{
						// The cancel check comes before the null check, so a cancelled load
						// reports CANCELLED_LOADING even if a playlist was read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent
									playlistLoadedIntent = new Intent();

								playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The playlist is stored before the broadcast, so receivers
								// calling getCurrentPlaylist() already see it.
								currentPlaylist = playlist;

								playlistLoadedIntent.putExtra(PARAM_PLAYLIST_FILENAME, filename);
								sendBroadcast(playlistLoadedIntent);
							}
						}
						else
						{
							Intent
								playlistNotLoadedIntent = new Intent();

							playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is NOT_FOUND, STALE or ERROR_LOADING, so receivers can
							// tell why.
							playlistNotLoadedIntent.putExtra(PARAM_PLAYLIST_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(PARAM_PLAYLIST_FILENAME, filename);
							sendBroadcast(playlistNotLoadedIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				// Expanding needs a current playlist. Without one, it reports ERROR_EXPANDING with
				// no id.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist
					before = currentPlaylist,
					after = null; // the expanded playlist

				if (before != null)
				{
					final String
						beforeId = (before != null) ? before.id : null;

					// Missing extras default to 0. getStringArray throws
					// Resources.NotFoundException for an ID that does not exist, such as 0, and
					// this block does not catch it, so callers should supply all four.
					int
						filesResId = intent.getIntExtra(PARAM_EXPAND_PLAYLIST_FILES_RES_ID, 0),
						titlesResId = intent.getIntExtra(PARAM_EXPAND_PLAYLIST_TITLES_RES_ID, 0),
						descriptionsResId = intent.getIntExtra(PARAM_EXPAND_PLAYLIST_DESCRIPTIONS_RES_ID, 0),
						trackTypesResId = intent.getIntExtra(PARAM_EXPAND_PLAYLIST_TRACK_TYPES_RES_ID, 0);

					String
						filename = intent.getStringExtra(PARAM_PLAYLIST_FILENAME);

					// Requires the flag and a non-null, non-empty filename.
					final boolean
						saveAfter = ((filename != null) && (!"".equals(filename)) && (intent.getBooleanExtra(PARAM_SAVE_PLAYLIST_AFTER_EXPANDING, false)));

					// This return skips the cancel and result checks below, because nothing has
					// been built yet.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, beforeId);
						return;
					}
					else if (before != null)
					{
						Resources
							resources = this.getResources();

						if (resources != null)
						{
							// The expander is stored in the field before expand() runs, so a
							// cancel arriving on the main thread during the expansion can reach
							// it.
							playlistExpander = new Playlist.PlaylistExpander(before.id, before.title);

							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The expanded playlist keeps the source playlist's metadata. Only
								// the tracks come from the resource arrays.
								playlistExpander.description = before.description;
								playlistExpander.title = before.title;
								playlistExpander.folder = before.folder;
								playlistExpander.trackType = before.trackType;

								after = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation takes precedence: a cancelled expander is reported as
					// CANCELLED_EXPANDING even if build() returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, beforeId);
					}
					else if (after != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (after != null)
						{
							Intent
								playlistExpandedIntent = new Intent();

							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before the broadcast, so receivers calling getCurrentPlaylist() get the
							// expanded playlist.
							currentPlaylist = after;

							playlistExpandedIntent.putExtra(PARAM_PLAYLIST_ID, after.id);
							sendBroadcast(playlistExpandedIntent);
						}

						// The save runs after the EXPANDED broadcast, so receivers get that
						// broadcast first and then a separate SAVED or error broadcast. The
						// persisted status moves on from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveAfter)
							savePlaylist(after, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, beforeId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				// If there is no current playlist, savePlaylist turns this status into
				// ERROR_SAVING and broadcasts an error.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(PARAM_PLAYLIST_FILENAME));
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Cancel is handled here because onHandleIntent serves intents one by one on the worker
	 * thread, so a cancel queued there would only run after the load or expand it was meant to
	 * stop. The intent still goes to super, so it is also queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String
				action = intent.getAction();

			if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				cancelled = true;

				if (playlistSaver != null)
					playlistSaver.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();

				// Stopping the service runs onDestroy, which cancels again any loader or expander
				// still pending or running.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
