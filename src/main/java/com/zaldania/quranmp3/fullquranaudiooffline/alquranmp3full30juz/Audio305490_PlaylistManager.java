/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that other code reads through
 * getCurrentPlaylist. Every step records its PlaylistStatus both in a field and in private
 * SharedPreferences under "STATUS", so the static isLoading, isExpanding and isSaving helpers can
 * check progress from any ContextWrapper. Each outcome is announced by a default-category
 * broadcast: loaded, not loaded, expanded, saved, or error, which carries the status name plus a
 * filename or playlist id when known. EXPAND and SAVE work on whatever currentPlaylist holds, so a
 * successful LOAD or a setCurrentPlaylist call must come first. CANCEL is caught in
 * onStartCommand, which sets a volatile flag and cancels the active loader or expander; the worker
 * checks these after its step.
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

public class Audio305490_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance and outlives a destroyed service while the process
	 * lives; it is replaced only after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist		currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read by the worker; nothing shown ever
	 * resets it, so later LOAD or EXPAND intents handled by the same instance also report
	 * cancelled.
	 */
	private		   volatile boolean									cancelled;
	private		   volatile Playlist.PlaylistExpander				playlistExpander;
	private 	   volatile Playlist.PlaylistFile					playlistLoader;
	/**
	 * Mirrors the last value setStatus wrote to preferences; broadcasts read this field rather
	 * than the stored copy.
	 */
	private 	   volatile PlaylistStatus							status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns null until a load or expand has succeeded or setCurrentPlaylist has been called.
	 */
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * cancelled or failed; the status set here says which, except when cancelled, where the
	 * caller's status stays. A maxAge of zero or less skips the age check. Example: with maxAge
	 * 86,400,000 a file 25 hours old is STALE.
	 */
	private Playlist loadPlaylist (String filename, long maxAge) {
		Playlist playlist = null;
		// Replaced on every call, so onDestroy and CANCEL act on the loader of the current
		// request.
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the file's age is measured from when this load began.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// a file older than maxAge, or dated in the future, counts as stale
					long age = currentTime - playlistLoader.lastModified;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a fresh PlaylistFile; on success the status becomes SAVED and
	 * PLAYLIST_SAVED is broadcast with the filename, while a null playlist, an empty name or an
	 * IOException gives ERROR_SAVING and an error broadcast. It is called by SAVE with
	 * currentPlaylist and by EXPAND when saving after expanding was asked for.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		Intent intent;
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING must be set before the save starts, because onDestroy leaves the loader
			// running only while the status is SAVING.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					intent = new Intent();
					intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".Audio305490.PlaylistManager.broadcast" + ".PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field first and then the preferences; commit() writes synchronously, so once it
	 * returns, readStatus in another component sees the new value.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".Audio305490.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Puts this.status into the intent, so callers set the status before calling; each caller here
	 * does.
	 */
	private void broadcastError (String filename, String playlistId) {
		Intent intent;
		intent = new Intent();
		intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".Audio305490.PlaylistManager.broadcast" + ".ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	public Audio305490_PlaylistManager () {
		super("Audio305490_PlaylistManager");
	}

	static boolean isExpanding (ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving, since an expand may end in a save.
	 */
	static boolean isSaving (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet. Stored values are enum names written by
	 * setStatus, so renaming a PlaylistStatus constant would make an old stored name fail in
	 * valueOf.
	 */
	private static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".Audio305490.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
    public void onCreate() {
        super.onCreate();
    }

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the file write can finish; the expander is
		// cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			   playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
		    playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		String filename;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		boolean saveAfterExpand;
		Playlist playlist;
		Resources resources;
		if (intent != null) {
			String action = intent.getAction();
			if (("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".Audio305490.PlaylistManager.action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				playlist = null;
				filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".PlaylistManager.extra.FILENAME");
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; an explicit 0 turns
				// the age check off.
				long maxAge = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading returns and wins over any result, so
					// the loaded playlist is dropped and currentPlaylist keeps its old value.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".Audio305490.PlaylistManager.broadcast" + ".PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast so receivers calling
								// getCurrentPlaylist get the new playlist; a failed load keeps the
								// previous one.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".Audio305490.PlaylistManager.broadcast" + ".PLAYLIST_NOT_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Carries the status loadPlaylist left, such as STALE, NOT_FOUND
								// or ERROR_LOADING.
								broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".PlaylistManager.extra.STATUS", status.name());
								broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".Audio305490.PlaylistManager.action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = null;
				resources = null;
				// Works on a snapshot of the current playlist; the expander copies its id, base
				// URL, title, description, folder and track type, then adds the entries from the
				// four string-array resources.
				Playlist unexpandedPlaylist = currentPlaylist;
				String unexpandedPlaylistId = null;
				if (unexpandedPlaylist != null) 
				{
					unexpandedPlaylistId = unexpandedPlaylist.id;
					// All four resource ids must name string arrays of the same resources; the 0
					// defaults are not checked here.
					filesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".PlaylistManager.extra.FILENAME");
					saveAfterExpand = false;
					// A null or empty filename turns the save off.
					if (filename != null && !"".equals(filename)) {
						saveAfterExpand = intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// Checked before any resources are read, and returns at once without touching
					// currentPlaylist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
						return;
					}
					else if (unexpandedPlaylist != null) {
						resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.baseUrl);
							if (playlistExpander != null) {
								String[] filesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								playlistExpander.title = unexpandedPlaylist.title;
								playlistExpander.description = unexpandedPlaylist.description;
								playlistExpander.folder = unexpandedPlaylist.folder;
								playlistExpander.trackType = unexpandedPlaylist.trackType;
								// Arrays are passed in the order files, titles, descriptions,
								// track types, and build() produces a new playlist rather than
								// changing the snapshot.
								playlist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// A cancelled expander wins even when build() returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
					   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					   broadcastError(null, unexpandedPlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".Audio305490.PlaylistManager.broadcast" + ".PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers see the expanded
							// playlist when they read it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the stored status then
						// moves on to SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				}
				else {
					// There was no current playlist to expand, so the error names neither a file
					// nor a playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".Audio305490.PlaylistManager.action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".PlaylistManager.extra.FILENAME");
				// Saves whatever the last load or expand produced; with no current playlist the
				// result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".Audio305490.PlaylistManager.action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz" + ".Audio305490.PlaylistManager.action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still running or pending, unless a save is in progress.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
