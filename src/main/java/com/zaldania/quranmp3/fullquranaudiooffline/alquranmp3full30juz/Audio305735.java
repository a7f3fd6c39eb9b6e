/*
 * Shows one playlist of audio tracks with transport buttons, a seek bar and shuffle and repeat
 * toggles, and drives a bound playback service mostly through start-service intents. The playlist
 * is either built at once from resource arrays or loaded, expanded and saved by a playlist manager
 * service that answers through broadcasts, while a bound cache service handles downloads. The
 * playlist, audioService and cacheService fields are shared by every path, and autoLoadPending
 * lets whichever of service connection and playlist arrival comes last start track 0. onStart
 * binds and registers receivers, and onStop undoes this and saves the playlist.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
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

/**
 * The three interfaces let the playlist adapter report row taps and build per-row context menus
 * here, while every transport button and mode indicator shares the one onClick handler.
 */
public class Audio305735 extends AndromoActivity
	implements View.OnClickListener,
	           PlaylistAdapter.ItemClickListener,
	           PlaylistAdapter.OnTrackContextMenuListener {
	/**
	 * Handed to the playlist manager in the LOAD, EXPAND and SAVE intents, so all three operations
	 * read and write the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio305735_playlist.json";
	/**
	 * Passed to switchCache as soon as the cache service connects, which selects this screen's
	 * cache data file within the shared service.
	 */
	private static final String CACHE_FILENAME = "Audio305735_cache.dat";

	/**
	 * Values 1 to 3 serve both as runtime permission request codes and as pendingRequestCode
	 * values; requestStoragePermission and onRequestPermissionsResult map each one to a
	 * RingtoneManager sound type.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult checks for it and then
	 * resumes the storage step with the saved pending pair.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids of the managed dialogs; showing DIALOG_TRACK_INFO_PROGRESS makes onPrepareDialog start
	 * the metadata fetch, and its result later replaces it with DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, the maximum age sent with the playlist LOAD request
	 * unless track info was open or pending, in which case zero is sent instead.
	 */
	private static final long ONE_DAY_MILLISECS = 1000L * 60L * 60L * 24L;

	/**
	 * Preferences file holding the shuffle and repeat modes as enum names; getShuffleMode and
	 * getRepeatMode parse them back with valueOf, so a stored name that matches no enum constant
	 * throws.
	 */
	private static final String SHARED_PREFS_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * True when the track resources need the playlist manager service; it chooses between loading
	 * and in-place building in onCreate, survives recreation in the saved state, and gates saving
	 * in onStop and the ad refresh in onRestart.
	 */
	private boolean playlistExpandable;

	private static boolean isFirstRun = true;
	/**
	 * Set only when onCreate sees no saved state, so a screen recreated after rotation does not
	 * restart track 0 on its own.
	 */
	private boolean autoLoadPending;

	protected RecyclerView playlistRecycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Track info dialog contents, filled by showTrackInfo, saved and restored across recreation,
	 * and read by onPrepareDialog; trackInfoScrollY restores the dialog's scroll position.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * with the instance state and compared with the no_track string to decide whether a stop
	 * should blank the title.
	 */
	private String statusText;

	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Records that refresh progress was requested before the refresh menu item existed;
	 * onCreateOptionsMenu replays it once the item is found, and it is saved across recreation.
	 */
	private boolean refreshPending;

	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; most methods check it
	 * for null because the bind completes asynchronously after onStart.
	 */
	private AudioService audioService;
	/**
	 * Non-null only while the cache service is connected; context menu actions fall back to
	 * start-service intents when it is null.
	 */
	private AudioCacheService cacheService;
	/**
	 * The playlist this screen shows; it may be replaced by the service's own instance on connect,
	 * or by the manager's result on load or expand.
	 */
	private Playlist playlist;

	private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;

	/**
	 * showingTrackInfo is true from showTrackInfo until the info dialog is dismissed or cancelled;
	 * trackInfoItem is the item whose info is being fetched and is saved so the fetch can restart
	 * after recreation; trackInfoTask is the running fetch, which cancelling the progress dialog
	 * stops.
	 */
	boolean showingTrackInfo;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URL whose last metadata fetch returned nothing; isNewUrl compares against it so the
	 * same stream is not queried again. Being volatile, a write by one thread is visible to reads
	 * on others.
	 */
	volatile String lastBadUrl;

	/**
	 * Keeps the refresh menu action for an expandable playlist; set in onCreate and restored from
	 * the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheLoader pendingRequest;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and searched again by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * Toolbar swatch color, also applied as the background of the control panel.
	 */
	private int toolbarColor;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved; onCreate resolves it once through ColorResolver, and the share
	 * action passes it back to ColorResolver when a track yields no text.
	 */
	int fallbackTitleKind = -1;

	/**
	 * -1 means no permission request is pending; it is always set together with pendingTrackIndex.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Replaced in onStart with the default play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is kept and its text replaced, so quick taps on the mode indicators update the
	 * visible toast instead of queueing several.
	 */
	private Toast toast = null;
	/**
	 * Placeholders until applyToolbarTheme runs at the end of onCreate; accentColor tints active
	 * controls and idleTint tints the shuffle and repeat indicators while they are off.
	 */
	private int accentColor = -536870913;
	private int idleTint = -536870913;
	/**
	 * serviceBindRequested is set as soon as bindService is called, before the connection arrives,
	 * so onStart and playTrack do not bind twice; onStop unbinds when either flag is set and
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Visibility switches for the context menu entries and the toolbar share action.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	/**
	 * Phase of the paused-state blink; each tick shows the current time view when true and hides
	 * it when false, then flips.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables, such as
	 * track info results arriving from background tasks, run on the UI thread.
	 */
	private final Handler MAIN_HANDLER = new Handler();
	private int displayRotation = -1;

	/**
	 * Connection for the playback service; on connect it settles which playlist the service and
	 * the screen share, then refreshes the controls and indicators.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			ServiceBinder playbackBinder;
			playbackBinder = (ServiceBinder) binder;
			// The binder carries the service through serviceReference, and get() returns the
			// instance used for all direct calls in this class.
			audioService = (AudioService) playbackBinder.serviceReference.get();
			serviceBound = true;
			updateProgressUi();

			// Resumes the blinking time display when the screen reconnects to paused playback,
			// since onStop stopped it.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startStatusBlink();
			}

			// Three cases: an empty service takes this playlist without playing; a service already
			// holding the same playlist is kept, and its instance is adopted here and in the
			// adapter so indexes and state agree; a service on another playlist is left as it is.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter =
								(PlaylistAdapter) playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// autoLoadPending is true only on a fresh create. Whichever of onServiceConnected
				// and refreshPlaylistView first has both a playlist and the service starts track 0
				// and clears the flag. As there, a service playing or paused on this same playlist is left
				// alone.
				if (autoLoadPending) {
					if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
						playTrack(0);
					}
					autoLoadPending = false;
				}
			}

			// The indicators are redrawn from the stored modes once the service is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; the audioService reference remains until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service; it is told which cache file to use before any other call.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName,
		                                     IBinder binder) {
			ServiceBinder cacheBinder =
					(ServiceBinder) binder;
			cacheService = (AudioCacheService) cacheBinder.serviceReference.get();
			cacheBound = true;
			cacheService.switchCache(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// pendingRequest is dropped along with the service.
			cacheBound = false;
			cacheService = null;
			pendingRequest = null;
		}

	};

	/**
	 * Blink callback for paused playback, started by startStatusBlink and stopped by
	 * stopStatusBlink. For example blinkOn false hides the time view and sets blinkOn true, so the
	 * next tick shows it again.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Self-rescheduling progress tick: it copies the service position into the seek bar and time
	 * text, and posts itself again after 1000 ms only while the service is playing, so it ends by
	 * itself on pause or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds share text for an item: the title, then any of album, artist and year in parentheses
	 * joined by ", ", then the URI when the item has one. For example title "T", album "A", year
	 * "Y" and no artist give "T (A, Y)" before the URI. Without a title only the URI is used, and
	 * the result is wrapped in the listening_to string.
	 */
	private String nowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				text = title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				if (haveAlbum || haveArtist || haveYear) {
					text += " (";

					if (haveAlbum) {
						text += album;
						if (haveArtist) {
							text += ", " + artist;
						}
						if (haveYear) {
							text += ", " + year;
						}
					}
					else if (haveArtist) {
						text += artist;
						if (haveYear) {
							text += ", " + year;
						}
					}
					else if (haveYear) {
						text += year;
					}

					text += ")";
				}

				// hasUrl decides whether the URI is appended; a space separates it from the title
				// part.
				if (item.hasUrl()) {
					if (text.length() > 0) {
						text += " ";
					}

					text += item.uri;
				}
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Returns "audio_event", the lowercased "Audio" plus a suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException, so callers pass only the three constants.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeName;

		switch (soundType) {
			case RingtoneManager.TYPE_ALARM: {
				soundTypeName = getString(R.string.alarm_sound);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				soundTypeName = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_RINGTONE: {
				soundTypeName = getString(R.string.ringtone);
				break;
			}

			default: {
				throw new IllegalArgumentException(
						"Invalid type: " + soundType);
			}
		}

		return soundTypeName;
	}

	/**
	 * The view is looked up lazily because onStop clears trackTitleView; statusText is stored
	 * first so the text survives even when the view is absent.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView =
					(TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * -1 means no swatch color, so the control panel keeps its background; the tint colors then
	 * come from the theme when defaultColor is also -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int defaultColor) {
		if (color != -1) {
			toolbarColor = color;

			LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
			if (controlPanel != null) {
				controlPanel.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(defaultColor);
	}

	/**
	 * Asks the playlist manager service to expand the playlist from the resource arrays. The
	 * playlist shell with its id, source, modes and owner class is published through the manager's
	 * static slot before the intent is sent, so the service finds it when the intent arrives. The
	 * reply comes as a PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver, and
	 * SAVE_AFTER_EXPANDING asks the manager to store the result.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305735.PlaylistManager.action.EXPAND",
		                           null,
		                           getApplicationContext(),
		                           Audio305735_PlaylistManager.class);

		Playlist.PlaylistExpander expander;
		expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio305735/playlist_788346_504518_305735";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio305735_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305735_track_files);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305735_track_titles);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305735_track_descriptions);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305735_track_types);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows the refresh spinner, or marks it pending when the menu item does not exist yet;
		// hideRefreshProgress ends it when expansion finishes or fails.
		showRefreshProgress();
	}

	/**
	 * Attaches the playlist to the recycler, creating the adapter on the first call and swapping
	 * its data afterwards, scrolls to the row saved by savePlaybackState and, on a fresh create,
	 * may start track 0. Without the recycler nothing happens.
	 */
	private void refreshPlaylistView() {
		if (playlistRecycler == null) {
			return;
		}

		if (playlistRecycler.getAdapter() == null) {
			playlistRecycler.setAdapter(new PlaylistAdapter(this,
			                                                this,
			                                                this,
			                                                playlist,
			                                                R.layout.audio_list_row_audio305735));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// listIndex defaults to 0 when nothing was saved, so the list starts at the top.
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			int listIndex = state.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// The auto start needs both the playlist and the service; when either is missing the flag
		// stays set for onServiceConnected. Here a paused service is restarted only when it holds
		// another playlist, and a playing service is left alone.
		if (autoLoadPending) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					// Start from the beginning when nothing of this playlist is playing.
					playTrack(0);
				}
				autoLoadPending = false;
			}
		}
	}

	/**
	 * Re-reads the seek bar and, when the service plays this playlist, sets its range, position,
	 * time texts and buttons from the service and starts the progress tick if playing. For another
	 * playlist or no service the bar is only disabled.
	 */
	private void updateProgressUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// Only a missing title view gets the service's text here; playTrack and onStop
					// null the view to force this.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// A duration of -1 shows "0:00" as the total.
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new listener is installed on each call. Only user changes seek, and only when
				// this playlist is in the service; the time text still follows the drag either
				// way.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
				    @Override
				    public final void
				    onProgressChanged(SeekBar seekBar,
				                      int progress,
				                      boolean fromUser) {
					    if (fromUser && audioService != null) {
						    if (isPlayingCurrentPlaylist()) {
							    audioService.seekTo(progress);
						    }
						    setCurrentTimeText(
								    TimeFormatter.format(progress));
					    }
				    }

				    @Override
				    public final void
				    onStartTrackingTouch(SeekBar seekBar) {
				    }

				    @Override
				    public final void
				    onStopTrackingTouch(SeekBar seekBar) {
				    }
				});

				// True means the service is playing, which shows the pause button.
				boolean playButtonVisible = audioService.isPlaying();
				updatePlayPauseButtons(playButtonVisible);
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Starts the given track through the playback service. The local current index is moved first;
	 * the adapter must return an item for the index and the service must be connected, otherwise
	 * it returns after moving the index. The service gets this playlist, then a play intent
	 * carrying the index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter =
				(PlaylistAdapter) playlistRecycler.getAdapter();
		AudioItem item = (adapter != null)
		                    ? adapter.getItem(trackIndex)
		                    : null;

		if (item == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);

		Intent intent = new Intent(audioService.getPlayAction(),
		                           null,
		                           Audio305735.this,
		                           audioService.getClass());
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackIndex);
		startService(intent);

		// Nulling the title view makes the next updateProgressUi write the service's now-playing
		// text.
		trackTitleView = null;

		// When not bound yet, the same play intent is used to bind, and onServiceConnected then
		// refreshes the controls.
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		else {
			updateProgressUi();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView =
					(TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void startStatusBlink() {
		if (statusBlinker != null) {
			statusBlinker.start();
		}
	}

	/**
	 * Requires the current time view; it is made visible afterwards so a blink stopped mid-cycle
	 * does not leave it hidden.
	 */
	private void stopStatusBlink() {
		if (statusBlinker != null && currentTimeView != null) {
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Moves the bar and time text to zero, looking up the bar again when onStop has cleared it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True only when the cache service is connected, the URL is non-empty and the cache's file
	 * path for it exists on disk.
	 */
	private boolean hasCachedFile(String url) {
		return cacheService != null
				&& url != null
				&& url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

	// Carries the service's playback state and current track over to a newly loaded playlist.
	private void applyPlaylistToService(Playlist newPlaylist) {
		// Nothing happens without both the service and the new playlist; a service with no
		// playlist simply takes the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// A service playlist that neither matches the current field nor isSameAs the new
				// playlist is left untouched. Otherwise its current index is checked against the
				// service's current item; when they disagree or the index is -1, the item is
				// looked up in the new playlist by item, then by URI. For example an item found at
				// index 2 of the new list makes 2 its current index. When it matches, only the
				// state is copied.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					// An index still -1 or out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is stored on the playlist, where savePlaybackState
				// records it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Hands one track to SetRingtoneService to become the given sound type after checking, in
	 * order: external storage mounted, a playlist present, a valid index, not a live stream, and
	 * for ringtones a phone-capable device. Each failed check shows a long toast and sends
	 * nothing. The service receives the item, the playlist folder and the type.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		String externalStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			Toast.makeText(Audio305735.this,
			               getString(R.string.unable_to_set_no_external_storage,
			                         getSoundTypeName(soundType)),
			               Toast.LENGTH_LONG).show();
		}
		else if (playlist == null) {
			Toast.makeText(Audio305735.this,
			               R.string.error_no_playlist,
			               Toast.LENGTH_LONG).show();
		}
		else {
			AudioItem item = (playlist.isValidIndex(trackIndex))
			                    ? playlist.getItem(trackIndex)
			                    : null;

			if (item == null) {
				Toast.makeText(Audio305735.this,
				               R.string.error_could_not_get_selected_item,
				               Toast.LENGTH_LONG).show();
			}
			else if (item.type.isLiveStream()) {
				Toast.makeText(Audio305735.this,
				               getString(R.string.unable_to_set_live_stream,
				                         getSoundTypeName(soundType)),
				               Toast.LENGTH_LONG).show();
			}
			else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(Audio305735.this,
				               R.string.unable_to_set_ringtone_on_wifi,
				               Toast.LENGTH_LONG).show();
			}
			else {
				Intent intent = new Intent(Audio305735.this, SetRingtoneService.class);
				intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);
			}
		}
	}

	/**
	 * Sets accentColor from the argument, or from the toolbar theme's primary color when the
	 * argument is -1, derives idleTint as the theme's secondary color for that accent, then tints
	 * transport buttons and time texts with the accent and the shuffle and repeat indicators with
	 * the idle tint. With -1 and no resolvable toolbar theme, the previous accentColor stays.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			// No color given, so take the accent color from the toolbar theme.
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else {
			accentColor = color;
		}

		idleTint = accentColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			idleTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(accentColor);
		}

		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(accentColor);
		}

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(idleTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(idleTint, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(accentColor);
		}

	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio305735.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, then stores its name;
	 * commit writes synchronously, so getRepeatMode sees the new value at once. A null or empty
	 * message, as the options menu passes, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and unknown values show the plain icon in idleTint, ALL_TRACKS the plain icon in the
	 * accent, and ONE_TRACK the repeat-one icon in the accent.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (repeatMode) {
				case OFF: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(idleTint, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(idleTint, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Preferences decide, with OFF returned when nothing was saved; the playlist, the service and
	 * a literal OFF are consulted only when the preferences object is null. An unknown stored name
	 * makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Applies the mode to the local playlist, reshuffling it when shuffle is turned on, and to the
	 * service's playlist. The service list is reshuffled only when there is no local playlist or
	 * hasSameOrder reports the orders differ, so an adopted shared instance is not shuffled twice.
	 * The indicator, the stored name and an optional toast follow.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist =
				(audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same lookup as getRepeatMode: the stored name with SEQUENTIAL as default, and other sources
	 * only without a preferences object.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * SHUFFLE only changes the tint and keeps whatever drawable is set; the other cases reset the
	 * plain shuffle icon with idleTint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			switch (shuffleMode) {
				case SHUFFLE: {
					shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SEQUENTIAL: {
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(idleTint, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(idleTint, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Publishes the playlist through the manager's static slot before the SAVE intent, which names
	 * the same file as LOAD and EXPAND; completion arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305735.PlaylistManager.action.SAVE",
		                           null,
		                           this,
		                           Audio305735_PlaylistManager.class);

		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio305735_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Negative positions are ignored; any other position plays that row through playTrack.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();

		}
	}

	/**
	 * Each entry carries the row position as its item id, which onContextItemSelected reads back
	 * as the track index, and the group id selects the action: 6 info, 1 ringtone, 2 notification,
	 * 3 alarm, 4 share. Info appears only with an item, and ringtone only on a device with
	 * telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6,
			         position,
			         0,
			         R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (showRingtoneOption && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationOption) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareOption) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * First step when the app may not yet write system settings: after confirmation it opens the
	 * system screen for this package and waits for onActivityResult with REQUEST_WRITE_SETTINGS.
	 * Negative and cancel clear the pending pair; the positive button keeps it for the result.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(
										"android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse(
										"package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							}

							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog){
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * pendingRequestCode and pendingTrackIndex carry the request through the rationale dialog and
	 * the system prompt. onRequestPermissionsResult reads the track index from pendingTrackIndex,
	 * and every outcome resets both to -1.
	 */
	private void requestStoragePermission(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
									!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog appears only when the platform advises one; its positive
				// button sends the system request with the code held in pendingRequestCode.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
							                          int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(
												Audio305735.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}

									default: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog){
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				// Without a rationale the system prompt is shown directly, and its answer arrives
				// in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
				                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                                  requestCode);
			}
		}
		else {
			// Permission already held: the sound is set at once, with the request code choosing
			// the sound type.
			switch (requestCode) {
				case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND: {
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}

				case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND: {
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				default: {
				}
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Result path of the metadata fetches; it may be called from a background task, so the UI work
	 * is posted to the main handler. The task and item are cleared first so a later save does not
	 * restart this fetch. Without metadata only the item title is shown; otherwise the song title
	 * follows after a blank line, and stream status, listener counts and bitrate fill the stream
	 * section one per line. Artist, album and year are set blank here.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (MAIN_HANDLER != null) {
			MAIN_HANDLER.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed first so the info dialog replaces it.
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String EOL = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + EOL + EOL + metadata.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// A status of 0 reads as offline, any other value as online.
						String status = (metadata.status != 0)
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
						trackInfoShoutcast = status + EOL
								+ getString(R.string.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners) + EOL
								+ getString(R.string.metadata_peak_listeners,
								metadata.peakListeners) + EOL
								+ getString(R.string.metadata_max_listeners,
								metadata.maxListeners) + EOL
								+ getString(R.string.metadata_bitrate,
								metadata.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// A stream with no metadata is remembered, so the next info request for it
					// skips the network fetch and shows the empty result at once.
					if ((metadata == null || metadata == TrackMetadata.empty()) && isNewUrl(item.uri)) {
						lastBadUrl = item.uri;
					}
				}
			});
		}
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the button argument; back or
	 * an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener clickListener,
	                               DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
		    .setPositiveButton(android.R.string.ok, clickListener)
		    .setNegativeButton(android.R.string.cancel, clickListener)
		    .setOnCancelListener(cancelListener)
		    .create()
		    .show();
	}

	/**
	 * The argument true means playback is running: play is hidden and pause shown. It is forced
	 * false when this playlist is not in the service, so playback of another playlist always shows
	 * play.
	 */
	private void updatePlayPauseButtons(boolean playButtonVisible) {
		playButtonVisible = playButtonVisible && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playButtonVisible) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playButtonVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony; only a reported PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * False for null and for the URL last recorded as giving no metadata.
	 */
	private boolean isNewUrl(String url) {
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * Before API 23 apps need no special grant to write system settings, so the check returns
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * The item id is the track index, and -1 leaves the event to the base class. Each group
	 * selects an action on that track; handled groups return true even when a missing playlist or
	 * service means nothing happened.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean selected = false;
		final int MENU_TRACK_INDEX = item.getItemId();
		if (MENU_TRACK_INDEX != -1) {
			final int GROUP_ID = item.getGroupId();
			AudioItem menuItem;
			switch (GROUP_ID) {
				case 6: {
					if (playlist != null) {
						menuItem = playlist.getItem(MENU_TRACK_INDEX);
						if (menuItem != null) {
							boolean isItemRemote = menuItem.type.isLiveStream();
							trackInfoItem = menuItem;
							// Showing the progress dialog triggers onPrepareDialog, which reads
							// trackInfoItem to start the fetch.
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					selected = true;
					break;
				}

				case 1: {
					if (showRingtoneOption) {
						// The settings grant comes first; once present, the storage permission
						// step follows and sets the sound when granted. Groups 2 and 3 follow the
						// same pattern.
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, MENU_TRACK_INDEX);
						}
						else {
							requestSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, MENU_TRACK_INDEX);
						}
					}
					selected = true;
					break;
				}

				case 2: {
					if (showNotificationOption) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, MENU_TRACK_INDEX);
						}
						else {
							requestSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, MENU_TRACK_INDEX);
						}
					}
					selected = true;
					break;
				}

				case 3: {
					if (showAlarmOption) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, MENU_TRACK_INDEX);
						}
						else {
							requestSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, MENU_TRACK_INDEX);
						}
					}
					selected = true;
					break;
				}

				case 4: {
					if (showShareOption) {
						Intent intent = null;
						if (playlist != null) {
							menuItem = playlist.getItem(MENU_TRACK_INDEX);
							if (menuItem != null) {
								// The share text comes from nowPlayingText, with a fallback
								// through ColorResolver and fallbackTitleKind when it is empty.
								String text = nowPlayingText(menuItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
									                 ColorResolver.resolve(this, fallbackTitleKind));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(Audio305735.this,
								               R.string.error_could_not_get_selected_item,
								               Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(Audio305735.this,
							               R.string.error_no_playlist,
							               Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					selected = true;
					break;
				}

				// Download of a cacheable, non-live track; group 11 passes autoPlay true and group
				// 12 false. With the cache service connected it is called directly, otherwise a
				// DOWNLOAD intent starts it.
				case 12:
				case 11: {
					if (playlist != null) {
						menuItem = playlist.getItem(MENU_TRACK_INDEX);
						if (menuItem != null
								&& menuItem.isCacheable()
								&& !menuItem.type.isLiveStream()) {
							if (cacheService != null) {
								boolean autoPlay = (GROUP_ID == 11);
								cacheService.downloadItem(menuItem.uri, false, autoPlay);
							}
							else {
								boolean autoPlay = (GROUP_ID == 11);
								Intent intent = new Intent(
										"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
										menuItem.uri);
								intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
										autoPlay);
								startService(intent);

							}

							if (GROUP_ID == 11) {
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					selected = true;
					break;
				}

				// Cancels the track's download, only while the cache service is connected.
				case 13: {
					if (playlist != null && cacheService != null) {
						menuItem = playlist.getItem(MENU_TRACK_INDEX);
						if (menuItem != null) {
							cacheService.cancelDownload(menuItem.uri);
						}
					}
					selected = true;
					break;
				}
				// Groups 14 and 15 both play the track through playTrack.
				case 14: {
					playTrack(MENU_TRACK_INDEX);

					getEventName();
					getActivityTitleForAnalytics();

					selected = true;
					break;
				}

				case 15: {
					playTrack(MENU_TRACK_INDEX);

					getEventName();
					getActivityTitleForAnalytics();

					selected = true;
					break;
				}

				// Pause, sent only when the track is the current one of this playlist in the
				// service; otherwise nothing is sent.
				case 16: {
					if (audioService != null
							&& playlist != null
							&& (playlist.isSameAs(audioService.getPlaylist())
							 && playlist.isCurrentIndex(MENU_TRACK_INDEX))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(),
						                           null,
						                           Audio305735.this,
						                           audioService.getClass());
						startService(intent);
					}
					selected = true;
					break;
				}

				// Stop, under the same condition as pause.
				case 17: {
					if (audioService != null
							&& playlist != null
							&& (playlist.isSameAs(audioService.getPlaylist())
							 && playlist.isCurrentIndex(MENU_TRACK_INDEX))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(),
						                           null,
						                           Audio305735.this,
						                           audioService.getClass());
						startService(intent);
					}
					selected = true;
					break;
				}

				// Restart: when the track is current in the service, playback seeks to 0; in both
				// branches the cached item size is reset to 0 when the cache service is connected.
				// The list is redrawn only if something changed, but the event counts as handled
				// either way.
				case 18: {
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(MENU_TRACK_INDEX)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(MENU_TRACK_INDEX), 0);
							}
							selected = true;
						}
						else if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(MENU_TRACK_INDEX), 0);
							selected = true;
						}
						if (selected) {
							RecyclerView.Adapter adapter = playlistRecycler.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					selected = true;
					break;
				}

				// Deletes the cached copy, directly through the connected cache service or through
				// a DELETE intent.
				case 19: {
					if (playlist != null) {
						menuItem = playlist.getItem(MENU_TRACK_INDEX);
						if (menuItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(menuItem.uri);
							}
							else {
								Intent intent = new Intent(
										"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
										menuItem.uri);
								startService(intent);
							}
						}
					}
					selected = true;
					break;
				}
			}
		}

		// Unhandled groups fall through to the base class.
		return selected || super.onContextItemSelected(item);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio305735_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Marks that this instance is handing state to its next configuration.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Sets up the screen: inflates the control panel, wires the buttons and the list, restores
	 * track info and refresh state from a saved bundle, then obtains the playlist. An expandable
	 * playlist is loaded by the manager service unless a load is already running; otherwise it is
	 * built in place from the resource arrays and shown at once. The services are bound later, in
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio305735_activity_title);
		ViewStub controlPanel = (ViewStub) findViewById(R.id.music_controls);
		if (controlPanel != null) {
			controlPanel.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's.
			controlPanel.setInflatedId(View.NO_ID);

			View controls = controlPanel.inflate();
			if (controls == null) {
				controlPanel.setVisibility(View.GONE);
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

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
		// Rows have a fixed size, so adapter changes do not force a relayout of the recycler
		// itself.
		playlistRecycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistRecycler.setLayoutManager(layoutManager);

		if (fallbackTitleKind == -1) {
			fallbackTitleKind = ColorResolver.resolve(this);
		}

		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// trackInfoPending becomes true when the info dialog was open or a fetch was in
			// flight; it shortens the playlist load's max age below.
			trackInfoPending = showingTrackInfo;
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		autoLoadPending = (savedInstanceState == null);

		if (!Audio305735_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio305735_track_types,
					R.array.Audio305735_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				long prefsMaxAge;
				// 0 ms when track info was involved, otherwise one day (86,400,000 ms), sent as
				// MAX_AGE_MILLISECS; the answer comes back as PLAYLIST_LOADED, or as
				// PLAYLIST_NOT_LOADED, which starts an expansion.
				if (showingTrackInfo || trackInfoPending) {
					prefsMaxAge = 0L;
				}
				else {
					prefsMaxAge = ONE_DAY_MILLISECS;
				}

				Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305735.PlaylistManager.action.LOAD",
				                           null,
				                           Audio305735.this,
				                           Audio305735_PlaylistManager.class);
				intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
				intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
				                prefsMaxAge);
				startService(intent);
			}
			else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the stored modes and shown without the manager service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio305735/playlist_788346_504518_305735";
				expander = expander.addTracks(
						this,
						R.array.Audio305735_track_files,
						R.array.Audio305735_track_titles,
						R.array.Audio305735_track_descriptions,
						R.array.Audio305735_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else {
			// A load is already in flight, for example after recreation, so no second request is
			// sent and its result arrives through the receiver. On a fresh create the flags are
			// recomputed; after recreation they came from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio305735_track_types,
						R.array.Audio305735_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion in progress shows the refresh spinner again.
			if (Audio305735_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);

		AdManager.initialize();

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Theme colors are used until onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);
	}

	/**
	 * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so
	 * onPrepareDialog can fill it each time it is shown, and OK and cancel both clear
	 * showingTrackInfo. The progress dialog is indeterminate; cancelling it stops the running
	 * fetch and removes the dialog so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.audio_context_menu_track_info)
				                .setView(trackInfoView)
				                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				                    @Override
				                    public final void onClick(DialogInterface dialog, int which) {
					                    showingTrackInfo = false;
				                    }
				                })
				                .setOnCancelListener(new DialogInterface.OnCancelListener() {
				                    @Override
				                    public final void onCancel(DialogInterface dialog) {
					                    showingTrackInfo = false;
				                    }
				                })
				                .create();

				break;
			}

			case DIALOG_TRACK_INFO_PROGRESS: {
				final ProgressDialog progressDialog;
				progressDialog = new ProgressDialog(Audio305735.this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface unused) {
						// Without a running task, cancel only dismisses the dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});

				dialog = progressDialog;
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	/**
	 * Inflates the options menu; the share action is pinned to the toolbar with its icon or
	 * removed, and the refresh item is kept only when needRefreshAction is set, in which case
	 * refresh progress requested earlier is shown now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class variant takes the inflater and a flag.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels a running fetch and drops its item so nothing restarts it, then releases the service
	 * reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
	}

	/**
	 * Options menu actions. Repeat choices act only with a playlist; shuffle choices return false
	 * after acting, so the base class also sees them; stop asks the service to stop.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track: {
				// This entry only reports that there is no current track.
				Toast.makeText(Audio305735.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				selected = true;
				break;
			}

			case R.id.refresh: {
				// Scroll and playback state are saved before the playlist is rebuilt.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				selected = true;
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					selected = true;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					selected = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					selected = true;
				}
				break;
			}

			// Share text prefers the service: its now-playing text unless empty or the no_track
			// string, plus the current item's URI. Without a track in the service, the playlist's
			// current item is described. Empty text falls back to the screen title inside the
			// listening_to string.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null
					                && title.length() > 0
					                && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null
							&& currentItem.hasUrl()) {
						if (text.length() > 0) {
							text += " ";
						}

						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = nowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
					                 getString(R.string.Audio305735_activity_title));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				selected = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
					                           null,
					                           Audio305735.this,
					                           audioService.getClass());
					startService(intent);
				}
				selected = true;
				break;
			}
		}

		return selected || super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] results) {
		// The track index comes from pendingTrackIndex, set by requestStoragePermission. A denied or
		// empty result does nothing, and the pending pair is still cleared below.
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND: {
				if (results.length > 0
						&& results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND: {
				if (results.length > 0
						&& results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
				if (results.length > 0
						&& results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, results);
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * After the write-settings screen: if the grant is now present and a request is pending, the
	 * storage step runs with the saved code and track; otherwise the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Fills a dialog each time it is shown. For the info dialog, each of artist, album, year,
	 * stream and description shows its heading, rule and text only when its value is non-empty and
	 * hides all three otherwise. For the progress dialog it starts the fetch that fits the item's
	 * kind.
	 */
	@Override
	protected void onPrepareDialog(int id,
	                               Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackInfoTextView;
				TextView descriptionTextView;

				trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTextView != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						trackInfoTextView.setText(getString(R.string.track_has_no_title));
					}
					else {
						trackInfoTextView.setText(trackInfoTitle);
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView;
				artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView;
				albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView;
				yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView;
				shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading =  trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the dialog has laid out its
							// content, when the ScrollView can reach the saved offset.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}

					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// A live stream is queried over the network unless its URL already gave nothing; a
			// local asset is read from the packaged assets; any other item is fetched from its
			// URI.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewUrl(item.uri)) {
						// Stream track info
						trackInfoItem = item;
						StreamTrackInfoTask task = new StreamTrackInfoTask(new Audio305735TrackCallback(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else {
						// Stream is unable to provide track info
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else {
					// Local track info
					trackInfoItem = item;

					TrackInfoListener resultHandler = new Audio305735TrackInfoListener(this, item);

					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(resultHandler);
						trackInfoTask = task;

						try {
							// For example folder "audio" and uri "a.mp3" give the asset path
							// "audio/a.mp3"; an empty or null folder keeps the uri alone.
							String folder = playlist != null ? playlist.folder : null;
							String path = item.uri;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							// openFd throws for a missing asset or one stored compressed. The
							// catch then drops the task, closes the progress dialog and says so
							// in a toast.
							AssetFileDescriptor trackFileDescriptor = getAssets().openFd(path);
							task.execute(trackFileDescriptor);
						}
						catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (MAIN_HANDLER != null) {
								MAIN_HANDLER.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
										Toast.makeText(Audio305735.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(resultHandler);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else if (MAIN_HANDLER != null) {
				MAIN_HANDLER.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes; unknown values
	 * check the off entries.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subMenuItem;
		subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu submenu = subMenuItem.getSubMenu();

			if (submenu != null) {
				int itemId;
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				switch (currentShuffleMode) {
					case SHUFFLE: {
						itemId = R.id.shuffle_mode_on;
						break;
					}

					case SEQUENTIAL:
					default: {
						itemId = R.id.shuffle_mode_off;
						break;
					}
				}

				MenuItem shuffleMenuItem = submenu.findItem(itemId);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu submenu = subMenuItem.getSubMenu();

			if (submenu != null) {
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();

				int itemId = 0;
				switch (currentRepeatMode) {
					case OFF: {
						itemId = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}

					default: {
						itemId = R.id.repeat_mode_off;
					}
				}

				MenuItem repeatMenuItem = submenu.findItem(itemId);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible and -1 comes back, and
	 * with a playlist its playback state name and current index, into the activity's private
	 * preferences. Nothing is saved without the layout manager.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences state = getPreferences(MODE_PRIVATE);

			if (state != null) {
				SharedPreferences.Editor editor = state.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Ads are refreshed on restart only for an expandable playlist.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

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

	/**
	 * Binds the playback service with a START intent unless a bind is done or pending, binds the
	 * cache service, registers the three receivers and refreshes the controls; onStop reverses
	 * each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, Audio305735.this, AudioService.class);
			intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}

		// The cache service is bound so that its connection switches it to this screen's cache.
		if (!cacheBound) {
			// cacheBound takes the bindService result, so it is true as soon as the bind request
			// is accepted, before onServiceConnected sets cacheService.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Receivers are registered only while started, so broadcasts sent while stopped are
			// missed; on restart the controls are re-read through updateProgressUi and
			// onServiceConnected.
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305735.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305735.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305735.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateProgressUi();
	}

	/**
	 * True when the service is known and holds a playlist isSameAs this one; most controls and
	 * service broadcasts depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null
		        && playlist != null
		        && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Saves an expandable playlist unless a save is running, cancels cache sync, unbinds both
	 * services, unregisters the receivers and drops cached view references so they are looked up
	 * again after restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio305735_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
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

		trackTitleView = null;
		seekBar = null;

		// onServiceConnected starts the blinking again after the next bind when playback is paused.
		stopStatusBlink();

		hideRefreshProgress();
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise records the request
	 * so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}

	/**
	 * Called from the receiver when expansion ends or fails, and from onStop.
	 */
	void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * The dialog's scroll offset is read from the live view only while the info dialog is showing;
	 * otherwise no offset is saved and the restore falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Transport and mode buttons. Play hands the service this playlist and plays its current
	 * index, or 0 without a playlist. Prev and next go through the service when it plays this
	 * playlist; otherwise they only move the local current index and redraw the list. Pause and
	 * stop need the service.
	 */
	@Override
	public void onClick(View button) {
		if (button != null) {
			switch (button.getId()) {
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						String playAction = audioService.getPlayAction();

						Intent intent = new Intent(playAction,
						                           null,
						                           Audio305735.this,
						                           audioService.getClass());
						intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
						                (playlist != null) ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();

					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(),
						                           null,
						                           Audio305735.this,
						                           audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(),
						                           null,
						                           Audio305735.this,
						                           audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.prev: {
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(),
						                           null,
						                           Audio305735.this,
						                           audioService.getClass());
						startService(intent);
					}
					else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(Audio305735.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.next: {
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(),
						                           null,
						                           Audio305735.this,
						                           audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(Audio305735.this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
				// shuffle off.
				case R.id.indicator_shuffle: {
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, with a toast at each step.
				case R.id.indicator_repeat: {
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}

						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}

						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
					}
					break;
				}
			}
		}
	}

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

	/**
	 * Handles playlist manager results. On loaded or expanded it adopts the manager's playlist,
	 * forces the stored modes onto it, carries the service state over and redraws. NOT_LOADED
	 * starts an expansion, and ERROR with ERROR_EXPANDING ends the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305735.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: true when the service is bound and either
				// has no playlist or has one isSameAs the old local playlist. For example a
				// service on another playlist gives false and keeps its own.
				boolean serviceNeedsPlaylist =
					!(audioService == null
				      || (audioService.getPlaylist() != null
				           && !audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylistObject = Audio305735_PlaylistManager.getCurrentPlaylist();
				if (newPlaylistObject != null) {
					playlist = newPlaylistObject;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded playlist is written back at once through savePlaylist.
					savePlaylist();
					if (serviceNeedsPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateProgressUi();
					// Paused playback of this playlist restarts the blinking time display.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startStatusBlink();
					}
				}
			}
			else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305735.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceNeedsPlaylist =
					!(audioService == null
				      || (audioService.getPlaylist() != null
				           && !audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylistObject = Audio305735_PlaylistManager.getCurrentPlaylist();
				if (newPlaylistObject != null) {
					playlist = newPlaylistObject;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (serviceNeedsPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner ends even when the manager returned no playlist. Unlike the loaded
				// case no save is sent, as the EXPAND request already carried
				// SAVE_AFTER_EXPANDING.
				hideRefreshProgress();
			}
			else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305735.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305735.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatusName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
				if (playlistStatusName != null) {
					// valueOf throws for an unknown status name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}

						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Mirrors playback service broadcasts into the controls, but only while the service plays this
	 * playlist; all others are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
					intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);

					// Preparing resets progress and shows pause, Playing restarts the progress
					// tick, Paused shows play and blinks, and Stopped resets progress and blanks
					// the title unless it reads no_track. Each state change redraws the list.
					// valueOf throws for a missing or unknown state name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							stopStatusBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							break;
						}

						case Playing: {
							updateProgressUi();
							updatePlayPauseButtons(true);
							stopStatusBlink();
							break;
						}

						case Paused: {
							updatePlayPauseButtons(false);

							startStatusBlink();
							break;
						}

						case Stopped: {
							resetProgress();

							updatePlayPauseButtons(false);

							stopStatusBlink();

							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}
					}
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position extra defaults to 0 when absent.
						int seekPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text shows no_track; while the service is stopped, new text arriving
					// after a real title is blanked so the stopped screen shows no track name.
					String nowPlayingText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null) {
						AudioService.PlaybackState serviceState = audioService.getState();
						if (serviceState == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
					// Error text replaces the title; a missing message leaves the title as it is.
					String errorText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
					if (errorText != null) {
						setTrackTitle(errorText);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Background pass that reconciles each cache entry of the playlist with files on disk and with
	 * current playback, returning whether anything changed so the list can be redrawn. It reads
	 * the owner's fields from the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		Audio305735 owner;

		CacheSyncTask(Audio305735 audioActivity) {
			owner = audioActivity;
		}

		@Override
		protected final Object doInBackground(Object[] parameters) {
			boolean changed = false;

			if (owner.playlist != null && owner.cacheService != null) {
				boolean autoDeleteEnabled = CachePreferences.isCacheEnabled();
				boolean autoResumeEnabled = CachePreferences.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					// When the service holds another playlist, comparisons use AudioItem.empty()
					// instead of the service's current item.
					boolean playlistsMatch = (owner.playlist.isSameAs(owner.audioService.getPlaylist()));
					AudioItem currentTrack = (playlistsMatch)
							? owner.audioService.getCurrentItem()
							: AudioItem.empty();

					int playlistSize = owner.playlist.size();
					for (int index = 0; index < playlistSize; ++index) {
						if (isCancelled()) {
							break;
						}

						AudioItem currentItem = owner.playlist.getItem(index);
						if (currentItem != null) {
							String currentUrl = currentItem.uri;
							boolean currentItemIsCurrentTrack = currentItem.isSameAs(currentTrack);

							if (owner.cacheService.containsItem(currentUrl)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(currentUrl);
								// A complete entry stays complete only when caching is enabled and
								// its file exists; for example a deleted file clears the flag.
								if (cacheItem.complete) {
									boolean shouldBeComplete = (autoDeleteEnabled && owner.hasCachedFile(currentUrl));
									if (!shouldBeComplete) {
										owner.cacheService.setItemComplete(currentUrl, false);
										changed = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries restart when auto download is on and the item is
								// cacheable and not live; PLAYING or STREAMING entries that are
								// not the current track of this playlist become STOPPED.
								if (autoResumeEnabled && cacheState == CacheItem.CacheState.QUEUED) {

									if (currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
										owner.cacheService.downloadItem(currentItem.uri, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!playlistsMatch
											|| !currentItemIsCurrentTrack) {
										owner.cacheService.setItemStatus(currentUrl, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track then takes STREAMING or PLAYING while playing, or
							// PAUSED while paused; a stopped service leaves its state as it is.
							if (playlistsMatch && currentItemIsCurrentTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setItemStatus(currentUrl, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										owner.cacheService.setItemStatus(currentUrl, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (owner.audioService.isPaused()) {
									owner.cacheService.setItemStatus(currentUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without the playback service only the complete flags are checked.
					int playlistSize = owner.playlist.size();
					for (int index = 0; index < playlistSize; ++index) {
						if (isCancelled()) {
							break;
						}

						AudioItem currentItem = owner.playlist.getItem(index);
						if (currentItem != null) {
							String currentUrl = currentItem.uri;

							if (owner.cacheService.containsItem(currentUrl)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(currentUrl);
								if (cacheItem.complete) {
									boolean shouldBeComplete = (autoDeleteEnabled && owner.hasCachedFile(currentUrl));

									if (!shouldBeComplete) {
										owner.cacheService.setItemComplete(currentUrl, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {

		}

		/**
		 * The adapter is redrawn only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = ((Boolean) result).booleanValue();
			if (!isCancelled() && changed && owner.playlistRecycler != null) {
				RecyclerView.Adapter adapter = owner.playlistRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
