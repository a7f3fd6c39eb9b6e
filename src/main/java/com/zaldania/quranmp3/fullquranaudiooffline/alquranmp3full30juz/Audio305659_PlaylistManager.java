/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one intent at a time,
 * with the intent's action choosing LOAD, EXPAND, SAVE or CANCEL. Each step records its progress
 * through setStatus, both in a volatile field and under a "STATUS" key in private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding can read it from any
 * ContextWrapper. The playlist being worked on lives in one static field shared by all actions:
 * LOAD fills it, EXPAND reads and replaces it, and SAVE writes it out, so EXPAND and SAVE need an
 * earlier LOAD or setCurrentPlaylist. Results go out as broadcasts carrying filename, playlist id
 * or status extras, and CANCEL also acts at once in onStartCommand on the calling thread.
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

public class Audio305659_PlaylistManager extends IntentService
{
	/**
	 * PlaylistFile for the current load or save; volatile because onStartCommand and onDestroy
	 * change its state from outside the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Set by a CANCEL intent in onStartCommand; onHandleIntent checks it after a load and before
	 * an expand.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value given to setStatus and is sent as the STATUS extra in error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	


	/**
	 * Static, so it is shared by every instance and by the static accessors.
	 */
	private static Playlist loadedPlaylist;


	public Audio305659_PlaylistManager()
	{
		super("Audio305659_PlaylistManager");
	}


	static Playlist getCurrentPlaylist()
	{
		return loadedPlaylist;
	}


