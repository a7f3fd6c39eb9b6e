/*
 * Shows a fixed set of audio tracks in a list and controls their playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-track download state. On creation the
 * playlist is either built at once from resource arrays or requested from
 * Audio305485_PlaylistManager. That manager's broadcasts, handled by PlaylistManagerReceiver,
 * later swap in the loaded or expanded list and sync it with the service. Playback commands go to
 * the service as started intents, and its broadcasts drive the title, seek bar, play/pause buttons
 * and a blinking time while paused. onStart binds both services and registers the receivers, and
 * onStop undoes all of it, so live updates only arrive between those two calls.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and the adapter's callback for
 * row clicks and row context menus, so onItemClick and onCreateTrackContextMenu are called by
 * PlaylistAdapter with a row index.
 */
public class Audio305485 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.OnTrackContextMenuListener
{
	private static boolean firstRun = true;
	/**
	 * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
	 * can be reached under the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	/**
	 * -1 marks the colour as not yet resolved; onCreate fills it in from ColorResolver only while
	 * it still holds -1.
	 */
	int themeColor = -1;
	/**
	 * Only set by onToolbarSwatchReady, and only for a non-white swatch, where it also paints the
	 * controls bar.
	 */
	private int toolbarColor;
	
	/**
	 * Codes 1 to 3 pick the sound type in both requestStoragePermission and
	 * onRequestPermissionsResult, and they are also passed to the system as the runtime-permission
	 * request code.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * Identifies the return from the system write-settings screen in onActivityResult; it must
	 * differ from the three storage codes above.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50; 

	/**
	 * Remembers which sound action and which track are waiting while a permission dialog or the
	 * settings screen is open. -1 means nothing is pending, and every refusal, cancel or completed
	 * result resets both fields to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Overwritten in onStart from the podcast play-mode preference.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog work with.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Last text given to setTrackTitle. It is saved with the instance state and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	
	/**
	 * Reused by showToast, which sets new text on this single Toast instead of making a new one
	 * for each message.
	 */
	private Toast toast = null;

	/**
	 * Start values until applyThemeColors derives the real accent and icon colours from the
	 * toolbar.
	 */
	private int accentColor = 0xdfffffff;
	private int iconColor = 0xdfffffff;
	
	private AudioService audioService;
	private AudioCacheService cacheService;
	
	/**
	 * Set only once the connection callback runs, whereas bindingRequested is set as soon as
	 * bindService is called. onStop checks both flags so a bind still in flight is also undone,
	 * and onStart checks both so it never binds twice.
	 */
	private boolean serviceConnected = false;
	private boolean cacheServiceBound;
	private boolean bindingRequested = false;
	
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True only for a fresh creation with no saved state. It asks for the first track to auto-play
     * once a playlist and the service are both present, whichever path sees them first, and it is
     * cleared after that decision.
     */
    private boolean initialPlayPending;
    /**
     * Raised when the activity is retained across a configuration change and lowered again in
     * onPause.
     */
    private boolean retaining;
    
    private CacheLoader cacheLoader;
	private Audio305485.CacheUpdateTask cacheUpdateTask;
	
	/**
	 * The list the screen shows. After onServiceConnected or syncServicePlaylist it can be the
	 * very object the service plays, so index changes made by either side are visible to both.
	 */
	private Playlist currentPlaylist;
	
	/**
	 * Null until the options menu exists or when the menu has no refresh item.
	 * startRefreshAnimation then records the request in startProgressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * playlistExpandable says the list comes through the playlist manager; needRefreshAction keeps
	 * the refresh item in the menu; startProgressWhenReady defers the spinner until the menu is
	 * built. All three survive recreation through the saved state.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	
	private SeekBar seekBar;
	
	private TextView currentTimeView;
	private TextView totalTimeView;
    private TextView trackTitleView;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
	
	/**
	 * Switches for the context-menu and toolbar entries. All are on here, and the handlers check
	 * them again before acting.
	 */
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareContextItem = true;
	private boolean showShareOption = true;
	
	/**
	 * The visibility the next blink tick will apply to the current-time view.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Created during construction on the main thread, so posted work runs on the UI thread;
	 * track-info callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Display rotation recorded at creation.
	 */
	private int lastRotation = -1;
	
    /**
     * The views and texts behind the track-info dialog. They are saved with the instance state so
     * an open dialog comes back with the same content and scroll offset after rotation.
     */
    View trackInfoView;
    int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * The track whose info is being fetched while the progress dialog is up. A restored value
	 * makes onPrepareDialog start the fetch again.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata lookup returned nothing. A second request for the
	 * same URI shows empty info at once instead of fetching again. It is volatile so a write from
	 * another thread is seen here.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Binding to AudioService runs through here; onStart and playTrackAt both bind with it.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service object, so calls can go straight to
			// the service instead of through intents.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceConnected = true;
			
			// The seek bar is disabled until a service exists, so it is set up again now.
			setupSeekBar();
			
