/*
 * Runs playlist work on an IntentService worker thread, one intent at a time, and reports each
 * outcome as a broadcast. LOAD reads a playlist file and rejects it if it is too old. EXPAND
 * rebuilds the current playlist from four string-array resources and can then save it. SAVE writes
 * the current playlist to a file. The current playlist is kept in a static field that other
 * classes share through the static accessors, so EXPAND and SAVE work only after a LOAD or a
 * setCurrentPlaylist. Every step writes its status to a private SharedPreferences file, which lets
 * the static isLoading, isSaving and isExpanding checks read it from any context.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio305661_PlaylistManager extends IntentService {

	/**
	 * Static, so every instance and every caller of the accessors sees the same playlist; it is
	 * replaced only after a successful LOAD or EXPAND, so a failure keeps the previous one.
	 */
	private static Playlist currentPlaylist;

    /**
     * The loader or saver and the expander now at work on the worker thread; onStartCommand and
     * onDestroy run on the main thread and reach them here to cancel them, hence volatile.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set by a CANCEL intent in onStartCommand and read by onHandleIntent after a load and before
     * an expand.
     */
    private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status; setStatus also persists it, and broadcastError and
	 * PLAYLIST_NOT_LOADED send its name as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String STORED_STATUS = "STATUS";


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}


    public Audio305661_PlaylistManager() {
        super("Audio305661_PlaylistManager");
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. On a
     * cancelled open no status is written, so the caller's LOADING remains; a failed open sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long playlistMaxAge) {
        Playlist result = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the load, so the age is measured from when loading
                // started.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    if (playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // Example with the default one-day limit of 86,400,000 ms: a file modified 25
                // hours earlier is 90,000,000 ms old and is STALE. A modification time in the
                // future gives a negative age and is also STALE. A limit of 0 or less turns the
                // check off, so any file is read.
                long playlistAge = now - playlistFile.lastModified;
                if (playlistMaxAge > 0
                        && (playlistAge < 0 || playlistAge > playlistMaxAge)) {
                    // Playlist file is too old
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The contents are read only once the file has passed the age check; a STALE
                    // file returns null without being read.
                    result = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
        // ERROR broadcast that carries whatever filename was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

		// SAVING is set before writing; onDestroy reads it and then leaves the running
		// playlistFile alone, so a save is not cut short.
		setStatus(PlaylistStatus.SAVING);

        // This replaces any loader in playlistFile, so a later cancel or onDestroy acts on this
        // saver.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastNotification = new Intent();
            broadcastNotification
                    .setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305661.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastNotification
                    .addCategory(Intent.CATEGORY_DEFAULT);
            broadcastNotification
                    .putExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                            filename);
            // Success sends PLAYLIST_SAVED with the filename; the return skips the error tail
            // below.
            sendBroadcast(broadcastNotification);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

		// Reached only when save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Stores the enum name under STATUS with a synchronous commit, so a readStoredStatus that
     * follows sees the new value; the name form is what readStoredStatus turns back with valueOf.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences prefs = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305661.PlaylistManager",
    			MODE_PRIVATE);
    	if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(STORED_STATUS, newStatus.name());
        		editor.commit();
        	}
    	}
    }

    /**
     * The STATUS extra is the current status field, so callers set the status before calling; the
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcastNotification = new Intent();
    	broadcastNotification.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305661.PlaylistManager.broadcast.ERROR");
    	broadcastNotification.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastNotification.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	broadcastNotification.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	broadcastNotification.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastNotification);
    }


	static boolean isExpanding(ContextWrapper c) {
		return (readStoredStatus(c) == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while EXPANDING as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = readStoredStatus(c);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while EXPANDING as well as SAVING.
	 */
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = readStoredStatus(c);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the same preferences file that setStatus writes and returns UNKNOWN when no status has
	 * been stored yet; valueOf throws IllegalArgumentException for a stored name that is not a
	 * PlaylistStatus constant.
	 */
	private static PlaylistStatus readStoredStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305661.PlaylistManager",
    			MODE_PRIVATE);
    	if (prefs != null && prefs.contains(STORED_STATUS)) {
    		String status = prefs.getString(STORED_STATUS,
                    PlaylistStatus.UNKNOWN.name());
    		result = PlaylistStatus.valueOf(status);
    	}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A loader that is pending or running is marked CANCELLED unless a save is under way; the
	 * expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
        // Note that we allow the save task to complete
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305661.PlaylistManager.action.LOAD"
					.equals(action)) {
				// LOADING is stored before the extras are read, so isLoading reports true even
				// when the filename turns out to be missing.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
				// The default limit is 24*3600*1000 = 86,400,000 ms, one day.
				long playlistMaxAge = intent
						.getLongExtra(
								"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
								24*3600*1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, playlistMaxAge);
					// A cancel flag on the service, the loader or the expander overrides the
					// result: a playlist that was read is dropped and CANCELLED_LOADING is
					// broadcast as ERROR.
					if (cancelled
							|| (playlistFile != null && playlistFile
									.isCancelled())
	                        || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
	                    if (playlist != null) {
	                        // Broadcast notification
	                        Intent broadcastNotification = new Intent();
	                        broadcastNotification
	                                .setAction(
	                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305661.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                        broadcastNotification.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The shared playlist is replaced before PLAYLIST_LOADED goes out, so
	                        // receivers can fetch it with getCurrentPlaylist.
	                        currentPlaylist = playlist;
	                        broadcastNotification
	                                .putExtra(
	                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
	                                        filename);
	                        sendBroadcast(broadcastNotification);
	                    }
	                } else {
						// The status sent here is what loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcastNotification = new Intent();
						broadcastNotification
								.setAction(
										"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastNotification
								.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastNotification.putExtra(
								"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS",
								status.name());
						broadcastNotification
								.putExtra(
										"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
										filename);
						sendBroadcast(broadcastNotification);
					}
				} else {
					// A null or empty filename skips loading and reports ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305661.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field; the static field itself is only replaced
				// once expansion succeeds.
				Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId= null;
				if (currentPlaylist != null) {
					// The id is kept apart so that every error broadcast below names the playlist;
					// it stays null when there is no current playlist.
					playlistId = currentPlaylist.id;
					// All four ids should name string-array resources; the default 0 is not a
					// resource id, and getStringArray throws Resources.NotFoundException for an id
					// that does not exist.
					int resIdFiles = intent.getIntExtra(
							"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
							0);
					int resIdTitles = intent.getIntExtra(
							"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int resIdDescriptions = intent
							.getIntExtra(
									"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int resIdTrackTypes = intent
							.getIntExtra(
									"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String filename = intent
							.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// A null or empty filename leaves save off.
					if (filename != null && !"".equals(filename)) {
						save = intent
								.getBooleanExtra(
										"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}
					Playlist playlist = null;
					// A cancel that arrived before this intent ran stops the expansion before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
                            // The expander starts from the current playlist's id and baseUrl and
                            // copies its trackType, title, description and folder; the four arrays
                            // become the expanded tracks.
                            playlistBuilder = new Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.baseUrl);
                            if (playlistBuilder != null) {
								String files[] = r
										.getStringArray(resIdFiles);
								String titles[] = r
										.getStringArray(resIdTitles);
                                String descriptions[] = r
										.getStringArray(resIdDescriptions);
                                String trackTypes[] = r
										.getStringArray(resIdTrackTypes);
                            	playlistBuilder.trackType = currentPlaylist.trackType;
                            	playlistBuilder.title = currentPlaylist.title;
                            	playlistBuilder.description = currentPlaylist.description;
                            	playlistBuilder.folder = currentPlaylist.folder;
								playlist = playlistBuilder
										.expand(files, titles,
                                                descriptions, trackTypes)
										.build();
							}
						}
					}
					// Cancellation of the expander takes precedence over a playlist it may already
					// have built.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // Broadcast notification
                            Intent broadcastNotification = new Intent();
                            broadcastNotification
                                    .setAction(
                                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastNotification
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the shared one, and its id goes out
                            // with PLAYLIST_EXPANDED.
                            Audio305661_PlaylistManager.currentPlaylist = playlist;
                            broadcastNotification
                                    .putExtra(
                                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID",
                                            playlist.id);
                            sendBroadcast(broadcastNotification);
						}
						// The save runs after the broadcast, and savePlaylist then stores SAVING
						// followed by SAVED or ERROR_SAVING, so with saving on the last stored
						// status is the save's and not EXPANDED.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a current playlist there is nothing to expand, and playlistId is
					// null in this broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305661.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves the shared playlist; a missing playlist or filename ends in ERROR_SAVING
				// inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
                        getCurrentPlaylist(),
						intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME"));
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305661.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305661.PlaylistManager.action.CANCEL"
					.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
