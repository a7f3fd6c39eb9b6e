/*
 * An IntentService that loads, expands and saves the playlist on its worker thread, picking the
 * job from the intent action (LOAD, EXPAND, SAVE, CANCEL). Results go out as broadcasts (loaded,
 * not loaded, expanded, saved, error) carrying filename, playlist id or status extras. The latest
 * playlist sits in a static field shared by callers and every service instance. Each status change
 * is written to the instance field and to private SharedPreferences, so the static isLoading,
 * isSaving and isExpanding checks work from other components. EXPAND and SAVE work on the playlist
 * a LOAD or setCurrentPlaylist left behind.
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

public class Audio305565_PlaylistManager extends IntentService {
	/**
	 * Set by a successful LOAD or EXPAND, and read by EXPAND and SAVE; it lives for the process,
	 * not for one service instance.
	 */
	private static Playlist currentPlaylist;

	public Audio305565_PlaylistManager() {
		super("Audio305565_PlaylistManager");
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
	 * expansion.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the status setStatus last committed, so it outlives the service; UNKNOWN means no
	 * status was ever stored. valueOf throws on a string that is not a constant name, but only
	 * setStatus writes this key, and it stores names.
	 */
	private static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305565.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Used for both loading and saving and replaced on each call, so CANCEL and onDestroy act on
	 * whichever file job ran last.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader in use while status is SAVING is left alone, so only a load is marked cancelled
		// when the service goes away.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305565.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
				// The default is one day. Zero or a negative value turns off the
				// staleness check.
				long maxAge = intent.getLongExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;

				// An empty filename keeps its "" extra in the error broadcast, while a null
				// filename is left out.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation beats any result, so a playlist read before CANCEL arrived is
					// dropped.
					if (cancelled || (loader != null && loader.isCancelled()) || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
                    else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                    else {
						// Broadcast successful load
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305565.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can fetch it through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
                    }
				}
			}
			else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305565.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist oldPlaylist = currentPlaylist;

				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// Captured now because the error broadcasts below need an id even when the new
					// playlist is null.
					String id = oldPlaylist.id;
					Playlist newPlaylist = null;
					boolean saveAfterExpanding = false;
					// All four IDs must name string-array resources; a missing extra gives 0,
					// which getStringArray rejects with Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");

					// Check if we were also told to save the expanded playlist to the given filename
					if (filename != null && !"".equals(filename)
							&& intent.getBooleanExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpanding = true;
					}

					// Stays true for the rest of this instance's life once CANCEL arrives, so
					// later EXPAND intents on it also end here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist == null) {

					}
					else {
						Resources resources = getResources();

						if (resources != null) {
							// The new playlist keeps the old id, base URL and display fields; only
							// the track lists come from the resources.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.baseUrl);

							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.title = oldPlaylist.title;
								expander.description = oldPlaylist.description;
								expander.folder = oldPlaylist.folder;
								expander.trackType = oldPlaylist.trackType;

								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);

						// Broadcast successful expansion
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Swapped in before the broadcast, as for LOAD.
							currentPlaylist = newPlaylist;
							broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(broadcast);
						}

						// Runs after the expanded broadcast; savePlaylist overwrites EXPANDED with
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
				}
			}
			else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305565.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever getCurrentPlaylist holds; a null playlist or filename ends as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305565.PlaylistManager.action.CANCEL".equals(action)) {

			}
		}
	}

	/**
	 * Returns the playlist only when it was loaded and is fresh; otherwise it returns null with
	 * the reason in status. For example, with maxAge of one day (86,400,000 ms), a file modified
	 * two days before the call has age 172,800,000 and is STALE without being read. A modification
	 * time after the call gives a negative age and is STALE as well, and a maxAge of 0 always
	 * reads.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();

		if (loader != null) {
			try {
				// Taken before load, so the age is measured from the start of the call.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// A loader cancelled during load sets no status here; the caller's cancel check
				// reports it.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.lastModified;

					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.isFailed()) {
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

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// Kept in the loader field so CANCEL in onStartCommand can mark the save as well.
			loader = new Playlist.PlaylistFile(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305565.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit is synchronous, so the preferences already hold the new status before any broadcast
	 * that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305565.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the flags reach a job already
		// running in onHandleIntent, which would otherwise finish before the cancel got its turn.
		if (intent != null && "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305565.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The STATUS extra is the instance's current status; filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305565.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			broadcast.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(broadcast);
	}
}
