package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.Manifest;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio305648 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	/**
	 * Group IDs of the track context menu; onCreateTrackContextMenu puts the action in the group
	 * and the playlist position in the item ID, and onContextItemSelected reads both back. Groups
	 * 3, 4 and 6 are written as literals at both ends and must stay in step.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	/**
	 * The ringtone request code; 2 and 3 are the notification and alarm codes.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	/**
	 * Request code for the system write-settings screen; kept apart from the storage codes 1 to 3
	 * so onActivityResult can tell this return apart and then resume the pending storage step.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Preferences specific to this activity.
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Keys in the shared "AudioActivity" preferences file; the stored values are enum constant
	 * names, so loadShuffleMode and loadRepeatMode pass them to valueOf, and renaming a constant
	 * breaks reading values saved earlier.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";

	private static boolean firstRun = true;

	private static final String PLAYER_STATE = "playerState";
	/**
	 * Keys written by savePlaybackState into this activity's own preferences (getPreferences),
	 * which are separate from the shared mode file above.
	 */
	private static final String CURRENT_TRACK = "currentTrack";

	/**
	 * Set when bindService has been called but onServiceConnected may not have run yet; it stops
	 * onStart from binding twice and lets onStop unbind a connection that never completed.
	 */
	private boolean bindRequested = false;
	/**
	 * Each flag gates both the adding of a menu item in onCreateTrackContextMenu and the action
	 * taken for it in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Read in onCreateOptionsMenu: true pins the share item to the action bar with its icon, false
	 * removes the item from the menu.
	 */
	private boolean showShareAction = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * The activity's playlist; null until built in onCreate or delivered by the playlist manager.
	 * After onServiceConnected adopts the service's instance, the activity and the service hold
	 * the same object.
	 */
	private Playlist playlist;

	/**
	 * Set in onCreateOptionsMenu only when needRefreshAction is true, and null otherwise, so the
	 * spinner methods fall back to the startProgressWhenReady flag until a menu exists.
	 */
	private MenuItem refreshItem;

	/**
	 * Cleared together with cacheService when the cache connection drops.
	 */
	private CacheLoader pendingLoad;
	/**
	 * True only when onCreate received no saved state; whichever of onServiceConnected or
	 * refreshPlaylistView first sees both a playlist and a service does the one-time autoplay
	 * check and sets it false.
	 */
	private boolean firstCreate;
	/**
	 * Set false in onPause and true in onRetainCustomNonConfigurationInstance, so it is true only
	 * between a retain call and the next pause.
	 */
	private boolean retainingInstance;

	/**
	 * Contents of the track info dialog (ID 2): showTrackInfo fills them, onSaveInstanceState and
	 * onCreate carry them across recreation, and onPrepareDialog hides every section whose string
	 * is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * URI of the last item for which no metadata came back; isNewTrackInfo compares against it so
	 * a second request for the same live stream shows the empty result without another fetch. It
	 * is volatile so a write on one thread is visible on others.
	 */
	volatile String lastBadHtml;

	/**
	 * Replaced each time dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll view.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState and reapplied
	 * by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose information is being fetched; non-null while a fetch is pending. It is saved as a
	 * parcelable, and onCreate treats a restored value as a fetch in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task; cancelled from the progress dialog's cancel listener and from
	 * onDestroy, and cleared by showTrackInfo when the result arrives.
	 */
	TrackInfoTask trackInfoTask;

	private int toolbarColor;
	/**
	 * Result of Playlist.isExpandable over the track type and file arrays; it decides whether the
	 * playlist goes through the manager, whether onStop saves it and whether onRestart refreshes
	 * ads.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps the refresh item; set together with playlistExpandable and
	 * carried in instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * start it once refreshItem is known.
	 */
	private boolean startProgressWhenReady;
	private SeekBar seekBar;
	/**
	 * The ringtone-type code (1 ringtone, 2 notification, 3 alarm) and track position carried
	 * across the asynchronous permission dialogs and the settings screen; -1 in both means nothing
	 * is pending, and every end of the flow resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemPosition = -1;
	/**
	 * View references fetched lazily with findViewById on first use; onStop and playTrackAt set
	 * some of them to null so they are looked up again.
	 */
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text given to setTrackTitle; saved in instance state, and compared with the no_track
	 * string to decide whether a stop blanks the title.
	 */
	private String statusText;
	/**
	 * Replaced in onStart with the default play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Single toast reused by showToast so a new message replaces the one on screen.
	 */
	private Toast toast = null;
	/**
	 * Both colors start at the same fixed value and are replaced by applyToolbarTheme, which runs
	 * from onCreate and again from onToolbarSwatchReady.
	 */
	private int accentColor = -536870913;
	private int normalColor = -536870913;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt binds again
	 * when it finds it false.
	 */
	private boolean serviceBound = false;
	/**
	 * Null before the first connection and after onDestroy, so nearly every method checks it
	 * before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True while the track info dialog is meant to be visible; its OK button and cancel clear it,
	 * and instance state carries it across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Set on connection and cleared on disconnect and in onStop; the context menu actions fall
	 * back to intents sent to AudioCacheService when it is null.
	 */
	private AudioCacheService cacheService;

	// Receives status updates from SetRingtoneService.
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Holds the boolean returned by bindService in onStart, so a failed bind leaves it false and
	 * onStop does not unbind.
	 */
	private boolean cacheBound;
	/**
	 * Instance-state keys; all of them share one Bundle, so their values must stay distinct.
	 */
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * Flipped on each blinker tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from background task
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	// Resource identifier of the app label used in share texts.
	int appLabelRes = -1;

	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Handles changes in audio service state, such as starting a new track or
	 * pausing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Constructs a new instance.
		 */
		public AudioServiceReceiver() {
		}

		/**
		 * Drops every broadcast unless the service is playing this activity's playlist, so events
		 * for another playlist never touch these controls. It then dispatches on the action: state
		 * changes drive the buttons, blinker and seek bar, position updates move the seek bar, and
		 * now-playing text and errors replace the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
					intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
					// valueOf needs the extra to hold the exact name of a PlaybackState constant;
					// a missing or unknown name throws.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					// A new track is loading: the title is refreshed from the service, the pause
					// button shown, any blinking stopped with the time left visible, and progress
					// reset to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Reset seek bar.
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						// updateSeekBar reads the new duration and position and schedules
						// progressUpdater while the service is playing.
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Paused: the blinker makes the current time flash until playback resumes
						// or stops.
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						// onStop sets seekBar to null, so it is looked up again before being
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Blanks the title on stop unless it already shows the no_track text,
						// which is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}
					// Redraws the rows so the playing or paused marker follows the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position extra defaults to 0 when absent and is shown both as seek
						// progress and as formatted time.
						int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
					// A missing or empty text becomes no_track. A non-empty text while the service
					// is stopped is blanked unless the title already reads no_track, the same rule
					// as the Stopped case above.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
					setTrackTitle(nowPlaying);
				} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
					// The title is replaced only when the broadcast carries an error message.
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Handles changes in playlist state, such as loading, expanding or saving a
	 * playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Constructs a new instance.
		 */
		public PlaylistManagerReceiver() {
		}

		/**
		 * Handles replies to the LOAD and EXPAND requests sent to Audio305648_PlaylistManager. The
		 * playlist is not in the intent but is read from the manager's static getCurrentPlaylist,
		 * so that value must be set before the broadcast. NOT_LOADED falls back to expanding from
		 * the track resources.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Get the playlist that was loaded and give it to this activity.
				boolean serviceIsPlayingContent = true;
				if (audioService == null) {
					serviceIsPlayingContent = false;
				} else if (audioService.getPlaylist() != null) {
					if (!audioService.getPlaylist().isSameAs(playlist)) {
						serviceIsPlayingContent = false;
					}
				}
				// Stored preferences override whatever modes the loaded playlist carries.
				Playlist.RepeatMode previousRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode previousShuffleMode = loadShuffleMode();
				Playlist tempPlaylist = Audio305648_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousShuffleMode;
					// syncPlaylistToService copies the service's current position into the new
					// playlist before the list is redrawn and the playlist is written back through
					// savePlaylist.
					syncPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					savePlaylist();

					// Hands the new playlist to the service again, because syncPlaylistToService
					// returns without doing so when the service's list neither matches nor
					// isSameAs the new one.
					if (serviceIsPlayingContent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// A paused state produces no new broadcast here, so blinking is resumed from
					// the polled service state.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No playlist came back from the load, so one is requested by expansion instead.
				expandPlaylist();
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Get the playlist that was expanded and give it to this activity.
				boolean serviceIsPlayingContent = true;
				if (audioService == null) {
					serviceIsPlayingContent = false;
				} else if (audioService.getPlaylist() != null) {
					if (!audioService.getPlaylist().isSameAs(playlist)) {
						serviceIsPlayingContent = false;
					}
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist tempPlaylist = Audio305648_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (serviceIsPlayingContent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops whether or not an expanded playlist came back.
				stopRefreshSpinner();
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305648.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305648.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Of the error statuses, only ERROR_EXPANDING is acted on, by stopping the
				// spinner; valueOf throws on a name that is not a PlaylistStatus constant.
				String statusName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Receives broadcasts from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles ringtone set succeeded/failed broadcasts from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * ServiceConnection implementation for the connection to the AudioService.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		/**
		 * Handles connection/reconnection to the AudioService.
		 *
		 * @param name Component name.
		 * @param service Binder instance.
		 */
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Connect to the audio service.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// onStop uses this flag together with bindRequested to decide whether to unbind.
			serviceBound = true;

			// Seek bar, times and buttons can be filled now that position and duration can be read
			// from the service.
			updateSeekBar();

			// A service that is already paused sends no new state broadcast on reconnection, so
			// blinking starts here from the polled state.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Sync rules: an empty service playlist or none at all receives the activity's
			// playlist; a service playlist that isSameAs the activity's is adopted as the one
			// shared instance and given to the adapter; a different non-empty playlist is left
			// playing. Autoplay is turned off in every handled case.
			if (playlist != null && audioService != null) {
				// Sync the activity and service playlists.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					if (servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else if (playlist.isSameAs(servicePlaylist)) {
						// Adopting the service's object lets index and state changes made by the
						// service show directly in the list.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							PlaylistAdapter cachedPlaylistAdapter = (PlaylistAdapter) adapter;
							cachedPlaylistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// Autoplay of the first track happens once, and only on a fresh create, since
				// firstCreate is false after recreation. Clearing it here stops
				// refreshPlaylistView from starting playback a second time. As there, a service
				// playing or paused on this same playlist is left alone.
				if (firstCreate) {
					if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
						playTrackAt(0);
					}
					firstCreate = false;
				}
			}
			// Indicators follow the stored modes rather than either playlist's fields.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		/**
		 * Handles disconnection from the AudioService.
		 *
		 * @param name Component that was disconnected.
		 */
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; playTrackAt sees it false and binds again.
			serviceBound = false;
		}
	};

	/**
	 * ServiceConnection implementation for the connection to the AudioCacheService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service through serviceReference, which is read once here.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// Points the cache service at this activity's cache file, so cache lookups and updates
			// refer to this playlist.
			cacheService.switchCache("Audio305648_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Everything that depends on the cache service is dropped with it.
			cacheBound = false;
			pendingLoad = null;
			cacheService = null;
		}
	};

	/**
	 * Controls the track position blinker.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Runs on each BlinkTimer tick and shows or hides the time from blinkVisible before
		// flipping it; starting from false, the first tick hides the time and the second shows it.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Handles updating the seek bar progress.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Re-posts itself every 1000 ms while the service reports playing, and stops scheduling
		// once it does not; a later Playing broadcast restarts the chain through updateSeekBar. A
		// position of -1 is shown as 0:00.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Queue up the next time to update the progress bar.
						int millisecsInOneSec = 1000;
						seekBar.postDelayed(progressUpdater, millisecsInOneSec);
					}
				}
			}
		}
	};

	/**
	 * Generates text for a simple intent to send a sentence like, "Now listening to
	 * AudioName (AudioArtist, AudioAlbum, AudioYear)." If the item has no title,
	 * its URI is used instead.
	 *
	 * @param trackItem Item to get text from.
	 * @return Generated text.
	 */
	private String buildListeningText(AudioItem trackItem) {
		// Builds "title (artist, album, year)" from only the non-empty parts, then appends a space
		// and the URI when the item has a URL; with no title the URI stands alone. For example,
		// title "Track", artist "Reader", no album and year "2001" give "Track (Reader, 2001)".
		// The result is then formatted through the listening_to string.
		String text = "";
		if (trackItem != null) {
			String title = trackItem.title;
			if (title != null && title.length() > 0) {
				text = title;
				String artist = trackItem.artist;
				String album = trackItem.album;
				String year = trackItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (trackItem.hasUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += trackItem.uri;
				}
			} else {
				// Without a title the URI is used as is, whether or not hasUrl is true.
				String fileName = trackItem.uri;
				if (fileName != null && fileName.length() > 0) {
					text = trackItem.uri;
				}
			}
		}
		String statusText = getString(R.string.listening_to, text);
		return statusText;
	}

	/**
	 * Requests user authority to use the write-access external storage permission.
	 *
	 * @param requestCode Request identifier: 1 for ringtone, 2 for notification
	 * 		sound, 3 for alarm sound.
	 * @param position Position of the selected track.
	 */
	private void requestStoragePermission(int requestCode, int position) {
		// Stored first so the dialog callbacks, onRequestPermissionsResult and onActivityResult
		// can read the request after the asynchronous steps.
		pendingRequestCode = requestCode;
		pendingItemPosition = position;

		int storagePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Three outcomes: when permission is already granted the sound is set at once; when a
		// rationale is due a confirm dialog comes first and OK starts the system request;
		// otherwise the system request starts directly. The system answer arrives in
		// onRequestPermissionsResult.
		if (storagePermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button continues; negative and any other button end
						// the flow and clear the pending request.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio305648.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemPosition = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemPosition = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
						handler, cancelHandler);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Permission already granted.
			switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			// The request is finished here, so nothing is left pending.
			pendingRequestCode = -1;
			pendingItemPosition = -1;
		}
	}

	/**
	 * Finishes display of track information from an AsyncTask.
	 *
	 * @param trackItem Track item to display information for.
	 * @param metadata Streamed track information, or null when there is none.
	 */
	void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
		// Clear the finished task and its track item.
		trackInfoTask = null;
		// The view work is posted to handler so it runs on the thread handler was created on; the
		// fields above are cleared first so a new request can start.
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Remove the Getting Track Info... dialog.
					removeDialog(3);

					String newline = System.getProperty("line.separator");
					// Stream details are shown only for metadata that is non-null and not the
					// shared empty instance, compared by identity. For example, item title "Radio"
					// with song title "News" becomes "Radio", two line separators, then "News".
					if (metadata != null && metadata != TrackMetadata.empty()) {
						boolean hasSubtitle = (metadata.getSongTitle().length() > 0);
						String title = trackItem.title;
						if (hasSubtitle) {
							title += newline + newline + metadata.getSongTitle();
						}

						trackInfoTitle = title;

						// A non-zero status shows as online; the listener counts and bitrate
						// follow on separate lines.
						String shoutcast = (metadata.status != 0) ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline);
						shoutcast += newline +
								getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners) +
								newline +
								getString(R.string.metadata_peak_listeners,
										metadata.peakListeners) +
								newline +
								getString(R.string.metadata_max_listeners,
										metadata.maxListeners) +
								newline +
								getString(R.string.metadata_bitrate,
										metadata.bitrate);

						trackInfoShoutcast = shoutcast;
					} else {
						String title = trackItem.title;
						trackInfoTitle = title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always blank on this path, so onPrepareDialog
					// hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					// A fresh result starts at the top of the dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// onPrepareDialog fills dialog 2 from the fields set above.
					showDialog(2);
					// A URI that yielded no metadata is remembered, so the next request for it
					// makes isNewTrackInfo return false and skips the fetch.
					if ((metadata == null || metadata == TrackMetadata.empty()) && isNewTrackInfo(trackItem.uri)) {
						lastBadHtml = trackItem.uri;
					}
				}
			});
		}
	}

	/**
	 * Updates the on-screen shuffle indicator.
	 *
	 * @param shuffleMode Playlist shuffle mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL and
		// any other value reset the shuffle icon with the normal tint.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the shuffle (playlist) mode, updates the on-screen shuffle indicator and
	 * displays toast.
	 *
	 * @param shuffleMode Playlist shuffle mode.
	 * @param toastMessage Message to show in a toast. Set to null to avoid showing
	 * 		any message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// The activity playlist is shuffled when SHUFFLE is chosen. The service playlist is
		// shuffled too, unless it already has the same order as the activity's, which is the case
		// when onServiceConnected made both the same object, so that object is not shuffled twice.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameAsLoadedPlaylist = false;
				if (playlist != null) {
					sameAsLoadedPlaylist = servicePlaylist.hasSameOrder(playlist);
				}
				if (!sameAsLoadedPlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Written with commit, which is synchronous, so loadShuffleMode sees the new value on the
		// very next call.
		SharedPreferences prefs = getSharedPreferences(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(PLAYLIST_MODE, shuffleMode.name());
				prefEditor.commit();
			}
		}
		// Callers from the options menu pass null to change the mode without a toast.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Updates the on-screen repeat indicator.
	 *
	 * @param repeatMode Repeat mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// OFF shows the repeat icon with the normal tint, ONE_TRACK the repeat-one icon with the
		// accent tint, ALL_TRACKS the repeat icon with the accent tint, and anything else falls
		// back to the OFF look.
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(Audio305648.this, R.attr.colorPrimary));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the repeat mode and updates the on-screen repeat indicator.
	 *
	 * @param repeatMode A repeat mode value.
	 * @param toastMessage Message to show in a toast. Set to null to avoid showing
	 * 		any message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// Same order as setShuffleMode: service, activity playlist, indicator, stored preference,
		// then an optional toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(REPEAT_MODE, repeatMode.name());
				prefEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Displays a confirmation dialog.
	 *
	 * @param message Message to show.
	 * @param clickListener Listener for the button clicks.
	 * @param cancelListener Listener for cancelling the dialog.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument; back or
		// an outside touch goes to the cancel listener instead.
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, clickListener)
						.setNegativeButton(android.R.string.cancel, clickListener)
						.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Shows the correct version of the play and pause buttons.
	 *
	 * @param show To show the pause button and hide the play button, set to true;
	 * 		otherwise, set to false.
	 */
	private void updatePlayPauseButtons(boolean show) {
		// The pause button shows only when asked for and the service is playing this playlist. If
		// the service is playing another playlist, show true still leaves the play button visible.
		if (show && isPlayingCurrentPlaylist()) {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks whether a cached copy of the given item exists on disk.
	 *
	 * @param uri Item URI.
	 * @return True if the cached file exists; otherwise, false.
	 */
	private boolean isCachedFilePresent(String uri) {
		// The checks short-circuit, so with no cache service or an empty URI the file system is
		// not touched and the result is false.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	private boolean isNewTrackInfo(String html) {
		// True for any non-null URI other than the last one that produced no metadata; with
		// lastBadHtml null, every non-null URI counts as new.
		boolean isNewInfo = (html != null && !html.equals(lastBadHtml));
		return isNewInfo;
	}

	/**
	 * Shows a toast message, reusing a single toast so a new message replaces the
	 * old one.
	 *
	 * @param message Message to show.
	 */
	private void showToast(String message) {
		// Null or empty messages are ignored; setText on the one reused toast replaces a message
		// on screen instead of queueing another.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Returns true if changing system settings is allowed; otherwise, returns false.
	 *
	 * @return True if changing system settings is allowed; otherwise, false.
	 */
	@TargetApi(23)
	private boolean canWriteSettings() {
		// Before API 23 there is no runtime setting to check, so writing is treated as allowed.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Requests ability to change system settings.
	 *
	 * @param requestCode Request identifier.
	 * @param position Position in the playlist of the selected track.
	 */
	@TargetApi(23)
	private void requestWriteSettingsPermission(int requestCode, int position) {
		// Stored first because the answer comes back through onActivityResult after the system
		// screen closes.
		pendingRequestCode = requestCode;
		pendingItemPosition = position;

		DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Opens the system screen for this package; onActivityResult re-checks
					// canWriteSettings instead of reading the result code.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" +
							"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingItemPosition = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				handler, cancelHandler);
	}

	/**
	 * Copies the current track position of the service into the given playlist
	 * and hands the playlist to the service.
	 *
	 * @param playlist Playlist to sync.
	 */
	private void syncPlaylistToService(Playlist playlist) {
		// Copies the service's current position into the given playlist, then hands that playlist
		// to the service. When the service playlist neither matches the activity's playlist field
		// nor isSameAs the given one, the method returns and the service keeps its own list.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					// The service's index is kept only if it points at the item the service is
					// actually playing. Otherwise the current item is looked up in the given
					// playlist by item and then by URI; for example, an item that was at 3 and now
					// sits at 5 gives index 5, and an item not found gives -1, which is not
					// applied.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the adapter can mark the current row the same
				// way the service sees it.
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Sets track duration time.
	 *
	 * @param duration Formatted duration time string.
	 */
	private void setTotalTime(String duration) {
		// The view is looked up once and cached.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(duration);
		}
	}

	/**
	 * Applies colors to views on the toolbar.
	 *
	 * Sets the active and inactive colors used with some ImageView widgets on the
	 * toolbar.
	 *
	 * @param toolbarColor Toolbar color, or -1 to take it from the toolbar theme.
	 */
	private void applyToolbarTheme(int toolbarColor) {
		// The accent is either the given color or the primary color of the toolbar theme; with -1
		// and no theme attribute (ID 0), the previous accent value is kept.
		if (toolbarColor == -1) {
			// No color given; take it from the toolbar theme.
			int temp = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (temp != 0) {
				this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, temp));
			}
		} else {
			this.accentColor = toolbarColor;
		}
		// normalColor equals the accent unless the toolbar theme supplies a secondary color, which
		// the indicator methods then use for the off state.
		normalColor = accentColor;
		int temp = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (temp != 0) {
			normalColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, temp), accentColor);
		}
		// Transport buttons and time labels take the accent color; the shuffle and repeat
		// indicators take the normal color.
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(accentColor);
		}
	}

	/**
	 * Set the selected track as a ringtone.
	 *
	 * @param position Item position in the playlist.
	 * @param ringtoneType Type of tone to set. Use RingtoneManager.TYPE_* constants.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		// Checks in order: external storage is mounted, a playlist exists, the position is valid,
		// the item is not a live stream, and the device has telephony unless the type is not a
		// ringtone. For example, a device with PHONE_TYPE_NONE asking for a ringtone gets the
		// unable_to_set_ringtone_on_wifi toast, while an alarm sound is still allowed.
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						// getRingtoneTypeName throws for anything but the three RingtoneManager
						// types.
						String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeName),
								Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						// Start a service to configure the current track as the selected ringtone. The activity
						// receives status via a SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the track's current time.
	 *
	 * @param time Formatted time string.
	 */
	private void setCurrentTime(String time) {
		// The view is looked up once and cached.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Plays the track at the selected playlist position.
	 *
	 * @param position Item position in the playlist.
	 */
	private void playTrackAt(int position) {
		// The index is set on the playlist, but the item is read through the adapter, which shows
		// the same playlist. With no adapter item at the position, or no service yet, nothing is
		// sent to the service.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null) {
			PlaylistAdapter cachedPlaylistAdapter = (PlaylistAdapter) adapter;
			selectedItem = cachedPlaylistAdapter.getItem(position);
		}
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				// The service plays the track at this index of the playlist it was just given.
				intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", position);
				startService(intent);

				// Update the on-screen seek bar and track time.
				trackTitleView = null;
				// trackTitleView is nulled just above so the next updateSeekBar rewrites the title
				// from the service. When not bound, the play intent is also used to bind, and
				// onServiceConnected runs updateSeekBar later.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Gets the event name for analytics.
	 *
	 * @return Event name.
	 */
	private static String getEventName() {
		// Returns "audio_event".
		String event = "Audio";
		return event.toLowerCase() + "_event";
	}

	/**
	 * Gets a descriptive name for the selected ringtone type.
	 *
	 * @param ringtoneType Assigned ringtone type.
	 * @return Descriptive name.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		// Maps the three RingtoneManager types to display strings and throws
		// IllegalArgumentException for any other value.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track resources.
	 */
	private void expandPlaylist() {
		// Publishes an empty playlist shell with this playlist's ID, stored modes and owner class
		// through the manager's static setter. The track resource array IDs travel in the intent,
		// and the manager expands the tracks into that shell. The reply comes back as
		// PLAYLIST_EXPANDED or an error broadcast.
		Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305648.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio305648_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio305648/playlist_788346_504518_305648";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist tempPlaylist = expander.build();
		Audio305648_PlaylistManager.setCurrentPlaylist(tempPlaylist);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305648_track_files);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305648_track_titles);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305648_track_descriptions);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305648_track_types);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305648_playlist.json");
		// Asks the manager to write the expanded playlist to the JSON file, which is why the
		// EXPANDED branch of the receiver does not save it.
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until the receiver gets a reply or onStop stops it.
		startRefreshSpinner();
	}

	/**
	 * Refreshes display of the playlist recycler.
	 */
	private void refreshPlaylistView() {
		// Creates the adapter on the first call and afterwards only swaps in the current playlist;
		// recyclerView must already have its layout manager from onCreate.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				RecyclerView.Adapter adapter =
						new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305648);
				recyclerView.setAdapter(adapter);
			} else {
				// Update the source playlist.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					PlaylistAdapter cachedPlaylistAdapter = (PlaylistAdapter) adapter;
					cachedPlaylistAdapter.setPlaylist(playlist);
				}
			}

			// Restore the scroll position, which is stored in the activity's preferences.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// The scroll index written by savePlaybackState; 0 when nothing was saved.
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// One-time autoplay on a fresh create once the service is connected: the first track
			// plays if the service is stopped, or paused on another playlist. A service actively
			// playing another playlist is left alone, and firstCreate is cleared either way.
			if (firstCreate && playlist != null && audioService != null) {
				boolean currentPlaylistIsBeingPlayed = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !currentPlaylistIsBeingPlayed)) {
					playTrackAt(0);		// Start the first track.
				}
				firstCreate = false;
			}
		}
	}

	/**
	 * Gets repeat mode from saved state or, if none is saved, from the loaded
	 * playlist or the service.
	 *
	 * @return A repeat mode value.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		// The stored name wins, and a missing key yields OFF; valueOf throws on a stored name that
		// is not a constant. The playlist, service and OFF fallbacks apply when no preferences
		// object comes back.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Gets shuffle (playlist) mode from saved state or, if none is saved, from the
	 * loaded playlist or the service.
	 *
	 * @return Playlist shuffle mode.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		// Same order as loadRepeatMode: stored name, defaulting to SEQUENTIAL, then the playlist,
		// the service, and SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the list position and playback state so they can be restored later.
	 */
	private void savePlaybackState() {
		// Runs from onPause and before a refresh; nothing is saved while layoutManager is still
		// null.
		if (layoutManager != null) {
			// Save the scroll position so that the user doesn't have to scroll all the way
			// back to where they were when they return to the list.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION comes back when no row is fully visible, for example with an empty list. It is
			// stored as 0 so scrollToPosition later gets a valid index.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefEditor = prefs.edit();
				if (prefEditor != null) {
					prefEditor.putInt("listIndex", listIndex);
					// The playback state and current index are written only when a playlist
					// exists.
					if (playlist != null) {
						prefEditor.putString(PLAYER_STATE, playlist.playbackState.name());
						prefEditor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					prefEditor.commit();
				}
			}
		}
	}

	/**
	 * Checks if the loaded playlist is the same one being streamed.
	 *
	 * @return True if the loaded playlist is being streamed; otherwise, false.
	 */
	private boolean isPlayingCurrentPlaylist() {
		// The gate used throughout: a service exists, a playlist exists, and the two playlists are
		// the same; a service with no playlist fails the isSameAs test.
		return (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Start showing the spinner on the refresh action.
	 */
	private void startRefreshSpinner() {
		// When the menu does not exist yet, the request is recorded so onCreateOptionsMenu can
		// start the spinner later.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stop showing the spinner on the refresh action.
	 */
	void stopRefreshSpinner() {
		// Clearing the flag as well stops a later menu creation from restarting a spinner that was
		// meant to end.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private boolean hasTelephony() {
		// Assumes telephony when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
		// none.
		boolean hasTelephony = true;
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	/**
	 * Updates the seek bar position based on the position of the streaming service.
	 */
	private void updateSeekBar() {
		// Always looks the seek bar up again, which picks up the view after onStop cleared it. The
		// bar is enabled only while the service plays this playlist; otherwise it is disabled and
		// nothing else changes.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The maximum is the track duration, so seek progress and the position from
					// the service share one scale.
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when trackTitleView was cleared, which happens
					// in playTrackAt and onStop.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// Starts the progressUpdater chain, which keeps itself going while playback
					// continues.
					if (audioService.isPlaying()) {
						// Queue up the next time to update the progress bar.
						int millisecsInOneSec = 1000;
						seekBar.postDelayed(progressUpdater, millisecsInOneSec);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only changes made by the user seek the service, so setProgress calls
						// driven by broadcasts do not loop back into seekTo; seeking also requires
						// the service to be playing this playlist.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Saves a playlist.
	 */
	private void savePlaylist() {
		// The manager reads the playlist from its static current value, so it is set before the
		// service starts; the manager writes the JSON file and replies with PLAYLIST_SAVED.
		Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305648.PlaylistManager.action.SAVE",
				null,
				this,
				Audio305648_PlaylistManager.class);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305648_playlist.json");
		Audio305648_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Plays the track that was clicked in the list.
	 *
	 * @param position Item position in the playlist.
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Fills the context menu of a track.
	 *
	 * @param menu Context menu to fill.
	 * @param position Item position in the playlist.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The item ID of every entry is the playlist position and the group selects the action;
		// the info entry (group 6) is added only for a non-null item, and the ringtone entry only
		// on devices with telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Get the title to use for analytics for the current activity.
	 *
	 * @return Analytics activity title.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio305648_activity_title);
	}

	/**
	 * Get the type to use for analytics for the current activity.
	 *
	 * @return Analytics activity type.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Returns whether this activity handles a custom window color.
	 *
	 * @return False.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * This method returns a list of the parent's class names.
	 *
	 * @return List of the parent's class names.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Get detail activity mode.
	 *
	 * @return Detail activity mode.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Get parent reachable mode.
	 *
	 * @return Parent reachable flag.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Get toolbar enabled mode.
	 *
	 * @return Toolbar enabled flag.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen: if writing is now allowed and a request is
		// pending, the flow goes on to the storage permission step with the saved code and
		// position. For example, alarm (3) on a track leads from the settings screen to
		// requestStoragePermission(3, position); otherwise the pending request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemPosition != -1) {
					requestStoragePermission(pendingRequestCode, pendingItemPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles button click events.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the activity playlist to the service and starts the track at its current
			// index, or at 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
					intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service only when it plays this playlist;
				// otherwise only the activity playlist's index moves and the list is redrawn,
				// without starting playback.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else {
					// Update UI.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else {
					// Update UI.
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle is based on the stored mode, not on the playlist field.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					// Turn shuffle on and display a quick toast.
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					// Turn shuffle off and display a quick toast.
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Handles track context menu events.
	 *
	 * @param item Selected menu item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item ID carries the playlist position set in onCreateTrackContextMenu; -1 means the
		// item did not come from that menu and goes to the base class.
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			// The sound-setting actions first need permission to change system settings on API 23
			// and later, then storage permission, and both steps carry the same code, 1, 2 or 3.
			case MENU_GROUP_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
					}
				}
				handled = true;
				break;

			case MENU_GROUP_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				handled = true;
				break;

			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				handled = true;
				break;

			case 4:
				if (shareMenuEnabled) {
					// The share entry sends plain text built by buildListeningText; the app label
					// resolved in onCreate is the fallback when that text is empty.
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String text = buildListeningText(selectedItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ColorResolver.resolve(this, appLabelRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				handled = true;
				break;

			// Stores the item and shows progress dialog 3; onPrepareDialog then starts the fetch
			// for trackInfoItem.
			case 6:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						boolean gettingStreamedInfo = trackItem.type.isLiveStream();
						trackInfoItem = trackItem;
						showDialog(3);
					}
				}
				handled = true;
				break;

			// Download and autoplay: the call goes straight to the bound cache service, or as a
			// DOWNLOAD intent when it is not bound. Live streams and items that are not cacheable
			// are skipped.
			case 11:
				if (playlist != null) {
					// Download the item and play it when done.
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null &&
							trackItem.isCacheable() &&
							!trackItem.type.isLiveStream()) {
						if (cacheService != null) {
							// The third argument pairs with the intent's AUTOPLAY extra: true
							// here, false in the download-only group 12.
							cacheService.downloadItem(trackItem.uri, false, true);
						} else {
							Intent intent = new Intent(
									"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				handled = true;
				break;

			case 12:
				if (playlist != null) {
					// Download the item.
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null &&
							trackItem.isCacheable() &&
							!trackItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadItem(trackItem.uri, false, false);
						} else {
							Intent intent = new Intent(
									"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				handled = true;
				break;

			// Cancelling needs the bound cache service; there is no intent fallback for it.
			case 13:
				if (playlist != null &&
						cacheService != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				handled = true;
				break;

			case 14:
			case 15:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// Pause (16) and stop (17) act only on the row that is the current track of the
			// playlist the service is playing.
			case 16:
				if (audioService != null &&
						playlist != null) {
					boolean currentPlaylistIsBeingPlayed = playlist.isSameAs(audioService
							.getPlaylist());
					currentPlaylistIsBeingPlayed = currentPlaylistIsBeingPlayed && playlist.isCurrentIndex(position);
					if (currentPlaylistIsBeingPlayed) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;

			case 17:
				if (audioService != null &&
						playlist != null) {
					boolean currentPlaylistIsBeingPlayed = playlist.isSameAs(audioService
							.getPlaylist());
					currentPlaylistIsBeingPlayed = currentPlaylistIsBeingPlayed && playlist.isCurrentIndex(position);
					if (currentPlaylistIsBeingPlayed) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;

			// Reset: when the row is the current track of the playlist being played it is first
			// rewound to 0. The item's cached size is then set to 0 through the bound cache
			// service, and the list is redrawn only when something changed.
			case 18:
				if (audioService != null &&
						playlist != null) {
					boolean updateUI = false;

					boolean currentPlaylistIsBeingPlayed = playlist.isSameAs(audioService
							.getPlaylist());
					currentPlaylistIsBeingPlayed = currentPlaylistIsBeingPlayed && playlist.isCurrentIndex(position);
					if (currentPlaylistIsBeingPlayed) {
						// This is the current track of the playlist being played. Rewind it
						// before resetting the item.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(position), 0);
						}
						updateUI = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(position), 0);
						updateUI = true;
					}
					if (updateUI) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;

			// Deletes the cached copy, directly or through a DELETE intent when the cache service
			// is not bound.
			case 19:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(trackItem.uri);
						} else {
							Intent intent = new Intent(
									"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
					}
				}
				handled = true;
				break;

			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			// Let the base class handle the item selection choice.
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Performs initialization when an activity is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the controls are inflated before their buttons are looked up, and the
		// recycler and layout manager exist before anything calls refreshPlaylistView; the saved
		// state is restored before firstCreate and the playlist source are decided.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio305648_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the ID from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Later code uses recyclerView without null checks, so the layout must contain this view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// The size of the recycler view does not depend on its content.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelRes == -1) {
			// Lazy extraction of label resource identifier (for share actions).
			appLabelRes = ColorResolver.resolve(this);
		}

		boolean gettingTrackInfo = false;
		// gettingTrackInfo is true when the info dialog was showing or a fetch was pending, and it
		// forces the playlist load below to use a maximum age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			gettingTrackInfo = showingTrackInfo;
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			// The last title is shown at once, before the service connects.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// Remember whether this is a fresh start.
		firstCreate = (savedInstanceState == null);

		// If the manager is already working, for example across a rotation, no new LOAD is sent;
		// its reply reaches the receiver registered in onStart. The expandable flags are computed
		// only on a fresh start and otherwise come from the saved state.
		if (Audio305648_PlaylistManager.isLoading(this)) {
			// The playlist manager already holds a playlist.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio305648_track_types, R.array.Audio305648_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio305648_PlaylistManager.isExpanding(this)) {
				// Start showing a spinner if the service is currently expanding the playlist.
				startRefreshSpinner();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio305648_track_types, R.array.Audio305648_track_files);
			if (playlistExpandable) {
				// The playlist is expandable. Try to load the saved version of the
				// playlist.
				needRefreshAction = true;
				// 24 × 60 × 60000 = 86,400,000 ms, passed to the manager as MAX_AGE_MILLISECS, or
				// 0 while track info is being shown or fetched.
				long maxAgeMillis = 24 * 60 * 60000;
				if (showingTrackInfo || gettingTrackInfo) {
					maxAgeMillis = 0;
				}
				Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305648.PlaylistManager.action.LOAD",
						null,
						this,
						Audio305648_PlaylistManager.class);
				intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305648_playlist.json");
				intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(intent);
			} else {
				// Build the playlist directly from the track resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio305648/playlist_788346_504518_305648";
				expander = expander.addTracks(this,
						R.array.Audio305648_track_files,
						R.array.Audio305648_track_titles,
						R.array.Audio305648_track_descriptions,
						R.array.Audio305648_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}

		// The hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.initialize();

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means the colors are taken from the toolbar theme until onToolbarSwatchReady supplies
		// real ones.
		applyToolbarTheme(-1);
	}


	/**
	 * Creates and returns a dialog.
	 *
	 * @param dialogId Dialog identifier.
	 *
	 * @return New dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		// Dialog 2 shows the track information, whose contents onPrepareDialog fills; dialog 3 is
		// the indeterminate progress shown while it is fetched.
		Dialog dialog = null;
		switch (dialogId) {
		case 2:
			// Always create a new dialog so that we don't have to implement a
			// mechanism to update existing dialog contents.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the task and removes the dialog, so
					// the next showDialog(3) builds a fresh one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		return dialog;
	}

	/**
	 * Creates the options menu.
	 *
	 * @return True if the menu was created; otherwise, false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The refresh item survives only when needRefreshAction is true, and a spinner requested
		// before the menu existed is started now.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Frees resources when an activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		// Unbinding and receiver removal happen in onStop; here only the info task is cancelled
		// and the references are dropped.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Handles action bar item selections.
	 *
	 * @param item Menu item that was selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId == R.id.goto_current_track) {
			// Show a toast.
			Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
		} else if (itemId == R.id.refresh) {
			// The scroll position is saved before expansion so refreshPlaylistView can restore it
			// when the expanded playlist arrives.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (itemId == R.id.share) {
			// Create and send an intent for sharing what is being listened to.
			String text = "";
			// Share text prefers the service's now-playing text, unless it is empty or no_track,
			// followed by the current item's URI when it has a URL. Next comes the activity
			// playlist's current item, and finally the activity title.
			if (audioService != null &&
					audioService.hasTrack()) {
				String itemText = audioService.getNowPlayingText();
				if (itemText != null && itemText.length() > 0 &&
						!itemText.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, itemText);
				}
				AudioItem trackItem = audioService.getCurrentItem();
				if (trackItem != null &&
						trackItem.hasUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += trackItem.uri;
				}
			} else if (playlist != null &&
					playlist.getCurrentIndex() != -1) {
				AudioItem trackItem = playlist.getCurrentItem();
				text = buildListeningText(trackItem);
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, getString(R.string.Audio305648_activity_title));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
		} else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		// The base class handles the item only when no branch here marked it handled.
		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Saves the list position when this Activity is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and playback state are saved on every pause, so the list reopens
		// where it was left.
		savePlaybackState();

		// Set again in onRetainCustomNonConfigurationInstance().
		retainingInstance = false;
	}

	/**
	 * Configures a dialog prior to being shown.
	 *
	 * @param dialogId Dialog identifier.
	 * @param dialog Object of type Dialog to prepare.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		// For dialog 2, each of the artist, album, year, shoutcast and description sections shows
		// its heading, line and text only when its string is non-empty, and hides all three
		// otherwise; an empty title falls back to track_has_no_title.
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has been laid
								// out and its content has a height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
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
		} else if (dialogId == 3) {
			// For dialog 3 the fetch starts here. A live stream is fetched only when its URI
			// differs from the last one that yielded nothing; otherwise the empty result is shown
			// at once. Other items are read from assets or fetched from their URI by background
			// tasks.
			if (trackInfoItem != null) {
				if (trackInfoItem.type.isLiveStream()) {
					// Get metadata in a background thread.
					final AudioItem trackItem = trackInfoItem;
					if (isNewTrackInfo(trackItem.uri)) {
						trackInfoItem = trackItem;
						RemoteTrackInfoTask.Listener onStreamedTrackHandler = new Audio305648TrackCallback(this, trackItem);
						StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(onStreamedTrackHandler);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { trackItem.uri });
					} else {
						showTrackInfo(trackItem, TrackMetadata.empty());
					}
				} else {
					// Get metadata in a background thread.
					final AudioItem trackItem = trackInfoItem;
					trackInfoItem = trackItem;
					TrackInfoListener onStreamedTrackHandler = new Audio305648TrackInfoListener(this, trackItem);
					if (trackItem.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(onStreamedTrackHandler);
						trackInfoTask = assetTask;
						try {
							String fileName = trackItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Asset paths get the playlist folder as a prefix; for example, folder
							// "audio" and URI "a.mp3" open "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor assetFileDescriptor =
									getAssets().openFd(fileName);
							assetTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
						} catch (IOException ioe) {
							// A missing asset clears the pending task and item and posts a toast
							// naming the file, with an empty name in place of a null URI.
							ioe.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Remove the Getting Track Info... dialog.
										removeDialog(3);

										String message;
										try {
											String pathName = trackItem.uri;
											if (pathName == null) {
												pathName = "";
											}
											message = getString(R.string.track_info_file_not_found, pathName);
										} catch (Exception ex) {
											message = getString(R.string.track_info_not_available);
										}

										// Set the user message.
										Toast.makeText(Audio305648.this,
												message,
												Toast.LENGTH_LONG).show();

										isNewTrackInfo(trackItem.uri);
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(onStreamedTrackHandler);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { trackItem.uri });
					}
				}
			} else {
				// With no item to look up, the progress dialog is removed at once and a
				// not-available toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Remove the Getting Track Info... dialog.
							removeDialog(3);

							// Set the user message.
							Toast.makeText(Audio305648.this,
									R.string.track_info_not_available,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the current shuffle and repeat modes in the options menu.
	 *
	 * @return True to show the menu; otherwise, false.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check marks are set from the stored modes each time the menu is prepared, so they follow
		// changes made through the indicator buttons.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				int itemIdToCheck;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemIdToCheck = R.id.shuffle_mode_off;
				} else {
					itemIdToCheck = R.id.shuffle_mode_on;
				}
				MenuItem item = subMenu.findItem(itemIdToCheck);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				int itemIdToCheck = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					itemIdToCheck = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemIdToCheck = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemIdToCheck = R.id.repeat_mode_all;
					break;
				default:
					itemIdToCheck = R.id.repeat_mode_off;
				}
				MenuItem item = subMenu.findItem(itemIdToCheck);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * Handles user option selections from a permission request prompt.
	 *
	 * @param requestCode Request identifier: 1 for ringtone, 2 for notification
	 * 		sound, 3 for alarm sound.
	 * @param permissions Permissions that were approved or denied.
	 * @param grantResults Results for each permission.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// A granted result sets the sound for the saved position; a denial does nothing visible.
		// Every outcome clears the pending request.
		switch (requestCode) {
		case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted.
				setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted.
				setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted.
				setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingItemPosition = -1;
	}

	/**
	 * Performs tasks that are executed only after the activity has been moved
	 * from the stopped state to the started state.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are refreshed on restart only for an expandable playlist.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	/**
	 * Restores instance state, such as views and selections.
	 *
	 * @param savedInstanceState Saved instance state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Get a retainable instance that should be used when recreating this activity.
	 *
	 * @return The instance retained by the base class.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves instance state, such as views and selections.
	 *
	 * @param outState Bundle to hold saved instance state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A pending fetch item is saved so onCreate can treat it as a fetch in progress.
		if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Performs initialization right before an activity becomes visible and is
	 * called after onCreate().
	 */
	@Override
	protected void onStart() {
		// Binds the audio service with its START action unless a bind is already done or pending,
		// binds the cache service, and registers each receiver whose field is null after onStop.
		// The final updateSeekBar disables the seek bar if the service has not connected yet.
		super.onStart();

		// Get the player type to use when playing audio files.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// Records bindService's result so onStop unbinds only a binding that was accepted.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305648.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305648.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305648.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Performs tasks that are called when this Activity is no longer visible to the
	 * user.
	 */
	@Override
	protected void onStop() {
		// Mirrors onStart: it saves an expandable playlist unless the manager is already saving,
		// cancels the cache sync, unbinds both services, unregisters the receivers and resets the
		// on-screen state.
		super.onStop();
		if (playlistExpandable) {
			if (!Audio305648_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Also unbinds when the bind was only requested, since the connection was registered with
		// bindService even if onServiceConnected has not run.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cleared so the next start looks the views up again and updateSeekBar rewrites the title.
		trackTitleView = null;
		seekBar = null;
		// onServiceConnected starts the blinking again after the restart when playback is paused.
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// Stopping the spinner also clears startProgressWhenReady, so a stale request does not
		// survive the stop.
		stopRefreshSpinner();
	}

	/**
	 * Notifies the view that a toolbar color has been determined.
	 *
	 * @param toolbarColor Toolbar color.
	 * @param accentColor Accent color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		// A toolbar color of -1 leaves the controls' background alone; the accent color always
		// goes to applyToolbarTheme, which treats -1 as a request to use the theme color.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controlsView =
					(LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(this.toolbarColor);
			}

		}
		applyToolbarTheme(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Sets the content view.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets the now-playing status text.
	 *
	 * @param text Text to show.
	 */
	private void setTrackTitle(String text) {
		// statusText is kept even when the view is missing, so instance state still saves the
		// latest text.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Brings the cache state of the playlist items in line with the files on disk
	 * and the state of the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground reads the activity's playlist, cache
		 * service and audio service from the background thread.
		 */
		Audio305648 activity;

		/**
		 * Goes through every playlist item until cancelled. It clears the complete flag when
		 * storage is unavailable or the cached file is missing, downloads QUEUED items when
		 * CachePreferences.isAutoDownloadEnabled() is true, and marks PLAYING or STREAMING items
		 * STOPPED unless they are the service's current item. The current item is then set to
		 * STREAMING, PLAYING or PAUSED from the service. Without an audio service only the
		 * completeness check runs, and the result reports whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageAvailable = CachePreferences.isStorageAvailable();
				boolean networkAvailable = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in when another playlist is playing, so isSameAs
					// always has a non-null item to compare with.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							boolean isCurrentItem = trackItem.isSameAs(currentItem);
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.complete && !(storageAvailable && activity.isCachedFilePresent(uri))) {
									activity.cacheService.setItemComplete(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
										activity.cacheService.downloadItem(trackItem.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (activity.cacheService.containsItem(uri) && activity.cacheService.getCacheItem(uri).complete
									&& !(storageAvailable && activity.isCachedFilePresent(uri))) {
								activity.cacheService.setItemComplete(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread and redraws the list only when the task was not cancelled and some
		 * cache state changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