			// A service that is already paused gets the blinking clock at once instead of waiting
			// for the next state broadcast.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			
			// Make sure the current playlist we have and the current playlist
			// being used by the AudioService are the same.
			if (currentPlaylist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				// An empty service takes this screen's list without auto-play, so a later play
				// command finds the right tracks.
				if (playlist == null || playlist.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (currentPlaylist.isSameAs(playlist)) {
					currentPlaylist = playlist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					
					PlaylistAdapter adapter = 
					(PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
				
				// A fresh launch that got here before the service was bound starts the first track
				// now. refreshPlaylistView only does this when the service is already available.
				// As in refreshPlaylistView, a service playing or paused on this same playlist is left alone.
				if (initialPlayPending) {
					// Example: a stopped service, or one holding a different list, starts track 0
					// here; a service playing or paused on this list is left alone.
					if (audioService.isStopped() || !currentPlaylist.isSameAs(audioService.getPlaylist())) {
						playTrackAt(0);
					}
					initialPlayPending = false;
				}
			}

			// The icons follow the stored modes, not the service's copies.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceConnected = false;
		}
	};

	/**
	 * Binding to AudioCacheService runs through here; onStart records the return of bindService in
	 * cacheServiceBound before this callback arrives.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			
			// Points the cache service at this screen's own cache file, so the lookups that follow
			// refer to this playlist's downloads.
			cacheService.switchCache("Audio305485_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheService = null;
			// The loader depends on the service, so it is dropped together with it.
			cacheLoader = null;
		}
	};

	// Makes the current time blink while playback is paused.
	private BlinkTimer blinkTimer =
	new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the view. Starting from blinkVisible false, the first tick hides the
			// time and the second shows it again, until the timer is stopped and a state handler
			// forces it visible.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Runs once a second only while the service reports playing; it does not repost itself
     * otherwise, so a pause or stop ends the loop until setupSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
    	@Override
    	public final void run() {
    		if (audioService == null) return;
    		
    		if (seekBar != null) {
    			int pos = audioService.getPosition();
    			// -1 means the service has no position, so the text falls back to 0:00.
    			if (pos != -1) {
    				seekBar.setProgress(pos);
    				
    				String current = TimeFormatter.format(pos);
    				setCurrentTime(current);
    			}
    			else {
    				seekBar.setProgress(pos);
        			setCurrentTime("0:00");
    			}
    			
    			if (audioService.isPlaying()) {
    				seekBar.postDelayed(progressUpdater, 1000);
    			}
    		}
    	}
    };

	/**
	 * Reconciles the cache service's per-track records with the files on disk and with what the
	 * service is playing, off the main thread. It returns whether any record changed so the list
	 * is only redrawn when needed.
	 */
	final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
		Audio305485 activity;
		
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			
			if (currentPlaylist != null && cacheService != null) {
				// Both settings are read once per run, so a change made mid-run applies from the
				// next run.
				boolean keepDownloads = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				
				if (audioService != null) {
					boolean isPlayingList = 
					currentPlaylist.isSameAs(audioService.getPlaylist());
					
					// When another list is playing, nowPlaying is an empty item. The branches
					// below that set a playing or paused state also require isPlayingList, so no
					// row of this list gets one then.
					AudioItem nowPlaying = isPlayingList
					? audioService.getCurrentItem()
					: AudioItem.empty();
					
					int count = currentPlaylist.size();
					// The cancel check on each step lets onStop end a long scan early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) continue;
						
						String fileName = item.uri;
						boolean isNowPlayingTrack = item.isSameAs(nowPlaying);

						if (cacheService.containsItem(fileName)) {
							CacheItem cacheItem = cacheService.getCacheItem(fileName);
							// A record marked complete is reset to incomplete when caching is off
							// or its file is gone. Example: with keepDownloads false, hasFile is
							// false, so every complete record is reset.
							if (cacheItem.complete) {
								boolean hasFile = keepDownloads && 
								fileExistsInCache(fileName);
								
								if (!hasFile) {
									cacheService.setItemComplete(fileName, false);
									changed = true;
								}
							}
							
							CacheItem.CacheState cacheState = cacheItem.state;
							// With auto-download on, queued tracks start downloading unless they
							// are not cacheable or are live streams.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable()) {
									if (!item.type.isLiveStream()) {
										cacheService.downloadItem(item.uri, false, false);
									}
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING ||
							cacheState == CacheItem.CacheState.STREAMING) &&
							(!isPlayingList || !isNowPlayingTrack)) {
								cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						
						// The current track's record follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused; a stopped service leaves the record
						// as it is.
						if (isPlayingList && isNowPlayingTrack) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									cacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (audioService.isPaused()) {
								cacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) continue;
						
						String fileName = item.uri;
						if (cacheService.containsItem(fileName)) {
							CacheItem cacheItem = cacheService.getCacheItem(fileName);
							if (cacheItem.complete) {
								boolean hasFile = keepDownloads && 
								fileExistsInCache(fileName);
								
								if (!hasFile) {
									cacheService.setItemComplete(fileName, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			
			// Boxed because AsyncTask returns an object.
			return new Boolean(changed);
		}
		
		@Override
		protected final void onPostExecute(Boolean changed) {
			// A cancelled run does no UI work, since onStop cancels the task as the screen goes
			// away.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled() { }
	}

	/**
	 * Moves the list's current index first, then resolves the track through the adapter. Without a
	 * track at that row, or without a service, it returns, leaving the index moved but sending
	 * nothing.
	 */
	private void playTrackAt(int position) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(position) : null;
		if (track == null) return;
		
		if (audioService != null) {
			// The service gets this list and plays the index carried in the TRACK_INDEX extra, not
			// its own start index.
			audioService.setPlaylist(currentPlaylist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
		}
		else return;
		
		Intent intent = new Intent(
		audioService.getPlayAction(),
		null,
		Audio305485.this,
		audioService.getClass());
		
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", position);
		startService(intent);
		
		// Cleared so the next setupSeekBar re-reads the now-playing text from the service, because
		// it only sets the title while this view is null.
		trackTitleView = null;
		
		// Reached with a service reference but no live connection; the play intent doubles as the
		// bind intent.
		if (!serviceConnected) {
			bindingRequested = true;
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			setupSeekBar();
		}
	}

	/**
	 * The view is found lazily and cached, because onStop nulls some view fields and the controls
	 * come from a stub.
	 */
	private void setCurrentTime(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(
				R.id.time_current
			);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}
	
	private void setTotalTime(String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(
					R.id.time_total
			);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	private void setTrackTitle(String title) {
		// Recorded even when the view is missing, so the text still goes into saved state and the
		// stop handling can compare against it.
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(
				R.id.track_title
			);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels; any other value throws, and the
	 * callers here pass only those three.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		
		throw new IllegalArgumentException("Invalid type: " + soundType);
	}
	
	/**
	 * True only when the cache service is bound, the path is non-empty and a file exists where the
	 * service maps that path.
	 */
	private boolean fileExistsInCache(String path) {
		return cacheService != null && path != null && path.length() > 0
		&& new File(cacheService.getFilePath(path)).exists();
	}
	
	/**
	 * Registers a new playlist shell with this screen's id, modes and owner as the manager's
	 * current list, then asks the manager service to fill it from the track resource arrays and
	 * save it as JSON. The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void startPlaylistExpansion() {
		Intent intent = new Intent(
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305485.PlaylistManager.action.EXPAND",
		null,
		getApplicationContext(),
		Audio305485_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander =
		new Playlist.PlaylistExpander(this);
		
		expander.playlistId =
		"Audio305485/playlist_788346_504518_305485";
		
		expander.source =
		Playlist.PlaylistSource.AUTOMATIC;
	
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		
		Audio305485_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra(
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
		R.array.Audio305485_track_files);
		
		intent.putExtra(
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
		R.array.Audio305485_track_titles);
		
		intent.putExtra(
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		R.array.Audio305485_track_descriptions);
		
		intent.putExtra(
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		R.array.Audio305485_track_types);
		
		intent.putExtra(
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
		"Audio305485_playlist.json");
		
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise only repoints it, so the row layout and the
	 * callbacks are wired once.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(
								this,
								this,
								this,
								currentPlaylist,
								R.layout.audio_list_row_audio305485));
			}
			else {
				PlaylistAdapter adapter = 
				(PlaylistAdapter)recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.setPlaylist(currentPlaylist);
				}
			}
		
			// Restores the row that saveScrollPosition stored under "listIndex", or row 0 when
			// nothing was saved.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
    				layoutManager.scrollToPosition(listIndex);
				}
			}

			// Example: a stopped service starts track 0, and so does one paused on another list; a
			// service that is playing, or paused on this list, is left alone.
			if (initialPlayPending && currentPlaylist != null && audioService != null) {
				boolean isPlayingCurrentList =
				currentPlaylist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() &&
				!isPlayingCurrentList)) {
					playTrackAt(0);
				}
				initialPlayPending = false;
			}
		}
	}
	
	/**
	 * Returns "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio305485_activity_title);
    }
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return Audio305485.parentChecker.isReachable(this, "material");
	}
	
	/**
	 * Stores the pending action first, because the answer comes back later in onActivityResult. OK
	 * opens the system screen that lets this package write settings; Cancel, any other button and
	 * Back all clear the pending action.
	 */
	private void requestWriteSettings(final int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(
			message,
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						{
							@SuppressLint("InlinedApi")
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						}
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
						
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
		);
	}

	/**
	 * Storage permission step. If it is already granted, the sound is set at once and the pending
	 * state is cleared. Otherwise the system request is made, after an explaining dialog when the
	 * platform asks for a rationale. The answer reaches onRequestPermissionsResult, which reads
	 * pendingItemIndex because the system returns only the request code.
	 */
	private void requestStoragePermission(final int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		
    	int permissionCheck = ContextCompat.checkSelfPermission(
    		this,
    		Manifest.permission.WRITE_EXTERNAL_STORAGE
    	);
    	
    	if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
	    	if (ActivityCompat.shouldShowRequestPermissionRationale(
	    		this,
	    		Manifest.permission.WRITE_EXTERNAL_STORAGE)
	    	) {
	    		String message = getString(R.string.file_save_permission_request);
	    		showPermissionDialog(
	    			message,
	    			new DialogInterface.OnClickListener() {
	    				@Override
	    				public final void onClick(DialogInterface dialog, int which) {
	    					switch (which) {
	    					case DialogInterface.BUTTON_POSITIVE:
				    			// Uses pendingRequestCode because the listener runs later, after
				    			// the dialog is shown.
				    			ActivityCompat.requestPermissions( 
				    				Audio305485.this,
				    				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				    				pendingRequestCode
					            );
	    						break;
	    						
	    					case DialogInterface.BUTTON_NEGATIVE:
	    						pendingRequestCode = -1;
	    						pendingItemIndex = -1;
	    						break;
	    						
	    					default:
	    						pendingRequestCode = -1;
	    						pendingItemIndex = -1;
	    						break;
	    					}
	    				}
	    			},
	    			new DialogInterface.OnCancelListener() {
	    				@Override
	    				public final void onCancel(DialogInterface dialog) {
	    					pendingRequestCode = -1;
	    					pendingItemIndex = -1;
	    				}
	    			}
	    		);
	    	}
	    	else {
	        	ActivityCompat.requestPermissions( 
	    			Audio305485.this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
	    	}
    	}
    	else {
    		switch (requestCode) {
    		case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE); 
				break;
				
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
    		}

    		pendingRequestCode = -1;
    		pendingItemIndex = -1;
    	}
    }

	/**
	 * Pause is shown only when playback is running on this screen's own list. Exactly one of the
	 * two buttons is visible, so playing another list shows Play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && isPlayingCurrentPlaylist()) {
			isPlaying = true;
		}
		else {
			isPlaying = false;
		}
		
		if (playButton == null) {
		    playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
		    pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (isPlaying) {
		        pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio305485_activity_title);
        
        // The controls are inflated into the stub before any of their buttons are looked up below.
        // An inflated id of View.NO_ID keeps the id from the inflated layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is inflated before any control lookups below, so the buttons exist when their
        // listeners are attached.
        if (stub != null) {
        	stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
            	stub.setVisibility(View.GONE);
            }
        }
        
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

        if (playButton != null) {
			playButton.setOnClickListener(Audio305485.this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
        if (pauseButton != null) {
			pauseButton.setOnClickListener(Audio305485.this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(Audio305485.this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(Audio305485.this);
		}
		
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(Audio305485.this);
		}
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(Audio305485.this);
		}
		
		// The layout is expected to contain the recycler; the rows do not change the list's size,
		// hence fixed size.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
		if (themeColor == -1) {
			themeColor = ColorResolver.resolve(this);
		}
		
		// True while the info dialog was open or its fetch was running. It lowers the playlist age
		// limit further down.
		boolean restoringTrackInfo = false;
		
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	if (gettingTrackInfo != null) {
        		restoringTrackInfo = true;
        	}
            
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
        	
        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
    	// Only a brand-new screen auto-plays; recreation after rotation keeps whatever the service
    	// is doing.
    	initialPlayPending = savedInstanceState == null;
    	
        // A load or expansion started by an earlier instance is still running, so this instance
        // waits for its broadcast instead of starting another. Only a fresh start computes the
        // expandable flag here; a restore already has it.
        if (Audio305485_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable =
					Playlist.isExpandable(
						this,
						R.array.Audio305485_track_types,
						R.array.Audio305485_track_files
					);
			}
					
			if (Audio305485_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		else {
			// Expandable lists are loaded from the saved JSON through the manager, and
			// PLAYLIST_NOT_LOADED falls back to expansion. Other lists are built at once from the
			// resource arrays and shown immediately.
			playlistExpandable = Playlist.isExpandable(this,
			R.array.Audio305485_track_types,
			R.array.Audio305485_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day. While track info is showing or
				// being restored, the age limit passed is 0 instead.
				long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
				Intent intent = new Intent(
					"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305485.PlaylistManager.action.LOAD",
					null,
					this,
					Audio305485_PlaylistManager.class
				);
				intent.putExtra(
					"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
					"Audio305485_playlist.json"
				);
				intent.putExtra(
					"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
					maxAge
				);
                // The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on the receiver
                // registered in onStart.
                startService(intent);
			}
			else {
				Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
				
				expander.playlistId =
				"Audio305485/playlist_788346_504518_305485";
				
				Playlist.PlaylistExpander trackExpander = expander.addTracks(
					this,
					R.array.Audio305485_track_files,
					R.array.Audio305485_track_titles,
					R.array.Audio305485_track_descriptions,
					R.array.Audio305485_track_types);
				
				trackExpander.source =
				Playlist.PlaylistSource.AUTOMATIC;
				
		        trackExpander.shuffleMode = getShuffleMode();
		        trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				
				currentPlaylist = trackExpander.build();
				refreshPlaylistView();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		
		AdManager.initialize();
		
	    Display display = ((WindowManager) getSystemService(
        Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	    	lastRotation = display.getRotation();
	    }
	    
	    // -1 equals Color.WHITE, so this takes the branch that reads the accent from the toolbar
	    // theme.
	    applyThemeColors(-1);
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		
		// Play sends the current list index, or 0 without a list, together with player type 0.
		// Prev and next go to the service only when it plays this list; otherwise they move the
		// local selection and redraw the rows.
		switch (view.getId()) {
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.startIndex = 0;
				
				Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				Audio305485.this,
				audioService.getClass());
				
				intent.putExtra(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
				currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
				
				intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
				0);

				startService(intent);
				
				getEventKey();
				getActivityTitleForAnalytics();
			}
			break;
			
		case R.id.pause:
			if (audioService != null) {
				Intent intent = new Intent(
					audioService.getPauseAction(),
					null,
					Audio305485.this,
					audioService.getClass());
				
				startService(intent);
			}
			break;
			
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(
					audioService.getStopAction(),
					null,
					Audio305485.this,
					audioService.getClass()
				);
				
				startService(intent);
			}
			break;
			
		case R.id.prev:
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(
					audioService.getPreviousAction(),
					null,
					Audio305485.this,
					audioService.getClass());
			
				startService(intent);
			}
			else if (currentPlaylist != null) {
				currentPlaylist.previous();
				RecyclerView.Adapter adapter =
				recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this,
				R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.next:
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(
					audioService.getNextAction(),
					null,
					Audio305485.this,
					audioService.getClass());
			
				startService(intent);
			}
			else if (currentPlaylist != null) {
				currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter =
				recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this,
				R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.indicator_shuffle:
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
			// back to OFF. Each change shows a toast.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(
					Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(
					Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
			break;
			
		case R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(
					Playlist.RepeatMode.ONE_TRACK,
					getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(
					Playlist.RepeatMode.ALL_TRACKS,
					getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(
					Playlist.RepeatMode.OFF,
					getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id holds the track index and the group id holds the action, as set in
		// onCreateTrackContextMenu. -1 marks an item that is not a track row.
		int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		
		boolean handled = true;
		
		switch (item.getGroupId()) {
		case 1:
			if (showRingtoneItem) {
		        // Groups 1 to 3 need two grants in order: write-settings on API 23 and up, then
		        // external storage. Without the first, requestWriteSettings runs and resumes the
		        // storage step from onActivityResult.
		        if (canWriteSettings()) {
					requestStoragePermission(
						REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
						itemIndex);
		        }
		        else {
		        	requestWriteSettings(
		        		REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
		        		itemIndex);
		        }
			}
			break;
			
		case 2:
			if (showNotificationItem) {
		        if (canWriteSettings()) {
					requestStoragePermission(
						REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
						itemIndex);
		        }
		        else {
		        	requestWriteSettings(
		        		REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
		        		itemIndex);
		        }
			}
			break;
			
		case 3:
			if (showAlarmItem) {
				if (canWriteSettings()) {
					requestStoragePermission(
						REQUEST_WRITE_EXTERNAL_STORAGE_ALARM,
						itemIndex);
		        }
		        else {
		        	requestWriteSettings(
		        		REQUEST_WRITE_EXTERNAL_STORAGE_ALARM,
		        		itemIndex);
		        }
			}
			break;
			
		case 4:
			if (showShareContextItem) {
		        Intent intent = null;
		        
		        if (currentPlaylist != null) {
		        	AudioItem audioItem = currentPlaylist.getItem(itemIndex);
		        	if (audioItem != null) {
		            	String message = describeNowPlaying(audioItem);
		        		// Falls back to a listening_to text built from the theme colour when
		        		// describing the track yields nothing.
		        		if (message.length() == 0) {
		        			message = getString(
		        					R.string.listening_to,
		        					ColorResolver.resolve(this, themeColor));
		        		}
		        		
    			        intent = new Intent(Intent.ACTION_SEND);		            
    			        intent.setType("text/plain");
    			        intent.putExtra(Intent.EXTRA_TEXT, message);
		        	}
		        	else {
		        		Toast.makeText(
		        		this,
		        		R.string.error_could_not_get_selected_item,
		        		Toast.LENGTH_LONG).show();
		        	}
		        }
		        else {
		        	Toast.makeText(
		        	this,
		        	R.string.error_no_playlist,
		        	Toast.LENGTH_LONG).show();
		        }

		        if (intent != null) {
		        	startActivity(intent);
		        }
			}
			break;
			
		case 6:
            if (currentPlaylist != null) {
            	AudioItem infoItem = currentPlaylist.getItem(itemIndex);
            	if (infoItem != null) {
            		infoItem.type.isLiveStream();
            		
            		// Only records the track; showing the progress dialog makes onPrepareDialog
            		// start the actual fetch.
            		gettingTrackInfo = infoItem;
        			showDialog(DIALOG_GETTING_TRACK_INFO);
            	}
            }
			break;

		// Groups 11 and 12 download a cacheable, non-live track, with autoplay true and false. A
		// bound service is called directly; otherwise a DOWNLOAD intent starts the cache service
		// with the same values.
		case 11:
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(itemIndex);
				if (audioItem != null) {
					if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadItem(audioItem.uri, false, true);
						}
						else {
							Intent cacheIntent = new Intent(
							"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
							
							cacheIntent.putExtra(
							"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
							audioItem.uri);

							cacheIntent.putExtra(
							"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
							true);

							startService(cacheIntent);
						}

						getEventKey();
						getActivityTitleForAnalytics();
					}
				}
			}
			break;
			
		case 12:
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(itemIndex);
				if (audioItem != null) {
					if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadItem(audioItem.uri, false, false);
						}
						else {
							Intent cacheIntent = new Intent(
							"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
							
							cacheIntent.putExtra(
							"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
							audioItem.uri);

							cacheIntent.putExtra(
							"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
							false);

							startService(cacheIntent);
						}
					}
				}
			}
			break;
			
		case 13:
			// Cancelling needs a bound cache service; without one this does nothing.
			if (currentPlaylist != null && cacheService != null) {
				AudioItem audioItem = currentPlaylist.getItem(itemIndex);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
			
		case 14:
			playTrackAt(itemIndex);
			
			getEventKey();
			getActivityTitleForAnalytics();
			break;
			
		case 15:
			playTrackAt(itemIndex);
			
			getEventKey();
			getActivityTitleForAnalytics();
			break;

		case 16:
			// Pause and stop act only when the chosen row is the current track of the list the
			// service is playing.
			if (audioService != null && currentPlaylist != null) {
				boolean isPlayingCurrentPlaylist =
				currentPlaylist.isSameAs(audioService.getPlaylist());
				
				boolean isCurrentSong = isPlayingCurrentPlaylist &&
				currentPlaylist.isCurrentIndex(itemIndex);

				if (isCurrentSong) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					
					Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						Audio305485.this,
						audioService.getClass());
					
					startService(intent);
				}
			}
			break;
			
		case 17:
			if (audioService != null && currentPlaylist != null) {
				boolean isPlayingCurrentPlaylist =
				currentPlaylist.isSameAs(audioService.getPlaylist());
				
				boolean isCurrentSong = isPlayingCurrentPlaylist &&
				currentPlaylist.isCurrentIndex(itemIndex);
				
				if (isCurrentSong) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					
					Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						Audio305485.this,
						audioService.getClass());
					
					startService(intent);
				}
			}
			break;

		case 18:
			if (audioService != null && currentPlaylist != null) {
				boolean changed = false;
				boolean isPlayingCurrentPlaylist =
				currentPlaylist.isSameAs(audioService.getPlaylist());
				
				boolean isCurrentSong =
				isPlayingCurrentPlaylist && 
				currentPlaylist.isCurrentIndex(itemIndex);

				// Rewinds the current track to 0 and also sets its cached size to 0. Any other row
				// only gets its cached size reset, and the rows are redrawn only when something
				// changed.
				if (isCurrentSong) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
				
					if (cacheService != null) {
						String fileName =
						currentPlaylist.getUri(itemIndex);
						
						cacheService.setItemSize(fileName, 0);
					}
					changed = true;
				}
				else if (cacheService != null) {
					String fileName = 
					currentPlaylist.getUri(itemIndex);
					
					cacheService.setItemSize(fileName, 0);
					changed = true;
				}
				
				if (changed) {
					RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19:
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(itemIndex);
				if (audioItem != null) {
					// Deletes the cached copy directly when bound, otherwise through a DELETE
					// intent to the cache service.
					if (cacheService != null) {
						cacheService.deleteItem(audioItem.uri);
					}
					else {
						Intent cacheIntent = new Intent(
						"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
						null,
						getApplicationContext(),
						AudioCacheService.class);
						
						cacheIntent.putExtra(
						"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
						audioItem.uri);
	
						startService(cacheIntent);
					}
				}
			}
			break;
		
		default:
			handled = false;
			break;
		}
		
		// Unknown groups and false results fall through to the base class.
		return handled || super.onContextItemSelected(item);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	private void saveScrollPosition() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is (INVALID_POSITION), together
			// with the playback state and current index. commit writes synchronously, so the
			// values are stored before onPause returns.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == AdapterView.INVALID_POSITION) {
				listIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE); 
			if (prefs != null) {
			    SharedPreferences.Editor ed = prefs.edit();
			    if (ed != null) {
	    		    ed.putInt("listIndex", listIndex);
	
	    		    if (currentPlaylist != null) {
		    		    ed.putString("playerState", currentPlaylist.playbackState.name());
		    		    ed.putInt("currentTrack", currentPlaylist.getCurrentIndex());
	    		    }
	    		    
	    		    ed.commit();  
			    }
			}
		}
	}

    @Override
    protected void onPause() {
    	super.onPause();
    	
    	saveScrollPosition();
	    	
    	// Cleared after each pause; onRetainCustomNonConfigurationInstance sets it only when a
    	// change retains the activity.
    	retaining = false;
    }
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		
        if (gettingTrackInfo != null) {
        	outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        
        outState.putString("LastBad7Html", lastBadHtml);
    	
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is read from the live dialog only while it is shown, otherwise the
    	// previously saved value is written below.
    	if (showingTrackInfo && trackInfoView != null) {
    		View scrollview = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollview != null) {
    			trackInfoScrollY = scrollview.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	
    	outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }

    private void applyThemeColors(int explicitToolbarColor) {
		// A white colour (including -1) takes the accent from the primary colour of the toolbar
		// theme; any other value is used as given. The icon colour is then derived from the accent
		// as the theme's secondary colour when that theme resolves.
		if (explicitToolbarColor == Color.WHITE) {
    		int themeResId = ThemeUtils.resolveResourceId(
        	this,
        	R.attr.toolbar_theme);
    		
    		if (themeResId != 0) {
    			accentColor = ThemeUtils.getPrimaryColor(
               	ThemeUtils.getThemedContext(this, themeResId));
    		}
    	}
    	else {
    		accentColor = explicitToolbarColor;
    	}

    	iconColor = accentColor;
    	
    	int themeResId = ThemeUtils.resolveResourceId(
    	this,
		R.attr.toolbar_theme);
		
		if (themeResId != 0) {
			iconColor = ThemeUtils.getSecondaryColor(
			ThemeUtils.getThemedContext(this, themeResId),
			accentColor);
		}

    	// Play, pause, prev, next and the time and title texts use the accent colour, while the
    	// shuffle and repeat indicators start in the icon colour and are changed by their update
    	// methods.
    	ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
    	ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
        	titleTextView.setTextColor(accentColor);
        }
        
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
        	currentTimeView.setTextColor(accentColor);
        }
        
    	ImageView prevImageView = (ImageView)findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
    	ImageView nextImageView = (ImageView)findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
    	ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
        	totalTimeView.setTextColor(accentColor);
        }
    }
    
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
		// A white background is not applied to the controls bar; the title colour is always passed
		// on to retint the controls.
		if (backgroundColor != Color.WHITE) {
	    	toolbarColor = backgroundColor;
	    	
			LinearLayout controlsContainer =
			(LinearLayout)findViewById(R.id.music_controls);
	    	
	        if (controlsContainer != null) {
	        	controlsContainer.setBackgroundColor(toolbarColor);
	        }
		}
		
		applyThemeColors(titleColor);
	}

    /**
     * Builds the share text from the title plus any artist, album and year, then appends the URI
     * for cacheable tracks. Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)".
     * An empty title uses the URI alone, or an empty string when that is empty too.
     */
    private String describeNowPlaying(AudioItem track) {
    	String description = "";
    	if (track != null) {
	    	description = track.title; 
	    	if (description == null || description.length() == 0) {
	    		String fileName = track.uri;
	    		if (fileName != null && fileName.length() > 0) {
	    			description = track.uri;
	    		}
	    		else {
	    			description = "";
	    		}
	    	}
	    	else {
        		String artist = track.artist;
        		String album = track.album;
        		String year = track.year;
        		
        		boolean hasArtist = (artist != null && artist.length() > 0);
        		boolean hasAlbum = (album != null && album.length() > 0);
        		boolean hasYear = (year != null && year.length() > 0);
        		
    			if (hasArtist || hasAlbum || hasYear) {
        			description += " (";
        			
	        		if (hasArtist) {
	        			description += artist;
	        			if (hasAlbum) {
	        				description += ", " + album;
	        			}
	        			if (hasYear) {
	        				description += ", " + year;
	        			}
	        		}
	        		else if (hasAlbum) {
	        			description += album;
	        			if (hasYear) {
	        				description += ", " + year;
	        			}
	        		}
	        		else if (hasYear) {
	        			description += year;
	        		}
	        		
	    			description += ")";
    			}
    		
        		if (track.isCacheable()) {
        			if (description.length() > 0) {
        				description += " ";
        			}
        			
        			description += track.uri;
        		}
	    	}
    	}
    	
		// The result is always wrapped in the listening_to string.
		return getString(R.string.listening_to, description);
    }
    
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (currentPlaylist != null) {
			// The shown list is reshuffled whenever shuffle is turned on. The playing list is
			// reshuffled only when its order differs from the shown list, so an object shared by
			// both is shuffled once.
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		
		Playlist playingList = audioService != null ? audioService.getPlaylist() : null;
		if (playingList != null) {
			playingList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (currentPlaylist == null || !playingList.hasSameOrder(currentPlaylist)) {
					playingList.shuffle();
				}
			}
		}
		
		updateShuffleIcon(mode);
		
		// The mode is stored under a preferences file name that other audio screens can read too,
		// so it outlives this screen.
		SharedPreferences playbackSettings = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE); 
		if (playbackSettings != null) {
			SharedPreferences.Editor editor = playbackSettings.edit();
			if (editor != null) {
				editor.putString(
					"PLAYLIST_MODE",
					mode.name()
				);
				
				editor.commit();
			}
		}
		
		// Menu selections pass null, so they change the mode without a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    	ImageButton shuffleImageView = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if (shuffleImageView != null) {
    		switch (mode) {
    		// Unknown modes fall through to the sequential look; shuffle keeps the current
    		// drawable and only switches to the accent tint.
    		default:
    		case SEQUENTIAL:
   				shuffleImageView.setImageDrawable(
     				getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
       			);
    			shuffleImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    			break;
    		case SHUFFLE:
   				shuffleImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    			break;
    		}
		}
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		
		// A missing entry defaults to SEQUENTIAL; the stored text must be an exact enum name for
		// valueOf.
		SharedPreferences playbackSettings = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE); 
		if (playbackSettings != null) {
			String modeName = playbackSettings.getString(
			"PLAYLIST_MODE",
			Playlist.ShuffleMode.SEQUENTIAL.name());
			
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Repeat mode is pushed to the service and the shown list, then stored and shown the same
		// way as shuffle.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		
		updateRepeatIcon(mode);
		
		SharedPreferences playbackSettings = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE); 
		if (playbackSettings != null) {
			SharedPreferences.Editor editor = playbackSettings.edit();
			if (editor != null) {
				editor.putString(
					"REPEAT_MODE",
					mode.name()
				);
				
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
    	ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
    	if (repeatImageView != null) {
    		// OFF shows the plain icon in the icon colour; ONE_TRACK switches to the single-track
    		// icon and ALL_TRACKS to the plain icon, both in the accent colour.
    		switch (mode) {
    		default:
    		case OFF:
   				repeatImageView.setImageDrawable(
     				getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
       			);
   				repeatImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    			break;
    		case ONE_TRACK:
       			repeatImageView.setImageDrawable(
         			getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
           		);
    			repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    			break;
    		case ALL_TRACKS:
       			repeatImageView.setImageDrawable(
         			getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
           		);
    			repeatImageView.setColorFilter(
    				ThemeUtils.resolveColor(
    					this, R.attr.colorPrimary
    				)
    			);
    			repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    			break;
    		}
		}
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		
		// A missing entry defaults to OFF.
		SharedPreferences playbackSettings = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE); 
		if (playbackSettings != null) {
			String modeName = playbackSettings.getString(
			"REPEAT_MODE",
			Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	/**
	 * False without a service or a list; otherwise it depends on whether the service's list is the
	 * same as this screen's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService != null && currentPlaylist != null) {
			return currentPlaylist.isSameAs(
			audioService.getPlaylist());
		}

		return false;
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no user grant for system settings, so writing is treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        return canWriteSettings11();
		}
		
		return true;
    }
    
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings11() {
    	boolean canWriteSettings = Settings.System.canWrite(this);
    	return canWriteSettings;
    }
    
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
    	(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE means no
        // phone.
        return (telephonyManager == null ||
        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
	private void showPermissionDialog(
	String message,
	DialogInterface.OnClickListener listener,
	DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which switches on the button it receives.
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(
    int requestCode,
    String permissions[],
    int[] grantResults)
    {
    	// Only a non-empty result whose first entry is granted sets the sound; an interrupted
    	// request arrives with an empty array and does nothing. The pending action is cleared in
    	// every case.
    	switch (requestCode) {
    	case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: 
    		if (grantResults.length > 0
    			&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
    		{
    			setTrackAsSound(pendingItemIndex,
    				RingtoneManager.TYPE_RINGTONE); 
    		}
    		break;
    	case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: 
    		if (grantResults.length > 0
    			&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
    		{
    			setTrackAsSound(pendingItemIndex,
    				RingtoneManager.TYPE_NOTIFICATION);
    		}
    		break;
    	case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: 
    		if (grantResults.length > 0
    			&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
    		{
    			setTrackAsSound(pendingItemIndex,
    				RingtoneManager.TYPE_ALARM); 
    		}
    		break;
    	default:
    		super.onRequestPermissionsResult(requestCode,
    			permissions, grantResults);
    		break;
    	}
    	
    	pendingRequestCode = -1;
    	pendingItemIndex = -1;
    }
    
    @TargetApi(23)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The result code is not used; the grant is checked again directly, and when it is present
    	// the storage step resumes with the stored action and track.
    	if (requestCode == REQUEST_WRITE_SETTINGS) {
	        if (!canWriteSettings()) {
	        	pendingRequestCode = -1;
	        	pendingItemIndex = -1;
	        }
	        else {
	        	if (pendingRequestCode != -1 && pendingItemIndex != -1) {
	        		requestStoragePermission(pendingRequestCode, pendingItemIndex);
	        	}
	        }
	    }

    	super.onActivityResult(requestCode, resultCode, data);
    }
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// Each shuffle and repeat entry sets the same mode as the toolbar buttons but without a
		// toast.
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG
			).show();
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (currentPlaylist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;

		case R.id.repeat_mode_single:
			if (currentPlaylist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;

		case R.id.repeat_mode_all:
			if (currentPlaylist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;

		case R.id.refresh:
			{
				handled = true;
				
				// The row position is saved before the list is rebuilt so refreshPlaylistView can
				// scroll back to it.
				saveScrollPosition();
				startPlaylistExpansion();
				
				getEventKey();
				getActivityTitleForAnalytics();
			}
			break;

		case R.id.stop:
			handled = true;
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						Audio305485.this,
						audioService.getClass()
				);

				startService(intent);
			}
			break;

		case R.id.share:
			String message = "";

			// Without a loaded track the share text describes the list's current item. Otherwise
			// it uses the service's now-playing text, unless that is the no_track text, followed
			// by the URI for a cacheable track. An empty result falls back to the screen title.
			if (audioService == null || !audioService.hasTrack()) {
				if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					message = describeNowPlaying(currentPlaylist.getCurrentItem());
				}			
			}
			else {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
				!title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}

				AudioItem track = audioService.getCurrentItem();
				if (track != null) {
					if (track.isCacheable()) {
						if (message.length() > 0) {
							message += " ";
						}

						message += track.uri;
					}
				}
			}

			if (message.length() == 0) {
				message = getString(
						R.string.listening_to,
						getString(R.string.Audio305485_activity_title));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);		            
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);

			handled = true;
			startActivity(intent);			
			break;
		}
		
    	return handled || super.onOptionsItemSelected(item);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (showShareOption) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item stays only for lists that can be refreshed. A spinner requested before
		// the menu existed is started now that the item is known.
		if (!needRefreshAction) {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		else {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		
    	return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				// Ticks the sub-menu entry that matches the stored mode each time the menu opens.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
				? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
    }

    private boolean isDifferentFromLastBad(String html) {
    	// Null counts as not different, so a track without a URI never starts a stream lookup.
    	if (html == null) return false;
    	return !html.equals(lastBadHtml);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
		case DIALOG_TRACK_INFO:
			// The info layout is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			LayoutInflater factory = LayoutInflater.from(this);
			
			trackInfoView = factory.inflate(
					R.layout.audio_track_info, null
			);
			
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				           @Override
				           public void onClick(DialogInterface dialog, int whichButton) {
				        	   showingTrackInfo = false;
				           }
				       }
					)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();

		// Cancelling the progress dialog stops the fetch and removes the dialog so the next
		// request builds a fresh one.
		case DIALOG_GETTING_TRACK_INFO:
			{
			    ProgressDialog dialog = new ProgressDialog(this);
			    dialog.setMessage(getString(R.string.getting_track_info));
			    dialog.setIndeterminate(true);
			    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			        @Override
			        public final void onCancel(DialogInterface dialog) {
			        	if (trackInfoTask != null) {
				    		trackInfoTask.cancel(true);
				    		trackInfoTask = null;
				    		
				    		gettingTrackInfo = null;
				    		
				            removeDialog(DIALOG_GETTING_TRACK_INFO);
			        	}
			        }
			    });
			    return dialog;
			}
	    }

        return super.onCreateDialog(id);	
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog. Each info section is shown with its text or hidden with its
        // heading and divider when the text is empty.
        if (id == DIALOG_TRACK_INFO) {
        	if (showingTrackInfo && trackInfoView != null) {
	        	TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
	    		if (titleView != null) {
	    			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	    				titleView.setText(trackInfoTitle);
	    			}
	    			else {
	    				titleView.setText(getString(R.string.track_has_no_title));
	    			}
	    		}
	        	
	        	View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
	        	View artistLine = trackInfoView.findViewById(R.id.artist_line);
	        	TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
	        	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	        		if (artistHeader != null) {
	        			artistHeader.setVisibility(View.VISIBLE);
	        		}
	        		if (artistLine != null) {
	        			artistLine.setVisibility(View.VISIBLE);
	        		}
	        		if (artistView != null) {
	        			artistView.setText(trackInfoArtist);
	        			artistView.setVisibility(View.VISIBLE);
	        		}
	        	}
	        	else {
	        		if (artistHeader != null) {
	        			artistHeader.setVisibility(View.GONE);
	        		}
	        		if (artistLine != null) {
	        			artistLine.setVisibility(View.GONE);
	        		}
	        		if (artistView != null) {
	        			artistView.setVisibility(View.GONE);
	        		}
	        	}
	        	
	        	View albumHeader = trackInfoView.findViewById(R.id.album_heading);
	        	View albumLine = trackInfoView.findViewById(R.id.album_line);
	        	TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
	        	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	        		if (albumHeader != null) {
	        			albumHeader.setVisibility(View.VISIBLE);
	        		}
	        		if (albumLine != null) {
	        			albumLine.setVisibility(View.VISIBLE);
	        		}
	        		if (albumView != null) {
	        			albumView.setText(trackInfoAlbum);
	        			albumView.setVisibility(View.VISIBLE);
	        		}
	        	}
	        	else {
	        		if (albumHeader != null) {
	        			albumHeader.setVisibility(View.GONE);
	        		}
	        		if (albumLine != null) {
	        			albumLine.setVisibility(View.GONE);
	        		}
	        		if (albumView != null) {
	        			albumView.setVisibility(View.GONE);
	        		}
	        	}

	        	View yearHeader = trackInfoView.findViewById(R.id.year_heading);
	        	View yearLine = trackInfoView.findViewById(R.id.year_line);
	        	TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
	        	if (trackInfoYear != null && trackInfoYear.length() > 0) {
	        		if (yearHeader != null) {
	        			yearHeader.setVisibility(View.VISIBLE);
	        		}
	        		if (yearLine != null) {
	        			yearLine.setVisibility(View.VISIBLE);
	        		}
	        		if (yearView != null) {
	        			yearView.setText(trackInfoYear);
	        			yearView.setVisibility(View.VISIBLE);
	        		}
	        	}
	        	else {
	        		if (yearHeader != null) {
	        			yearHeader.setVisibility(View.GONE);
	        		}
	        		if (yearLine != null) {
	        			yearLine.setVisibility(View.GONE);
	        		}
	        		if (yearView != null) {
	        			yearView.setVisibility(View.GONE);
	        		}
	        	}

	        	View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
	        	View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	        	TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	        	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	        		if (shoutcastHeader != null) {
	        			shoutcastHeader.setVisibility(View.VISIBLE);
	        		}
	        		if (shoutcastLine != null) {
	        			shoutcastLine.setVisibility(View.VISIBLE);
	        		}
	        		if (shoutcastView != null) {
	        			shoutcastView.setText(trackInfoShoutcast);
	        			shoutcastView.setVisibility(View.VISIBLE);
	        		}
	        	}
	        	else {
	        		if (shoutcastHeader != null) {
	        			shoutcastHeader.setVisibility(View.GONE);
	        		}
	        		if (shoutcastLine != null) {
	        			shoutcastLine.setVisibility(View.GONE);
	        		}
	        		if (shoutcastView != null) {
	        			shoutcastView.setVisibility(View.GONE);
	        		}
	        	}

	        	View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
	        	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	        	TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
	        	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	        		if (descriptionHeader != null) {
	        			descriptionHeader.setVisibility(View.VISIBLE);
	        		}
	        		if (descriptionLine != null) {
	        			descriptionLine.setVisibility(View.VISIBLE);
	        		}
	        		if (descriptionView != null) {
	        			descriptionView.setText(trackInfoDescription);
	        			descriptionView.setVisibility(View.VISIBLE);

	            		// The scroll is posted so it happens after the new text has been laid out;
	            		// scrolling before layout would have no height to move through.
	            		final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	                	if (scrollView != null) {
	                		scrollView.post(new Runnable() {
	                	        @Override
	                	        public void run() {
	                	        	scrollView.scrollTo(0, trackInfoScrollY);
	                	        }
	                		});
	                	}
	        		}
	        	}
	        	else {
	        		if (descriptionHeader != null) {
	        			descriptionHeader.setVisibility(View.GONE);
	        		}
	        		if (descriptionLine != null) {
	        			descriptionLine.setVisibility(View.GONE);
	        		}
	        		if (descriptionView != null) {
	        			descriptionView.setVisibility(View.GONE);
	        		}
	        	}
        	}
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
	        final AudioItem item = gettingTrackInfo;
	        if (item != null) {
	        	// Live streams are queried for stream metadata unless this URI already came back
	        	// empty, in which case empty info is shown at once.
	        	if (item.type.isLiveStream()) {
	        		if (isDifferentFromLastBad(item.uri)) {
	    	        	gettingTrackInfo = item;

	    	        	
	                	StreamTrackInfoTask task = new StreamTrackInfoTask(new Audio305485TrackCallback(this, item));
	                	
    	        		trackInfoTask = task;
	    	            task.execute(new String[] { item.uri });
					}
	        		else {
	    	        	showTrackInfo(item, TrackMetadata.empty());
					}
	        	}
	        	else {
	        		gettingTrackInfo = item;

	        		// Asset tracks are read from the app's assets, under the list's folder when it
	        		// has one; other tracks are fetched remotely. Both report back through the
	        		// same listener.
	        		TrackInfoListener listener = new Audio305485TrackInfoListener(this, item);
					
	                if (item.isAsset()) {
	                	AssetTrackInfoTask task =
	                	new AssetTrackInfoTask(
	                	listener);
	                	
    	        		trackInfoTask = task;
    	        		
	    	            try {
	    	            	String fileName = item.uri;
	    	            	String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
	    	            	if (folder != null && !"".equals(folder)) {
	    	            		fileName = folder + '/' + fileName;
	    	            	}
	    	            	
	    	            	AssetFileDescriptor descriptor =
	    	            	getAssets().openFd(fileName);
	    	            	
	    	            	task.execute(new AssetFileDescriptor[] { descriptor });
	    	            }
	    	            catch (IOException e) {
	    	            	// A missing asset still ends with an info dialog, posted so it runs
	    	            	// after the current dialog preparation.
	    	            	e.printStackTrace();
	    	            	trackInfoTask = null;
	    	            	
	    	            	gettingTrackInfo = null;
	    	            	
	    	        		if (handler != null) {
	    	        			handler.post(new Runnable() {
	    	        				@Override
	    	        				public final void run() {
	    	        					showTrackInfo(item, TrackMetadata.empty());
	    	        				}
	    	        			});
	    	        		}
	    	            }
	                }
	                else {
	                	RemoteTrackInfoTask task = new RemoteTrackInfoTask(
		                	listener);
		                	
	    	        	trackInfoTask = task;
	    	        	
	    	            task.execute(new String[] { item.uri });
	                }
	        	}
	        }
	        else {
	    		// No pending track, for example after the fetch state was cleared, so the progress
	    		// dialog is removed on the next loop pass.
	    		if (handler != null) {
	    			handler.post(new Runnable() {
	    				@Override
	    				public final void run() {
        					removeDialog(DIALOG_GETTING_TRACK_INFO);
	    				}
	    			});
	    		}
	        }
        }
    }
    
    /**
     * Called when a fetch finishes. It clears the fetch state at once and posts the UI work to the
     * main thread, where the progress dialog is swapped for the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    	trackInfoTask = null;
    	
    	gettingTrackInfo = null;
    	
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
                	removeDialog(DIALOG_GETTING_TRACK_INFO);
                	
            		// Example: a stream title "S" on item "T" gives the title "T", a blank line,
            		// then "S". The stream-status section lists online or offline from status,
            		// then current, unique, peak and maximum listeners and bitrate.
            		if (metadata != null && metadata != TrackMetadata.empty()) {
            			String newline = System.getProperty("line.separator");
            			
            			if (metadata.getSongTitle().length() > 0) {
            				trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            			}
            			else {
            				trackInfoTitle = item.title;
            			}
            			
        				trackInfoShoutcast = (metadata.status != 0
        				? getString(R.string.metadata_status_online)
        				: getString(R.string.metadata_status_offline)) +
        				newline +
        				
    					getString(R.string.metadata_current_listeners,
    					metadata.currentListeners, metadata.uniqueListeners) + newline +

        				getString(R.string.metadata_peak_listeners,
        				metadata.peakListeners) + newline +
        				
        				getString(R.string.metadata_max_listeners,
        				metadata.maxListeners) + newline +
        				
        				getString(R.string.metadata_bitrate,
        				metadata.bitrate);
            		}
            		else {
            			trackInfoTitle = item.title;
            			trackInfoShoutcast = "";
            		}
            		
            		// Artist, album and year are always blank here; only the title, stream status
            		// and the item's own description are shown.
            		trackInfoArtist = "";
            		trackInfoAlbum = "";
            		trackInfoYear = "";
            		trackInfoDescription = item.description;
            		
            		trackInfoScrollY = 0;
            		showingTrackInfo = true;
                	showDialog(DIALOG_TRACK_INFO);
                	
                	// A live stream that returned no metadata is remembered, so asking again for
                	// the same URI skips the lookup.
                	if ((metadata == null || metadata == TrackMetadata.empty()) && item.type.isLiveStream() && isDifferentFromLastBad(item.uri)) {
                		lastBadHtml = item.uri;
                	}
				}
			});
		}
    }

    /**
     * Hands a newly loaded or expanded list to the service. If the service was playing a list that
     * matches neither the old nor the new one, it is left untouched. Otherwise the new list's
     * current index is moved to the service's current track, found by item and then by URI, and it
     * takes the service's playback state.
     */
    private void syncServicePlaylist(Playlist playlist) {
    	if (audioService != null && playlist != null) {
    		Playlist audioServiceList = audioService.getPlaylist();
    		
    		if (audioServiceList != null) {
    			Playlist.prepare();
    			
    			if (!audioServiceList.matches(currentPlaylist)) {
    				if (!audioServiceList.isSameAs(playlist)) {
    					return;
    				}
    				
    				int position = audioServiceList.getCurrentIndex();
    				// The service's own index is kept only when it still points at the item the
    				// service reports as current.
    				if (position == -1 || !AudioItem.areSame(
    				audioServiceList.getItem(position),
    				audioService.getCurrentItem())) {
    					AudioItem selectedItem =
    					audioService.getCurrentItem();
    					
    					if (selectedItem != null) {
    						position = playlist.indexOf(selectedItem);
    						if (position == -1) {
    							position = playlist.indexOfUri(selectedItem.uri);
    						}
    					}
    					else {
    						position = -1;
    					}
    				}
    				
    				// Positions not found (-1) or out of range leave the new list's index as it
    				// was.
    				if (playlist.isValidIndex(position)) {
    					playlist.setCurrentIndex(position);
    				}
    			}
    			
    			playlist.playbackState = audioService.getState();
    		}
    		
    		audioService.setPlaylist(playlist);
    		audioService.startIndex = 0;
    	}
    }

    /**
     * Enabled only while the service plays this screen's list. The maximum becomes the track
     * duration, and the title is read from the service only when the title view is unset. The
     * progress loop starts if playing, and user drags seek the service.
     */
    private void setupSeekBar() {
		seekBar = (SeekBar)findViewById(
			R.id.seekbar
		);
		
    	if (seekBar != null) {
    		if (audioService != null && isPlayingCurrentPlaylist()) {
    			seekBar.setEnabled(true);
    			
    			if (audioService.hasTrack()) {
	    			seekBar.setMax(audioService.getDuration());
	    			
	    			if (trackTitleView == null) {
	    				String title = audioService.getNowPlayingText();
	    				setTrackTitle(title);
	    			}
	    			
	    			int pos = audioService.getPosition();
	    			if (pos != -1) {
	    				seekBar.setProgress(pos);
	    				
	    				String current = TimeFormatter.format(pos);
	    				setCurrentTime(current);
	    			}
	    			else {
	    				seekBar.setProgress(0);
	        			setCurrentTime("0:00");
	    			}
	    			
	    			int duration = audioService.getDuration();
	    			if (duration != -1) {
	    				String total = TimeFormatter.format(duration);
	    				setTotalTime(total);
	    			}
	    			else {
	        			setTotalTime("0:00");
	    			}
	    			
	    			if (audioService.isPlaying()) {
	    				seekBar.postDelayed(progressUpdater, 1000);
	    			}
    			}
    			else {
    				seekBar.setProgress(0);
    			}
    			
    			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    				@Override
    				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    					// Only user drags seek, so progress set by the updater and the broadcasts
    					// does not feed back into the service.
    					if (fromUser && audioService != null) {
    						if (isPlayingCurrentPlaylist()) {
    							audioService.seekTo(progress);
    						}
    						
    						String current = TimeFormatter.format(progress);
    						setCurrentTime(current);
    					}
    				}
    
    				@Override
    				public void onStartTrackingTouch(SeekBar seekBar) { }
    				@Override
    				public void onStopTrackingTouch(SeekBar seekBar) { }
    			});

    			updatePlayPauseButtons(audioService.isPlaying());
    		}
    		else {
    			seekBar.setEnabled(false);
    		}
		}
    }

    private void showToast(String message) {
		// Empty and null messages are ignored.
		if (message == null || message.length() == 0) {
			return;
		}
		
    	if (toast == null) {
    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    	}

    	if (toast != null) {
			toast.setText(message);
			toast.show();
    	}
    }
    
	/**
	 * The manager service reads the list from its static slot, so it is registered there before
	 * the save intent is sent.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent(
			"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305485.PlaylistManager.action.SAVE",
			null,
			this,
			Audio305485_PlaylistManager.class);
		
		intent.putExtra(
		"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
		"Audio305485_playlist.json");

		Audio305485_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * Expands the refresh item as a spinner when the menu exists; otherwise the request waits in
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
    }
	
	/**
	 * The pending request is always dropped, even when there is no menu item to collapse.
	 */
	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
    }

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
		// The track index becomes the item id and the group id encodes the action, matching the
		// cases in onContextItemSelected. The ringtone entry appears only on devices with a phone.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(itemIndex)) {
			AudioItem item = currentPlaylist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
		
				menu.add(6,
				itemIndex,
				Menu.NONE,
				R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (showRingtoneItem && hasPhoneService()) {
				menu.add(1,
				itemIndex,
				Menu.NONE,
				R.string.audio_context_menu_ringtone);
			}
			
			if (showNotificationItem) {
				menu.add(2,
				itemIndex,
				Menu.NONE,
				R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmItem) {
				menu.add(3,
				itemIndex,
				Menu.NONE,
				R.string.audio_context_menu_alarm_sound);
			}
			
			if (showShareContextItem) {
				menu.add(4,
				itemIndex,
				Menu.NONE,
				R.string.audio_context_menu_share);
			}
		}
    }

	@Override
	public final void onItemClick(int itemIndex) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (itemIndex >= 0) {
            playTrackAt(itemIndex);
            
    		getEventKey();
    		getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Needs mounted external storage and a valid row, refuses live streams, and refuses ringtones
	 * on devices without a phone. Each refusal shows a toast. Otherwise SetRingtoneService gets
	 * the item, the list's folder and the sound type.
	 */
	private void setTrackAsSound(final int itemIndex, int soundType) {
		String storageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			Toast.makeText(
				Audio305485.this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG
			).show();
			return;
		}
		
		if (currentPlaylist != null) {
			AudioItem item = null;
			
			if (currentPlaylist.isValidIndex(itemIndex)) {
				item = currentPlaylist.getItem(itemIndex);
			}
			else {
				item = null;
			}
			
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(
							Audio305485.this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG
					).show();
				}
				else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(
							Audio305485.this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
					).show();
				}
				else {
				    Intent intent = new Intent(Audio305485.this, SetRingtoneService.class);
				    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);				    
				    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
				    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", soundType);
				    startService(intent);
				}
			}
			else {
				Toast.makeText(
						Audio305485.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
				).show();
			}
		}
		else {
			Toast.makeText(
					Audio305485.this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
			).show();
		}
	}

	@Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved as JSON on each stop unless a save is already running.
		if (playlistExpandable) {
			if (!Audio305485_PlaylistManager.isSaving(this)) {
				savePlaylistToFile();
			}
		}
		
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true); 
			cacheUpdateTask = null; 
		}

		// Unbinds even when only the bind request is outstanding, matching the check in onStart.
		if (serviceConnected || bindingRequested) {
			unbindService(playbackConnection);
			serviceConnected = false;
			bindingRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheService = null;
		}
		
	    if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
	    }
	    
	    if (setRingtoneReceiver != null) {
	        unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
	    }

	    if (playlistManagerReceiver != null) {
	        unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
	    }

	    // Views are forgotten so they are looked up again after restart; nulling the title view
	    // also makes the next setupSeekBar re-read the title.
	    trackTitleView = null;
	    seekBar = null;
	    
	    stopRefreshAnimation();
	}

	/**
	 * Listens for the ringtone service's success and error broadcasts; neither changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    	    String action = intent.getAction();
    	    if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
    	    }
    	    else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action)) {
    	    }
    	}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Playback binding uses the START action with player type 0. The cache binding's flag
		// takes the return value of bindService, so a failed bind is retried on the next start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!serviceConnected && !bindingRequested) {
			bindingRequested = true;
			
			Intent intent = new Intent(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START",
				null,
				Audio305485.this,
				AudioService.class
			);
			
			intent.putExtra(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
				0
			);
			
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	            
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305485.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305485.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305485.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Without a connected service this disables the seek bar; onServiceConnected sets it up
		// again once the service arrives.
		setupSeekBar();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		gettingTrackInfo = null;
		
		// Stops the blink callbacks and drops the service reference, since the connection flag
		// alone does not clear it.
		blinkTimer.stop();
		audioService = null;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Ads are refreshed on restart only for lists that come through the playlist manager.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
			// Broadcasts are ignored while the service plays a different list, so this screen only
			// mirrors its own playback.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			
    		if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
    			String state = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
    			intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
    			
    			// The state extra must be an exact PlaybackState name. Preparing shows Pause early
    			// and resets the time, Stopped resets everything and blanks the title, Playing
    			// sets the seek bar up again, and Paused starts the blinking clock.
    			switch (AudioService.PlaybackState.valueOf(state)) {
    			case Preparing:
    				if (audioService != null) {
    					setTrackTitle(audioService.getNowPlayingText());
    				}

    				updatePlayPauseButtons(true);
    				
    				if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
    				}
    				
    				if (seekBar != null) {
    					seekBar.setProgress(0);
    				}
	    			
    				setCurrentTime("0:00");
    				break;
    				
    			case Stopped:
    				if (seekBar == null) {
    					seekBar = (SeekBar)findViewById(
    						R.id.seekbar
    					);
    				}
    				
    				if (seekBar != null) {
    					seekBar.setProgress(0);
    				}
    				
					setCurrentTime("0:00");
					
					updatePlayPauseButtons(false);
					
    				if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
    				}
    				
	    			// The title is blanked unless it already shows the no_track text.
	    			if (statusText != null && 
	    			!statusText.equals(getString(R.string.no_track))) {
	    				setTrackTitle("");
	    			}
    				break;
    				
    			case Playing:
    				setupSeekBar();
    				
					updatePlayPauseButtons(true);
					
    				if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
    				}
    				break;
    				
    			case Paused:
					updatePlayPauseButtons(false);
					
    				if (blinkTimer != null) {
						blinkTimer.start();
    				}
    				break;
    				
    			default:
    				break;
    			}
    			
    			// Rows are redrawn after every state change so row indicators follow playback.
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
					adapter.notifyDataSetChanged();
    			}
    		}
    		else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
    			if (seekBar != null) {
        			int pos = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
        			seekBar.setProgress(pos);
    				
    				String current = TimeFormatter.format(pos);
    				setCurrentTime(current);
    			}
    		}
    		else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			String nowPlaying = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
    			// An empty now-playing text shows no_track; while stopped, any other text is
    			// blanked unless the title already reads no_track.
    			if  (nowPlaying == null || nowPlaying.length() == 0) {
    				nowPlaying = getString(R.string.no_track);
    			}
    			else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
    			statusText != null && !statusText.equals(getString(R.string.no_track))) {
    				nowPlaying = "";
    			}
   				setTrackTitle(nowPlaying);
    		}
    		else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
    			String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
    			if (errorMessage != null) { 
        			setTrackTitle(errorMessage);
    			}
    		}
    	}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    	}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		// Whether the service was on the old list is decided before the list is replaced; a
    		// service with no list counts too. The loaded list takes the stored modes, is synced
    		// with the service, shown and saved, and the seek bar and blink state are restored.
    		if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			boolean isPlayingCurrentPlaylist =
    			audioService != null &&
    			(audioService.getPlaylist() == null ||
    			audioService.getPlaylist().isSameAs(currentPlaylist));
    			
    			Playlist.RepeatMode repeatMode = getRepeatMode();
    			Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			
    			Playlist loadedList =
    			Audio305485_PlaylistManager.getCurrentPlaylist();
    			
    			if (loadedList != null) {
    				currentPlaylist = loadedList;
    				currentPlaylist.repeatMode = repeatMode;
    				currentPlaylist.shuffleMode = shuffleMode;
    				
    				syncServicePlaylist(currentPlaylist);
    				
    				refreshPlaylistView();

    				updateShuffleIcon(getShuffleMode());
    				updateRepeatIcon(getRepeatMode());
    				
	    			savePlaylistToFile();
	    			
					if (isPlayingCurrentPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
					
					setupSeekBar();
					
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
    			}
    		}
    		else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// No saved list could be used, so the list is rebuilt from the resource arrays.
    			startPlaylistExpansion();
    		}
    		else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			// Same takeover as a load but without saving, since expansion already saved; the
    			// spinner stops whether or not a list arrived.
    			boolean isPlayingCurrentPlaylist =
    			audioService != null &&
    			(audioService.getPlaylist() == null ||
    			audioService.getPlaylist().isSameAs(currentPlaylist));
    			
    			Playlist.RepeatMode repeatMode = getRepeatMode();
    			Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			
    			Playlist expandedList =
    			Audio305485_PlaylistManager.getCurrentPlaylist();
    			
    			if (expandedList != null) {
    				currentPlaylist = expandedList;
    				currentPlaylist.repeatMode = repeatMode;
    				currentPlaylist.shuffleMode = shuffleMode;

    				syncServicePlaylist(currentPlaylist);

    				refreshPlaylistView();
    				
    				updateShuffleIcon(getShuffleMode());
    				updateRepeatIcon(getRepeatMode());
    				
					if (isPlayingCurrentPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
    			}
    			
    			stopRefreshAnimation();
    		}
    		else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    		}
    		else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305485.PlaylistManager.broadcast.ERROR".equals(action)) {
    			// The status extra must be an exact PlaylistStatus name; only an expansion error
    			// changes the screen, by stopping the spinner.
    			String errorType = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
    			if (errorType != null) {
	    			PlaylistStatus playlistStatus =
	    			PlaylistStatus.valueOf(errorType);
	    			
	    			switch (playlistStatus) {
	    			case ERROR_EXPANDING:
	    				stopRefreshAnimation();
	    				break;
	    			default:
	    				break;
	    			}
    			}
    		}
    	}
	}
}
