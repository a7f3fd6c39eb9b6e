/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a saved
 * playlist file, expanding the current playlist with string-array resources, and saving it. Each
 * outcome is reported as a broadcast with the default category, carrying the filename, the
 * playlist id or a status name. The static currentPlaylist is the shared hand-off: a successful
 * load or expand replaces it, and expand and save read it, so a load (or setCurrentPlaylist) must
 * come first. Every status change is also written to shared preferences, which is how the static
 * isLoading, isExpanding and isSaving checks read progress from any context. A cancel intent is
 * acted on in onStartCommand on the main thread, so it reaches work that is already running.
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

public class Audio305674_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305674.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305674.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305674.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305674.PlaylistManager.action.CANCEL";

	private static final String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305674.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305674.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305674.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305674.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so it outlives each service instance and is shared with every caller of
	 * getCurrentPlaylist in the process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio305674_PlaylistManager()
	{
		super("Audio305674_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

	/**
	 * Reads the persisted status rather than the field, so it works without a service instance.
	 */
	static boolean isLoading(ContextWrapper c)
	{
		PlaylistStatus s = getStatus(c);
		return (s == PlaylistStatus.LOADING ||
				s == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper c)
	{
		PlaylistStatus s = getStatus(c);
		return (s == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper c)
	{
		PlaylistStatus s = getStatus(c);
		return (s == PlaylistStatus.SAVING ||
				s == PlaylistStatus.EXPANDING);
	}

	@Override
	protected void onHandleIntent(Intent i)
	{
		if (i != null)
		{
			String action = i.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Set first so that isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);

				// Get intent data; the default maximum age is one day
				final String filename = i.getStringExtra(EXTRA_FILENAME);
				// A value of zero or less turns the age check off entirely in loadPlaylist.
				final long freshnessPeriod =
					i.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(
						filename,
						freshnessPeriod);

					// Cancellation is tested before the result, so a cancel that arrives after the
					// read finished still reports CANCELLED_LOADING and currentPlaylist is left
					// unchanged.
					if (cancelled ||
					    (playlistStore != null &&
					     playlistStore.isCancelled()) ||
						(playlistExpander != null &&
						 playlistExpander.isCancelled()))
					{
						// Playlist load was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// Playlist load was successful

						if (playlist != null)
						{
							// Set current playlist
							currentPlaylist = playlist;
						}

						// Broadcast to any registered listeners that we have loaded it
						Intent broadcast = new Intent();

						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						broadcast.putExtra(
							EXTRA_FILENAME,
							filename);

						sendBroadcast(broadcast);
					}
					else
					{
						// Playlist load failed

						// Broadcast to any registered listeners that the load failed
						Intent broadcast = new Intent();

						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// This is whatever status loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(
							EXTRA_STATUS,
							status.name());

						broadcast.putExtra(
							EXTRA_FILENAME,
							filename);

						sendBroadcast(broadcast);
					}
				}
				else
				{
					// Filename was not specified
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist playlist;

				setStatus(PlaylistStatus.EXPANDING);

				// Get the current playlist, then expand
				// it, using the resources specified in the intent
				Playlist prev = currentPlaylist;

				if (prev != null)
				{
					// Kept so the error broadcasts below can name the source playlist even when
					// expansion produced nothing.
					final String id = prev.id;

					// Missing extras default to 0, and getStringArray throws
					// Resources.NotFoundException for that id, which nothing here catches, so
					// callers must supply all four ids.
					final int filesResId =
						i.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
						i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
						i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = i.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename turns saving off.
					final boolean saveAfterExpanding =
						(filename != null && !"".equals(filename) &&
						 i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Checked before any resources are read, so a cancel that was already received
					// skips the expansion.
					if (cancelled)
					{
						// Do not execute if we have been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, prev.id);
						return;
					}
					else if (prev != null)
					{
						Resources r = getResources();

						if (r != null)
						{
							// The expander starts from the previous playlist's id, base URL,
							// title, description, folder and track type, so the expanded playlist
							// keeps that metadata and takes only its tracks from the four arrays.
							playlistExpander =
									new Playlist.PlaylistExpander(
											prev.id,
											prev.baseUrl);

							if (playlistExpander != null)
							{
								playlistExpander.title = prev.title;
								playlistExpander.description = prev.description;
								playlistExpander.folder = prev.folder;
								playlistExpander.trackType = prev.trackType;

								String[] filenames, titles, descriptions, trackTypes;

								// Get the resources associated with
								// this playlist from the resources
								// object
								filenames =
									r.getStringArray(filesResId);
								titles =
									r.getStringArray(titlesResId);
								descriptions =
									r.getStringArray(descriptionsResId);
								trackTypes =
									r.getStringArray(trackTypesResId);

								playlist =
									playlistExpander.expand(
										filenames,
										titles,
										descriptions,
										trackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}

					// The expander's own flag is tested rather than the cancelled field, because
					// onStartCommand cancels the expander directly.
					if (playlistExpander != null &&
					    playlistExpander.isCancelled())
					{
						// Playlist expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null)
					{
						// Set the status
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null)
						{
							// Set current playlist
							currentPlaylist = playlist;

							// Broadcast to any registered listeners that we have expanded it
							Intent broadcast = new Intent();

							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							broadcast.putExtra(
								EXTRA_PLAYLIST_ID,
								playlist.id);

							sendBroadcast(broadcast);
						}

						// Save out the expanded playlist
						if (saveAfterExpanding)
						{
							// savePlaylist moves the status on to SAVING and then SAVED or
							// ERROR_SAVING, and sends its own broadcast after the EXPANDED one.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						// Playlist expansion failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					// Current playlist was null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String filename = i.getStringExtra(EXTRA_FILENAME);

				// If no playlist has been loaded, savePlaylist sets ERROR_SAVING and broadcasts an
				// error instead of writing.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId)
	{
		// This runs when the intent arrives, before it is queued behind the work in progress,
		// which is what lets a cancel interrupt a running load or expansion.
		if ((i != null) &&
		    (ACTION_CANCEL.equals(i.getAction())))
		{
			// Cancel the loading of the playlist
			this.cancelled = true;

			if (playlistStore != null)
			{
				playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}

			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}

			// Stop the service entirely so that it doesn't block
			// any further startService calls
			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(i, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// Cancel any work that is still in progress
		if (status != PlaylistStatus.SAVING &&
			playlistStore != null &&
			(playlistStore.isPending() ||
			 playlistStore.isRunning()))
		{
			playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		if (playlistExpander != null &&
			(playlistExpander.isRunning() ||
			 playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long freshnessPeriod)
	{
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistFile();

		if (playlistStore != null)
		{
			try
			{
				// Taken before the file is opened, so the age is measured from when the request
				// began.
				long now = System.currentTimeMillis();

				// Open the playlist file
				playlistStore.load(Audio305674_PlaylistManager.this, filename);

				// Check whether the file is busy or corrupt
				if (!playlistStore.isCancelled() &&
					!playlistStore.isFailed())
				{
					// Example: with the one-day default of 86,400,000 ms and a file modified two
					// days ago, the age is 172,800,000 ms, which is over the limit, so the result
					// is STALE and null is returned. A negative age, from a timestamp in the
					// future, is treated as stale too.
					long age = now - playlistStore.lastModified;

					// If freshness period is set, make sure not to load from the file if it is out of date
					if (freshnessPeriod > 0 &&
					    (age < 0 || age > freshnessPeriod))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{					
						// Load the playlist store data into a playlist object
						playlist = playlistStore.read(Audio305674_PlaylistManager.this);

						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistStore.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// The playlist file was not found
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Non-null only when the file was fresh and read; every other path leaves null, with the
		// reason in status.
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null ||
		    filename == null ||
		    "".equals(filename))
		{
			// Playlist or filename was not specified
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Also set here because the expand path calls this method without going through
		// ACTION_SAVE.
		setStatus(PlaylistStatus.SAVING);

		// Save the playlist
		playlistStore = new Playlist.PlaylistFile(playlist);

		if (playlistStore == null)
		{
			return;
		}

		try
		{
			// On IOException the catch falls through to the ERROR_SAVING broadcast below; success
			// returns early so that broadcast is not sent.
			playlistStore.save(this, filename);

			// Successfully wrote out the playlist
			setStatus(PlaylistStatus.SAVED);

			// Broadcast to any registered listeners that we have saved it
			Intent broadcast = new Intent();

			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			broadcast.putExtra(EXTRA_FILENAME, filename);

			sendBroadcast(broadcast);
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// Failed to write out the playlist
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The current status name is always attached so listeners can tell which failure or
	 * cancellation happened; the filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String id)
	{
		// Something went wrong
		Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (id != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		sendBroadcast(broadcast);
	}

	/**
	 * The field serves this instance's own checks, and the preference serves the static readers.
	 */
	private void setStatus(PlaylistStatus s)
	{
		// Set the status
		this.status = s;

		// Persist the status to a shared preference
		SharedPreferences settings =
			getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305674.PlaylistManager", MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("STATUS", s.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings =
			c.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305674.PlaylistManager", MODE_PRIVATE);

		if (settings != null && settings.contains("STATUS"))
		{
			String name = settings.getString(
				"STATUS",
				PlaylistStatus.UNKNOWN.name());

			status = PlaylistStatus.valueOf(name);
		}

		return status;
	}
}