	static void setCurrentPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}


	static boolean isExpanding (ContextWrapper cw)
	{
		return getStatus (cw) == PlaylistStatus.EXPANDING;
	}


	/**
	 * EXPANDING counts as loading here, and as saving in isSaving below.
	 */
	static boolean isLoading (ContextWrapper cw)
	{
		PlaylistStatus status = getStatus (cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSaving (ContextWrapper cw)
	{
		PlaylistStatus status = getStatus (cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Gives UNKNOWN when the key is absent; otherwise the stored name is turned back into the
	 * enum, which works because setStatus only stores name() values.
	 */
	private static PlaylistStatus getStatus(final ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences storage = cw.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305659.PlaylistManager", Context.MODE_PRIVATE);
		if (storage != null)
			if (storage.contains("STATUS"))
				status = PlaylistStatus.valueOf(storage.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}


	/**
	 * Returns a playlist only for a fresh, uncancelled, successful read; every other outcome
	 * returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged on
	 * a quiet cancel. A maxAge of zero or less skips the age check.
	 */
	private Playlist loadPlaylist(final String loadFile, final long maxAge)
	{
		Playlist result = null;
		this.loader = new Playlist.PlaylistFile();
		if (this.loader != null)
		{
			try
			{
				// Taken before loading, so the time the load takes does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();

				this.loader.load(this, loadFile);
				// A cancelled load that throws nothing leaves the status as the caller set it; a
				// failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !this.loader.isFailed())
				{
					final long age = now - this.loader.lastModified;
					// Example: maxAge of one day (86,400,000 ms) and a file last modified two days
					// ago gives age 172,800,000, which is over the limit, so STALE. A negative age
					// (modified in the future) is also stale when maxAge is positive.
					if (maxAge <= 0 || age >= 0 && age <= maxAge)
					{
						result = this.loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (this.loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (final FileNotFoundException e)
			{ setStatus(PlaylistStatus.NOT_FOUND); }
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}


	static void setLoadedPlaylist (final Playlist playlist)
	{
		loadedPlaylist = playlist;
	}


	/**
	 * Success sets SAVED, broadcasts PLAYLIST_SAVED and returns; a null playlist, a null or empty
	 * filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist (final Playlist toBeSaved, final String saveFile)
	{
		if (toBeSaved != null && saveFile != null && !"".equals(saveFile))
		{
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistFile(toBeSaved);
			if (this.loader != null)
			{
				try
				{
					this.loader.save(this, saveFile);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305659.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", saveFile);
					sendBroadcast(broadcastIntent);
					// Returning here keeps the error tail below from running after a successful
					// save.
					return;
				}
				catch (final IOException e)
				{ e.printStackTrace(); }
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveFile, null);
	}


	/**
	 * commit writes synchronously, so the new status is already stored before any broadcast that
	 * follows, and a receiver calling isLoading or isSaving sees it.
	 */
	private void setStatus (final PlaylistStatus theStatus)
	{
		status = theStatus;
		final SharedPreferences storage = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305659.PlaylistManager", Context.MODE_PRIVATE);
		if (storage != null)
		{
			final SharedPreferences.Editor storageEditor = storage.edit();
			if (storageEditor != null)
			{
				storageEditor.putString("STATUS", theStatus.name());
				storageEditor.commit();
			}
		}
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
	}


	@Override
	public void onDestroy()
	{
		// A running load is cancelled, but a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING)
			if (loader != null)
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		if (expander != null)
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		super.onDestroy();
	}


	/**
	 * Runs on the worker thread; a CANCEL arriving here has already been handled in
	 * onStartCommand.
	 */
	@Override
	protected void onHandleIntent (final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305659.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
				// Without the extra, a cached file may be at most one day old.
				final long maxAgeMillis = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist loaded = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a playlist that did load is dropped if a
					// cancel came in meanwhile.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
					{
						// Cancelled

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
						if (loaded != null)
						{
							if (loaded != null)
							{
								// Loaded

								final Intent broadcast = new Intent();
								broadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305659.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers can read it through
								// getCurrentPlaylist.
								Audio305659_PlaylistManager.loadedPlaylist = loaded;
								broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						}
						else // Playlist couldn't be loaded
						{
							final Intent broadcast = new Intent();
							broadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason set by loadPlaylist, such as STALE or NOT_FOUND.
							broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
				}
			}
			else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305659.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever the static field holds, normally the result of an
				// earlier LOAD.
				final Playlist toBeExpanded = loadedPlaylist;
				if (toBeExpanded == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String id = toBeExpanded.id;
					// All four resource IDs must be supplied; Resources.getStringArray throws
					// NotFoundException for an ID that does not exist, such as the default 0.
					final int filesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFile = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
					// A null or empty filename turns saving off.
					final boolean save = saveFile != null && !"".equals(saveFile) && intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist result = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toBeExpanded.id);
						return;
					}
					else
						if (toBeExpanded != null)
						{
							final Resources res = getResources();
							if (res != null)
							{
								// The expander starts from the loaded playlist's id, title,
								// description, folder and track type, then builds a new playlist
								// from the four parallel resource arrays.
								this.expander = new Playlist.PlaylistExpander(toBeExpanded.id, toBeExpanded.title);
								if (this.expander != null)
								{
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									this.expander.title = toBeExpanded.title;
									this.expander.description = toBeExpanded.description;
									this.expander.folder = toBeExpanded.folder;
									this.expander.trackType = toBeExpanded.trackType;
									result = this.expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					
					// The expander can be cancelled from onStartCommand or onDestroy while expand
					// runs, so this is checked before the result is used.
					if (this.expander != null && this.expander.isCancelled())
					// Cancelled
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else
						if (result != null)
						// Expanded
						{
							setStatus(PlaylistStatus.EXPANDED);
							if (result != null)
							{
								final Intent broadcast = new Intent();
								broadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers can read the expanded
								// playlist through getCurrentPlaylist.
								Audio305659_PlaylistManager.loadedPlaylist = result;
								broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", result.id);
								sendBroadcast(broadcast);
							}
							// savePlaylist then sets SAVING and then SAVED or ERROR_SAVING,
							// replacing EXPANDED.
							if (save)
								savePlaylist(result, saveFile);
						}
						else // Couldn't expand
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
				}
			}
			else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305659.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING.
				savePlaylist(Audio305659_PlaylistManager.loadedPlaylist, intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305659.PlaylistManager.action.CANCEL".equals(action))
			{
				// Nothing to do
			}
		}
	}


	/**
	 * Runs on the main thread before the intent joins the work queue, so CANCEL acts while the
	 * worker is busy; the intent is still passed to super and later reaches onHandleIntent, where
	 * it does nothing.
	 */
	@Override
	public int onStartCommand (final Intent intent, final int flags, final int startId)
	{
        if (intent != null)
        {
        	final String action = intent.getAction();

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305659.PlaylistManager.action.CANCEL".equals(action))
            {
            	cancelled = true;

            	// Cancel right away instead of waiting in the work queue.
        		if (this.loader != null)
        			this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        		if (this.expander != null)
        			this.expander.cancel();

        		// stopSelf asks the system to stop the service; onDestroy then also cancels a
        		// pending or running loader and expander.
        		stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Sent for every failure and cancel; the filename and playlist id extras are added only when
	 * not null, so receivers must allow for either one being absent.
	 */
	private void broadcastError (final String filename, final String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305659.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}
}
