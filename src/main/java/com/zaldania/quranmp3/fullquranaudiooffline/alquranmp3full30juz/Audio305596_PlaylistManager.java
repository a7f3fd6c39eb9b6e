/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action, and reports each outcome as a broadcast carrying a filename,
 * playlist id or status. One static current playlist passes results between steps: LOAD fills it,
 * EXPAND reads and replaces it, and SAVE writes it out. Every status change is also committed to
 * private shared preferences, so the static isLoading, isSaving and isExpanding checks can read
 * progress from any context. A CANCEL intent is caught in onStartCommand on the main thread, where
 * it flags the running loader or expander.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305596_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
	 * while onHandleIntent creates them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared, so once set, each later LOAD or EXPAND
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance and is the only way LOAD, EXPAND and SAVE
	 * hand a playlist to each other.
	 */
	private static volatile Playlist currentPlaylist;

	public Audio305596_PlaylistManager()
	{
		super("Audio305596_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file was read without cancel or error and is not stale.
	 * Otherwise it returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or left as
	 * LOADING on cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		// The loader goes into the field before load runs, so a CANCEL or onDestroy on the main
		// thread can mark it cancelled mid-load.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null)
			return playlist;

		try
		{
			long nowTime = System.currentTimeMillis();
			playlistFile.load(this, filename);

			// A cancelled loader makes no status change here, and onHandleIntent turns the
			// leftover LOADING into CANCELLED_LOADING.
			if (!(playlistFile.isCancelled() || playlistFile.isFailed()))
			{
				boolean fileIsStale = false;

				// The age check is skipped when maxAgeMilliseconds is 0 or negative, and a future
				// timestamp (negative age) counts as stale. With the LOAD default of 86,400,000
				// ms, a file modified two days earlier has age 172,800,000 and is STALE, so
				// nothing is read.
				long fileAge = nowTime - playlistFile.lastModified;
				if (maxAgeMilliseconds > 0 && 
					(fileAge < 0 || fileAge > maxAgeMilliseconds))
				{
					fileIsStale = true;
				}

				if (fileIsStale)
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = playlistFile.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			else if (playlistFile.isFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename, returning early on
	 * success; a null playlist, a null or empty filename, or an IOException from save all fall
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// make sure a filename is specified.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy sees it, and onDestroy leaves the file alone while
			// status is SAVING.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null)
				return;

			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305596.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Status is set before broadcastError because the error intent carries the status field's
		// current name.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and commits the same name to private preferences; commit writes
	 * synchronously, so a following getStatus from another context sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences privateStorage =
			getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305596.PlaylistManager",
				MODE_PRIVATE);
		if (privateStorage != null)
		{
			SharedPreferences.Editor p = privateStorage.edit();
			if (p != null)
			{
				p.putString("STATUS", newStatus.name());
				p.commit();
			}
		}
	}

	/**
	 * Filename and playlist id extras are added only when non-null, so receivers must treat each
	 * as optional.
	 */
	private void broadcastError(String attemptedFilename, String attemptedPlaylistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305596.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
		if (attemptedFilename != null)
			broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", attemptedFilename);
		if (attemptedPlaylistId != null)
			broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", attemptedPlaylistId);
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper actx)
	{
		PlaylistStatus status = getStatus(actx);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here as well.
	 */
	static boolean isLoading(ContextWrapper actx)
	{
		PlaylistStatus status = getStatus(actx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving.
	 */
	static boolean isSaving(ContextWrapper actx)
	{
		PlaylistStatus status = getStatus(actx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when the key was never written; a stored name must match a PlaylistStatus
	 * constant for valueOf to succeed.
	 */
	private static PlaylistStatus getStatus(ContextWrapper actx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences privateStorage =
			actx.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305596.PlaylistManager",
				MODE_PRIVATE);
		if (privateStorage != null && privateStorage.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(privateStorage.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * An unfinished loader is marked cancelled unless a save is in progress; an unfinished
	 * expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			{
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time; each branch sets its starting status first
	 * so the static checks report progress while the work runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();
		if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305596.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
			// The default max age is 1000*60*60*24 = 86,400,000 ms, one day.
			final long maxFileAgeMillisecs = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);

			if (filename != null && !"".equals(filename))
			{
				Playlist pl = loadPlaylist(filename, maxFileAgeMillisecs);
				// Cancellation is checked after loading from three sources: the CANCEL flag, the
				// loader's own state, and an expander left cancelled by an earlier EXPAND, since
				// that field persists between intents.
				if (!cancelled &&
					(playlistFile == null || !playlistFile.isCancelled()) &&
					(playlistExpander == null || !playlistExpander.isCancelled()))
				{
					if (pl != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305596.PlaylistManager.broadcast.PLAYLIST_LOADED");
						if (pl != null)
						{
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successfully loaded playlist replaces the shared current
							// playlist.
							currentPlaylist = pl;
							broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND.
						broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else
			{
				// A null or empty filename fails before any file is opened.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305596.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on the playlist most recently loaded or expanded; with none, it
			// fails with ERROR_EXPANDING and no id.
			Playlist inPlaylist = currentPlaylist;
			if (inPlaylist != null)
			{
				// The id is kept before expansion so failure broadcasts name the input playlist,
				// not the result.
				String originalPlaylistId = inPlaylist.id;

				// All four extras must name string-array resources; none is checked before
				// getStringArray is called.
				final int filesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titleResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int subtitlesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int typesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				final String newFilename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
				// A null or empty filename turns saving off.
				final boolean returnedSaveAfterExpanding = newFilename != null && !"".equals(newFilename) &&
					intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist pl = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inPlaylist.id);
					return;
				}
				else if (inPlaylist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						// Stored in the field before expand runs so CANCEL or onDestroy can call
						// cancel on it during expansion.
						playlistExpander =
							new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.baseUrl);
						if (playlistExpander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titleResId);
							String[] descriptions = res.getStringArray(subtitlesResId);
							String[] types = res.getStringArray(typesResId);

							// The expanded playlist inherits title, description, folder and track
							// type from the input playlist.
							playlistExpander.title = inPlaylist.title;
							playlistExpander.description = inPlaylist.description;
							playlistExpander.folder = inPlaylist.folder;
							playlistExpander.trackType = inPlaylist.trackType;

							pl = playlistExpander.expand(files, titles, descriptions, types).build();
						}
					}
				}
				// A cancelled expander takes precedence over any result, so a playlist built
				// during cancellation is discarded.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
				else if (pl != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					if (pl != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the optional save,
						// so a later SAVE writes the expanded form.
						currentPlaylist = pl;
						broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", pl.id);
						sendBroadcast(broadcastIntent);
					}
					// Saving runs after the EXPANDED broadcast and moves status on to SAVED or
					// ERROR_SAVING.
					if (returnedSaveAfterExpanding)
						savePlaylist(pl, newFilename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305596.PlaylistManager.action.SAVE".equals(action))
		{
			// Saves whatever the current playlist is; with none, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		}
		else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305596.PlaylistManager.action.CANCEL".equals(action))
		{
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives and before super queues it, so CANCEL takes
	 * effect while an earlier intent is still being handled; the CANCEL intent still reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int id)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305596.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, id);
	}
}
