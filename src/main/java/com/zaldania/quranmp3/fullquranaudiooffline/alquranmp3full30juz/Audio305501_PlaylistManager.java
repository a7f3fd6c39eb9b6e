/*
 * Background service that loads, expands and saves the shared playlist, one request at a time on
 * the IntentService worker thread, chosen by the action of each start intent. The static
 * currentPlaylist is the hand-off point: LOAD and EXPAND replace it, while EXPAND and SAVE read
 * it. Each step records a PlaylistStatus both in the status field and in private
 * SharedPreferences, so other components can poll it through isLoading, isSaving and isExpanding.
 * Results go out as broadcasts. CANCEL is caught in onStartCommand on the main thread, so it can
 * interrupt work already running on the worker.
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

public class Audio305501_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by callers through the static accessors, so a later EXPAND or
	 * SAVE works on what an earlier LOAD or EXPAND left here.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change the state of
	 * the file or expander that the worker thread is using.
	 */
	private volatile Playlist.PlaylistFile	storage;
	private volatile Playlist.PlaylistExpander	expander;
	
	/**
	 * Set only by a CANCEL intent; the worker checks it after loading, and before and after
	 * expanding.
	 */
	private volatile boolean cancelRequested;
	/**
	 * In-memory copy of the last status written by saveStatus; broadcasts take their STATUS extra
	 * from it, and onDestroy reads it to leave a running save alone.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	
	
	static Playlist	getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is missing, stale, unreadable or cancelled. If open stops on
	 * cancel without throwing, the status stays LOADING, as set by the caller; on an error
	 * without throwing it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		Playlist	p = null;
		storage = new Playlist.PlaylistFile();
		
		if (storage != null)
			try {
				// The start time is taken before load, so the age is measured from when the
				// request began, not from after a slow read.
				final long	startTime = System.currentTimeMillis();
				
				storage.load(this, fileName);
				
				if ( ! storage.isCancelled() && ! storage.isFailed()) {
					// Example: with the default maxAge of one day (86,400,000 ms), a file changed
					// two hours earlier has an age of 7,200,000 and is read as FRESH. One changed
					// 25 hours earlier is STALE, and a timestamp in the future gives a negative
					// age, which is also STALE.
					final long	age = (startTime - storage.lastModified);

					// A non-positive maxAge accepts the stored playlist regardless of its age
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						p = storage.read(this);
						
						saveStatus(PlaylistStatus.FRESH);
					} else
						saveStatus(PlaylistStatus.STALE);
				} else if (storage.isFailed())
					saveStatus(PlaylistStatus.ERROR_LOADING);
			} catch (final FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, apart from other I/O failures.
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}

		return p;
	}
	
	static void		setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}
	
	private void	savePlaylist(final Playlist p, final String fileName) {
		// A null playlist or a missing name fails at once with ERROR_SAVING and an error
		// broadcast, without creating a writer.
		if (p == null || fileName == null || "".equals(fileName))
			saveStatus(PlaylistStatus.ERROR_SAVING);
		else {
			saveStatus(PlaylistStatus.SAVING);
			
			// storage now points at the writer, so a CANCEL that arrives during the save marks
			// this object and not the earlier loader.
			storage = new Playlist.PlaylistFile(p);
			if (storage == null)
				return;

			try {
				storage.save(this, fileName);
				
				saveStatus(PlaylistStatus.SAVED);

				final Intent	broadcastIntent = new Intent();
				
				broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305501.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", fileName);
				
				sendBroadcast(broadcastIntent);
				
				// Returning here skips the trailing error broadcast, which is therefore reached
				// only after ERROR_SAVING has been set.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
			
			saveStatus(PlaylistStatus.ERROR_SAVING);
		}
		
		broadcastError(fileName, null);
	}
	
	/**
	 * Writes with commit(), which is synchronous, so the new status is stored before the next step
	 * or broadcast. Callers must set the status before broadcastError, because that method reads
	 * this field.
	 */
	private void	saveStatus(final PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences	preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305501.PlaylistManager", MODE_PRIVATE);
		
		if (preferences != null) {
			final SharedPreferences.Editor	editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the ERROR broadcast with the current status name, and adds the file name and the
	 * playlist ID only when they are non-null.
	 */
	private void	broadcastError(final String fileName, final String playlistID) {
		final Intent	broadcastIntent = new Intent();
		
		broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305501.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null)
			broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", fileName);
		
		if (playlistID != null)
			broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		
		sendBroadcast(broadcastIntent);
	}
	
	static boolean	isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here, and isSaving below counts it as saving as well.
	 */
	static boolean	isLoading(final ContextWrapper context) {
		final PlaylistStatus	status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean	isSaving(final ContextWrapper context) {
		final PlaylistStatus	status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads, from any component, the same preferences file that saveStatus writes; with no STATUS
	 * key stored yet it returns UNKNOWN.
	 */
	private static PlaylistStatus	readStatus(final ContextWrapper context) {
		PlaylistStatus	status = PlaylistStatus.UNKNOWN;
		final SharedPreferences	preferences = context.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305501.PlaylistManager", MODE_PRIVATE);
		
		if (preferences != null && preferences.contains("STATUS")) 
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			
		return status;
	}
	
	
	public Audio305501_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio305501_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// On destroy, a pending or running load is marked cancelled, but a save in progress is
		// not.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isPending() || storage.isRunning()))
				storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

	
	@Override
	protected void	onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String	action = intent.getAction();
			
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305501.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is written before the file name is checked, so pollers see the request
				// even if it fails straight away.
				saveStatus(PlaylistStatus.LOADING);
				
				final String	fileName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
				// Without the MAX_AGE extra, a stored playlist counts as fresh for one day.
				final long		maxAge = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if (fileName != null && ! "".equals(fileName)) {
					final Playlist	p = loadPlaylist(fileName, maxAge);
					
					// The cancel checks come after loading, so a cancel during the load gives
					// CANCELLED_LOADING even if a playlist was read.
					if ( ! cancelRequested && (storage == null || ! storage.isCancelled()) && (expander == null || ! expander.isCancelled())) {
						if (p != null) {
							if (p != null) {
								final Intent	broadcastIntent = new Intent();
								
								broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305501.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast, so receivers that
								// call getCurrentPlaylist see the new playlist.
								currentPlaylist = p;
								broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", fileName);
								
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart by the
							// STATUS extra.
							final Intent	broadcastIntent = new Intent();
							
							broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", fileName);
							
							sendBroadcast(broadcastIntent);
						}
					} else {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					// A null or empty file name is reported as ERROR_LOADING without touching
					// storage.
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305501.PlaylistManager.action.EXPAND".equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);

				// Read once into a local, so the whole expansion works on one playlist even if
				// currentPlaylist changes meanwhile.
				final Playlist	current = currentPlaylist;
				
				if (current != null) {
					// The ID is taken before expanding, so error broadcasts can still name the
					// playlist.
					final String	playlistID = current.id;
					// Each of the four IDs is passed to getStringArray unchecked, so the intent
					// must name four string array resources; the default of 0 names none.
					final int		filesResourceID = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
					final int		titlesResourceID = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int		descriptionsResourceID = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int		trackTypesResourceID = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String	fileName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
					// A null or empty file name turns the save off.
					final boolean	savePlaylist = fileName != null && ! "".equals(fileName)
							&& intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					final Playlist	expanded;

					// A CANCEL that arrived before this point skips expansion entirely.
					if (cancelRequested) {
						expanded = null;
					} else if (current != null) {
						final Resources                 r = getResources();
						
						if (r != null) {
							expander = new Playlist.PlaylistExpander(current.id, current.baseUrl);
							
							if (expander != null) {
								final String[]          files = r.getStringArray(filesResourceID);
								final String[]          titles = r.getStringArray(titlesResourceID);
								final String[]          descriptions = r.getStringArray(descriptionsResourceID);
								final String[]          trackTypes = r.getStringArray(trackTypesResourceID);

								// These values are copied so that the expanded playlist keeps the
								// loaded one's title, description, folder and track type.
								expander.title = current.title;
								expander.description = current.description;
								expander.folder = current.folder;
								expander.trackType = current.trackType;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							} else
								expanded = null;
						} else
							expanded = null;
					} else
						expanded = null;
					
					// Cancellation wins over a result: an expansion cancelled midway reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (cancelRequested || (expander != null && expander.isCancelled())) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expanded != null) {
						saveStatus(PlaylistStatus.EXPANDED);
						
						if (expanded != null) {
							final Intent	broadcastIntent = new Intent();
							
							broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast
							// goes out.
							currentPlaylist = expanded;
							broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							
							sendBroadcast(broadcastIntent);
						}

						// The save runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (savePlaylist)
							savePlaylist(expanded, fileName);
					} else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// With no loaded playlist there is nothing to expand, so the error carries
					// neither a file name nor an ID.
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305501.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever currentPlaylist holds at this moment.
				saveStatus(PlaylistStatus.SAVING);
				
				final String	fileName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
								
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305501.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel requests are handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startID) {
		// Runs on the main thread for each start request before IntentService queues it, so CANCEL
		// takes effect while the worker is still busy with an earlier intent.
		if (intent != null) {
			final String	action = intent.getAction();
			
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305501.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				
				if (storage != null)
					storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				// stopSelf ends the service, and onDestroy then cancels again any storage or
				// expander still pending or running.
				stopSelf();
			}
		}
		
		// The CANCEL intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startID);
	}

}
