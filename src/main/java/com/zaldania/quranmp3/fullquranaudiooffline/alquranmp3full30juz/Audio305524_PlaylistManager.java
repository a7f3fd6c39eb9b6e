package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service for loading and expanding playlists. To use, request the
 * playlist by firing an Intent specifying the filename and setting the action
 * to {@link Audio305524_PlaylistManager#ACTION_LOAD}:
 * <code>Intent i = new Intent(this, Audio305524_PlaylistManager.class);
 * i.setAction(Audio305524_PlaylistManager.ACTION_LOAD);
 * i.putExtra(Audio305524_PlaylistManager.EXTRA_FILENAME, filename);
 * startService(i);</code>
 * 
 * Listen for the result, which will be a broadcast of action
 * <code>BROADCAST_PLAYLIST_LOADED</code> or
 * <code>BROADCAST_PLAYLIST_NOT_LOADED</code>.
 * 
 * Similarly, you can expand a playlist by firing an Intent with the action
 * {@link Audio305524_PlaylistManager#ACTION_EXPAND}. Listen for the result, which
 * will be a broadcast of action
 * <code>BROADCAST_PLAYLIST_EXPANDED</code>. You must provide resource IDs for
 * static playlist metadata.  Called with this Intent, the manager expands the most
 * recently loaded playlist. Set <code>EXTRA_SAVE_AFTER_EXPANDING</code> to true and
 * provide <code>EXTRA_FILENAME</code> to overwrite the old cache file with the
 * expanded playlist.
 * 
 */
public class Audio305524_PlaylistManager extends IntentService
{
	public final static String PACKAGE_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305524";
	// Local action to load a playlist from a cache file:
	public final static String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
	// Local action to expand a bare-bones playlist loaded per the above:
	public final static String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
	// Local action to save a playlist to a cache file after loading and expanding:
	public final static String ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
	/**
	 * Cancel is handled in onStartCommand on the main thread, so it reaches a task that is already
	 * running. If it went through the worker queue, it would only run after that task finished.
	 */
	public final static String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
	// Filename of cache file to load or save:
	public final static String EXTRA_FILENAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	// Maximum age of a playlist in milliseconds; older ones are treated as stale:
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Resource IDs for playlist info necessary for expanding:
	public final static String EXTRA_FILES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Save the playlist to a file after expanding?
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Status name sent with failure broadcasts:
	public final static String EXTRA_STATUS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";
	// ID of the playlist concerned by an expansion broadcast:
	public final static String EXTRA_PLAYLIST_ID = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.PLAYLIST_ID";
	// Send this broadcast on successful loading:
	public final static String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	// Send this broadcast on successful expanding:
	public final static String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// Send this broadcast on unsuccessful loading:
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// Send this broadcast for other errors, including saving and (possibly) cancellation:
	public final static String BROADCAST_ERROR = PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";
	// Send this broadcast on successful saving to a cache file:
	public final static String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Keep track of progress:
	public final static String SHARED_PREF_NAME = PACKAGE_NAME + ".PlaylistManager";
	/**
	 * The stored value is the enum constant's name. readStatus converts it back with valueOf,
	 * which throws IllegalArgumentException if the stored name is no longer a constant.
	 */
	public final static String PREF_STATUS = "STATUS";
	// Keep track of the most recently loaded playlist in case it needs to be expanded:
	private static Playlist currentPlaylist;
	
	// Allow cancellation of the IntentService:
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * This is set on the main thread in onStartCommand and read on the worker thread. It is only
	 * ever set to true here, never reset.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError copies this field into EXTRA_STATUS, so setStatus must run before each
	 * broadcastError call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	/**
	 * IntentService needs a public no-argument constructor, and the name passed up is used for its
	 * worker thread.
	 */
	public Audio305524_PlaylistManager() {
		super(Audio305524_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Get the most recently loaded playlist.
	 * @return Most recently loaded playlist, null if none.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is missing, stale, failed, cancelled or unreadable. Only the
	 * missing, stale, failed and unreadable cases set a status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the load itself doesn't count toward the
				// playlist's age.
				long now = System.currentTimeMillis();						
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// Check the age of the playlist against the maximum age:
					long difference = now - playlistFile.lastModified;
					// A maxAge of 0 or less turns the age check off. A negative difference, where
					// the timestamp is later than now, counts as stale. Example: maxAge 86400000
					// with a file written 25 hours ago gives 90000000 > 86400000, so STALE.
					if (maxAgeMillisec <= 0 || ((difference >= 0) && (difference <= maxAgeMillisec))) {
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (playlistFile.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING plus
	 * BROADCAST_ERROR. Only a successful save returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null)
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast playlist saved:
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The status is persisted so the static isLoading, isExpanding and isSaving checks can read it
	 * from another context. commit() blocks, which is acceptable only because this runs on the
	 * worker thread. A value written before the process dies stays stored, for example LOADING.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, newStatus.name());
				edit.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio305524_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, and as saving in isSaving, because an expansion may save
	 * its result.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return (stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return (stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains(PREF_STATUS)) {
			stat = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return stat;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// If we get destroyed while actually doing something, cancel it (unless saving):
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		// Be especially sure to cancel any active expansions:
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Worked value: 1000*60*60*24 = 86400000 ms, which fits in an int before being
				// widened to long.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);	// One day default
	
				if (filename != null && !"".equals(filename)) {				
					Playlist playlist = loadPlaylist(filename, maxAge);

					// A cancelled load also returns null, so cancellation has to be checked before
					// the null case. Otherwise it would be reported as NOT_LOADED.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) { 
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Broadcast failure:
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					} else {
						// Broadcast playlist loaded:
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load. After a failure,
							// the previous playlist stays available for ACTION_EXPAND.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static is copied to a local so a concurrent setCurrentPlaylist can't swap
				// the playlist partway through an expansion.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					
					// Missing IDs default to 0. getStringArray(0) throws
					// Resources.NotFoundException, which is not caught here.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename turns the save off.
					final boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					Playlist playlist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
		  				final Resources resources = getResources();
		  				if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.title = playlistToExpand.title;
								playlistExpander.folder = playlistToExpand.folder;
								playlistExpander.trackType = playlistToExpand.trackType;
								
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
		  				}
					}
					
					// A cancelled expansion is checked before the result so it is never reported
					// as EXPANDED.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancellation was already broadcast above
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
	
						// Broadcast playlist expanded:
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before sendBroadcast, so receivers
							// calling getCurrentPlaylist get the expanded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// before PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {  // No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded, currentPlaylist is null and this ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
		
		return;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				// Setting both the flag and the worker objects stops a running load or expansion,
				// and also lets code checking the flag skip later work.
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// Every intent is still passed on, cancel included. The cancel intent is queued and then
		// ignored by onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
