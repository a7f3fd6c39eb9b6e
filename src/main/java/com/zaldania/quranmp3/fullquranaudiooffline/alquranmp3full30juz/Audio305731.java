/*
 * Shows a fixed list of audio tracks and drives playback through a bound AudioService, with
 * per-track actions for ringtone, notification or alarm sound, sharing, track info and cache
 * downloads. onCreate builds the Playlist straight from resource arrays, or, for an expandable
 * list, asks Audio305731_PlaylistManager to load a saved JSON file and adopts the result in
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three
 * receivers, and onStop releases them. Commands reach the service as intents, and its broadcasts
 * update the seek bar, title, play/pause buttons and blinking time. Shuffle and repeat modes
 * persist in shared preferences.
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
 * Acts as its own click listener for the control buttons. Through PlaylistAdapter's two interfaces
 * it receives row clicks in onItemClick and builds row context menus in onCreateTrackContextMenu;
 * refreshPlaylistView passes this instance to the adapter for those roles.
 */
public class Audio305731 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" style.
	 */
	private static ParentChecker parentNavigator = new ParentChecker();
	private static boolean enabled = true;
	/**
	 * Replaced in every onStart by the stored default play mode, while the intents built here
	 * still send PLAYER_TYPE 0.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A value of -1 means not yet resolved. onCreate fills it once through ColorResolver, and the
	 * share action of the context menu passes it back to ColorResolver to build its fallback text.
	 */
	int accentColorRes = -1;

	/**
	 * True only for an onCreate without saved state. Whichever of refreshPlaylistView and the
	 * player connection first has both a playlist and a bound service clears it, so the automatic
	 * start of track 0 is tried at most once per fresh launch.
	 */
	private boolean firstLaunch;
	private boolean retainedForConfig;
	/**
	 * Records a refresh-spinner request made while refreshMenuItem was still null.
	 * onCreateOptionsMenu replays it once the item exists, and it is kept in the saved state so a
	 * recreated screen resumes the spinner.
	 */
	private boolean startProgressWhenReady;

	// pending ringtone / notification / alarm request
	private int pendingRequestCode = -1;
	/**
	 * pendingRequestCode holds 1, 2 or 3 for ringtone, notification or alarm; this is the
	 * context-menu group id and also the permission request code. pendingRequestArg holds the
	 * playlist index. Either being -1 means no request is waiting, and each end of the permission
	 * flow resets both to -1.
	 */
	private int pendingRequestArg = -1;

	// playlist and cache services

	private Playlist playlist;

	private CacheLoader pendingLoader;
	/**
	 * Cancelled and dropped in onStop, so a walk over the playlist does not outlive the bound
	 * cache service.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Set by cacheConnection and cleared on disconnect or in onStop. While it is null, the
	 * context-menu download and delete actions fall back to starting AudioCacheService with an
	 * intent.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * Mirror of the title text. setTrackTitle writes it even when the view is missing; it is saved
	 * across recreation and compared with the no_track string when playback stops.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	// music controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	// colors
	private int toolbarColor;
	/**
	 * Starting values only; applyToolbarTheme, first called at the end of onCreate, replaces them
	 * from the theme or the toolbar swatch.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;

	/**
	 * A single toast reused by showToast, so a new mode message replaces the text of the previous
	 * one.
	 */
	private Toast toast = null;
	private int displayRotation = -1;

	// audio service
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * onServiceConnected sets serviceBound, and serviceStarted is set as soon as a bind is
	 * requested. onStart binds only when both are false, and onStop resets both after unbinding,
	 * so at most one bind to the audio service is outstanding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;

	// playlist manager
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * playlistExpandable means the track arrays call for the playlist manager to build and save
	 * the list instead of building it here. needRefreshAction follows it and decides whether the
	 * refresh menu item is kept.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;

	// ringtone setter
	private SetRingtoneReceiver ringtoneReceiver;

	// track info
	private View trackInfoView;
	/**
	 * fillTrackInfo fills the trackInfo fields, onPrepareDialog reads them for dialog 2, and they
	 * are written to the saved state, so an open track-info dialog shows the same content after
	 * recreation; trackInfoScrollY restores its scroll offset.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is non-null from the context-menu request until
	 * showTrackInfo or a cancel clears it, and it is saved so a recreated screen restarts the
	 * fetch when dialog 3 is prepared again.
	 */
	AudioItem pendingTrack;
	TrackInfoTask infoTask;
	/**
	 * Live-stream URL whose last metadata fetch gave empty info. isNewUrl returns false for it, so
	 * asking again shows empty info at once instead of fetching.
	 */
	volatile String lastBadUrl;

	// context menu
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	// blinking of the current time while paused
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed, so its runnables run on the main thread;
	 * showTrackInfo and the error paths of onPrepareDialog post dialog changes through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Polls the service once a second while it plays. Each run updates the seek bar and the
	 * current-time label, then reposts itself only if the service still reports playing, so the
	 * chain ends by itself at the first poll after a pause or stop. updateSeekBar starts the
	 * chain.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 means the service has none, so the label shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio305731_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a resource array rather than being fixed in code.
		final String[] parents = this.getResources().getStringArray(R.array.activity_000_classes);
		return parents;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		boolean enabled = Audio305731.parentNavigator.isReachable(this, "material");
		return enabled;
	}

	@Override
	protected boolean isToolbarEnabled() {
		final boolean result = true;
		return result;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettings. Permission is
	 * re-read with canWriteSettings instead of being taken from resultCode. If it was granted, the
	 * action saved in the pending fields continues into the storage-permission step; otherwise the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				final int code = pendingRequestCode;
				final int arg = pendingRequestArg;
				if (code != -1 && arg != -1) {
					setSoundWithPermission(code, arg);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			// Play hands the local playlist to the service and starts the current index; with no
			// playlist it asks for index 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = 0;
					if (playlist != null) {
						currentIndex = playlist.getCurrentIndex();
					}
					i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", currentIndex);
					i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
					startService(i);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else
			if (id == R.id.pause) {
				if (audioService != null) {
					final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else
			if (id == R.id.stop) {
				if (audioService != null) {
					final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else
			if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					final Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else
			if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					final Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else
			if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, and the toast names the new state.
				final Playlist.ShuffleMode shuffle = this.loadShuffleMode();
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					final String message = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
				}
				else {
					final String message = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
				}
			}
			else
			if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, a press
				// while repeating one track switches to repeating all tracks.
				final Playlist.RepeatMode repeat = this.loadRepeatMode();
				switch(repeat) {
					case OFF: {
						final String message = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
						break;
					}
					case ONE_TRACK: {
						final String message = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
						break;
					}
					case ALL_TRACKS: {
						final String message = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, message);
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled = false;
		// The item id carries the playlist index and the group id selects the action; an id of -1
		// goes to the superclass. Groups 1 to 4 and 6 are added by onCreateTrackContextMenu.
		final int index = item.getItemId();
		if (index != -1) {
			handled = true;
			final int groupId = item.getGroupId();
			switch (groupId) {
				// Groups 1 to 3 set a system sound. Without write-settings permission the request
				// is parked in the pending fields and the settings screen is offered first; with
				// it, the storage-permission step in setSoundWithPermission follows.
				case 1: {
					if (this.ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, index);
						}
						else {
							requestWriteSettings(1, index);
						}
					}
					break;
				}
				case 2: {
					if (this.notificationMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, index);
						}
						else {
							requestWriteSettings(2, index);
						}
					}
					break;
				}
				case 3: {
					if (this.alarmMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, index);
						}
						else {
							requestWriteSettings(3, index);
						}
					}
					break;
				}
				// Shares the row's label from buildTrackLabel as plain text via ACTION_SEND. A
				// missing playlist or item shows an error toast and nothing is sent.
				case 4: {
					if (this.shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							final AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								final String trackInfo = buildTrackLabel(selectedItem);
								String message;
								if (trackInfo.length() == 0) {
									final String identity = ColorResolver.resolve(this, this.accentColorRes);
									message = getString(R.string.listening_to, identity);
								}
								else {
									message = trackInfo;
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
							}
							else {
								Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
								toast.show();
							}
						}
						else {
							Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				// Track info remembers the row in pendingTrack and shows progress dialog 3, whose
				// onPrepareDialog starts the actual fetch.
				case 6: {
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							selectedItem.type.isLiveStream();
							pendingTrack = selectedItem;
							showDialog(3);
						}
					}
					break;
				}
				// Groups 11 and 12 queue a cache download of a cacheable, non-live item, with
				// autoplay on and off respectively. While the cache service is unbound, the same
				// request goes out as a DOWNLOAD intent carrying the URI and the AUTOPLAY flag.
				case 11: {
					if (playlist != null) {
						final AudioItem content = playlist.getItem(index);
						if (content != null && content.isCacheable()) {
							final boolean isLiveStreamingItem = content.type.isLiveStream();
							if (!isLiveStreamingItem) {
								if (cacheService != null) {
									cacheService.downloadItem(content.uri, false, true);
								}
								else {
									final Intent i = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", content.uri);
									i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
									startService(i);
								}
								getEventName();
								this.getActivityTitleForAnalytics();
							}
						}
					}
					break;
				}
				case 12: {
					if (playlist != null) {
						final AudioItem content = playlist.getItem(index);
						if (content != null && content.isCacheable()) {
							final boolean isLiveStreamingItem = content.type.isLiveStream();
							if (!isLiveStreamingItem) {
								if (cacheService != null) {
									cacheService.downloadItem(content.uri, false, false);
								}
								else {
									final Intent i = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", content.uri);
									i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
									startService(i);
								}
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; while it is unbound nothing happens.
				case 13: {
					if (playlist != null && cacheService != null) {
						final AudioItem content = playlist.getItem(index);
						if (content != null) {
							cacheService.cancelDownload(content.uri);
						}
					}
					break;
				}
				case 14: {
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Groups 16 and 17 act only when the row is the current track of the playlist the
				// service is using. Autoplay is then turned off and a pause or stop intent is
				// sent. audioService cannot be null at that point, because deleted becomes true
				// only after the null check.
				case 16: {
					boolean deleted = false;
					if (audioService != null && playlist != null) {
						final Playlist serviceCopy = audioService.getPlaylist();
						deleted = playlist.isSameAs(serviceCopy) && playlist.isCurrentIndex(index);
					}
					if (deleted) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
					break;
				}
				case 17: {
					boolean deleted = false;
					if (audioService != null && playlist != null) {
						final Playlist serviceCopy = audioService.getPlaylist();
						deleted = playlist.isSameAs(serviceCopy) && playlist.isCurrentIndex(index);
					}
					if (deleted) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
					break;
				}
				// Group 18 resets the stored size of the row's cache entry to 0. If the row is the
				// track in play, it also rewinds it to the start without autoplay. The list is
				// redrawn whenever a size was reset or the current track rewound.
				case 18: {
					boolean deleted = false;
					boolean refresh = false;
					if (audioService != null && playlist != null) {
						final Playlist serviceCopy = audioService.getPlaylist();
						deleted = playlist.isSameAs(serviceCopy) && playlist.isCurrentIndex(index);
						if (deleted) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(index), 0);
							}
							refresh = true;
						}
						else {
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(index), 0);
								refresh = true;
							}
						}
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				// Group 19 removes the row's cached copy, through the bound service or a DELETE
				// intent.
				case 19: {
					if (playlist != null) {
						final AudioItem cacheItem = playlist.getItem(index);
						if (cacheItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(cacheItem.uri);
							}
							else {
								final Intent i = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", cacheItem.uri);
								startService(i);
							}
						}
					}
					break;
				}
				default: {
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio305731_activity_title);
		final ViewStub replacement = (ViewStub)findViewById(R.id.music_controls);
		if (replacement != null) {
			replacement.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id instead of taking one from the
			// stub.
			replacement.setInflatedId(View.NO_ID);
			View replacementView = replacement.inflate();
			if (replacementView == null) {
				replacement.setVisibility(View.GONE);
			}
		}
		// The fields are looked up only while still null, and every view is null-checked, so a
		// layout without one of the buttons is tolerated.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton controlButton = (ImageButton)findViewById(R.id.prev);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}
		controlButton = (ImageButton)findViewById(R.id.next);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}
		controlButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}
		controlButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Adapter changes are declared not to affect the RecyclerView's own size, so it need not
		// relayout its bounds on every update.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.accentColorRes == -1) {
			this.accentColorRes = ColorResolver.resolve(this);
		}
		boolean restoreTrackInfo = false;
		if (savedInstanceState != null) {
			// A shown or pending track-info dialog is remembered so that the load below asks for a
			// fresh playlist file.
			restoreTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These saved-state keys must match the ones written in onSaveInstanceState.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				restoreTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Only an existing status text is pushed into the title view.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		firstLaunch = savedInstanceState == null;
		// There are three cases. Expandable lists are requested from the playlist manager service
		// and arrive through PlaylistManagerReceiver. Fixed lists are built here from the four
		// resource arrays. When the manager is already loading, no second LOAD is sent and only
		// the flags and spinner are restored.
		if (!Audio305731_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio305731_track_types, R.array.Audio305731_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The saved playlist file may be up to one day old. With track info showing or pending
				// the limit is 0.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || restoreTrackInfo) {
					maxAge = 0L;
				}
				// The file name and age limit go to the manager, which answers with
				// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes the receiver call
				// expandPlaylist.
				final Intent i = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305731.PlaylistManager.action.LOAD", null, this, Audio305731_PlaylistManager.class);
				i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305731_playlist.json");
				i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(i);
			}
			else {
				// The id, source and owner name identify this screen's playlist, and the modes
				// come from shared preferences, not from any earlier playlist.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio305731/playlist_788346_504518_305731";
				final Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio305731_track_files, R.array.Audio305731_track_titles, R.array.Audio305731_track_descriptions, R.array.Audio305731_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = this.loadShuffleMode();
				tracks.repeatMode = this.loadRepeatMode();
				tracks.ownerClassName = this.getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		}
		else {
			// Only a fresh start recomputes these flags; after recreation the values restored
			// above are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio305731_track_types, R.array.Audio305731_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio305731_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.contentAdLayout);
		AdManager.initialize();
		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 means no swatch colour yet, so the accent is read from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		final Dialog dialog;
		switch (id) {
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						// Nothing is cleared when no task is attached.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			case 2: {
				final LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			// The share text comes first from the service: its now-playing text wrapped in
			// listening_to, skipped when empty or equal to no_track, followed by the current
			// item's URI when it has one. For example, text T and URI U give listening_to(T), a
			// space, then U. Without a loaded track, the label of the local current item is used
			// instead.
			case R.id.share: {
				String artist = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					final String trackName = this.audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						artist = getString(R.string.listening_to, trackName);
					}
					final AudioItem shoutcastData = this.audioService.getCurrentItem();
					if (shoutcastData != null && shoutcastData.hasUrl()) {
						final String newArtist = shoutcastData.uri;
						if (artist.length() > 0) {
							artist = artist + " ";
						}
						artist += newArtist;
					}
				}
				else {
					if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
						final AudioItem currentItem = playlist.getCurrentItem();
						final String trackInfo = this.buildTrackLabel(currentItem);
						artist = trackInfo;
					}
				}
				String message;
				// An empty result at this point happens only when the service has a track but
				// neither usable text nor a URL, or when there is no current item.
				if (artist.length() == 0) {
					// With nothing to share, the listening_to text is built from the screen title.
					final String identity = getString(R.string.Audio305731_activity_title);
					message = getString(R.string.listening_to, identity);
				}
				else {
					message = artist;
				}
				final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			}
			// This item does not scroll to the playing row; it only shows the no_current_track
			// toast.
			case R.id.goto_current_track: {
				final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				handled = true;
				break;
			}
			// The two shuffle items leave handled false, so the call also reaches the superclass.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			// The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
			// scroll back to it.
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		if (this.retainedForConfig) {
			this.retainedForConfig = false;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Artist, album, year, stream status and description each have a heading, a divider
			// and a text. All three are shown only when the field is non-empty and hidden
			// otherwise, while an empty title shows track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View header = trackInfoView.findViewById(R.id.artist_heading);
				View separator = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.album_heading);
				separator = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.year_heading);
				separator = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				separator = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.description_heading);
				separator = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the text has been laid out.
							// trackInfoScrollY is 0 after a new fetch and holds the saved offset
							// after recreation.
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
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else
		if (id == 3) {
			if (pendingTrack != null) {
				final AudioItem track = pendingTrack;
				// Live streams are fetched over the network with StreamTrackInfoTask, unless the
				// URL equals lastBadUrl, in which case empty info is shown at once.
				if (track.type.isLiveStream()) {
					if (isNewUrl(track.uri)) {
						pendingTrack = track;
						StreamTrackInfoTask remoteTrackInfoTask = new StreamTrackInfoTask(new Audio305731TrackCallback(this, track));
						infoTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(new String[]{ track.uri });
					}
					else {
						final TrackMetadata info = TrackMetadata.empty();
						showTrackInfo(track, info);
					}
				}
				else {
					pendingTrack = track;
					final TrackInfoListener listener = new Audio305731TrackInfoListener(this, track);
					// Bundled asset tracks are read through an asset file descriptor. The path is
					// the playlist folder plus the URI; for example, folder a and URI b.mp3 give
					// a/b.mp3, and a null or empty folder uses the URI alone.
					if (track.isAsset()) {
						AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(listener);
						infoTask = assetInfoTask;
						try {
							final String sourceFile = track.uri;
							String rawPath = sourceFile;
							final String folderPath = playlist != null ? playlist.folder : null;
							if (folderPath != null && !"".equals(folderPath)) {
								final StringBuilder b = new StringBuilder();
								b.append(folderPath);
								b.append("/");
								b.append(sourceFile);
								rawPath = b.toString();
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(rawPath) });
						}
						catch (IOException ex) {
							ex.printStackTrace();
							infoTask = null;
							pendingTrack = null;
							if (handler != null) {
								final Runnable runnable = new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										final TrackMetadata info = TrackMetadata.empty();
										showTrackInfo(track, info);
									}
								};
								handler.post(runnable);
							}
						}
					}
					else {
						// Any other track goes to RemoteTrackInfoTask with its URI.
						RemoteTrackInfoTask fileTrackInfoTask = new RemoteTrackInfoTask(listener);
						infoTask = fileTrackInfoTask;
						fileTrackInfoTask.execute(new String[]{ track.uri });
					}
				}
			}
			else {
				if (handler != null) {
					Runnable runnable = new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					};
					handler.post(runnable);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem settingsItem = menu.findItem(R.id.shuffle_mode);
		SubMenu settingsMenu;
		MenuItem modeItem;
		Playlist.ShuffleMode shuffleMode;
		if (settingsItem != null) {
			settingsMenu = settingsItem.getSubMenu();
			if (settingsMenu != null) {
				shuffleMode = this.loadShuffleMode();
				modeItem = settingsMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		settingsItem = menu.findItem(R.id.repeat_mode);
		if (settingsItem != null) {
			settingsMenu = settingsItem.getSubMenu();
			if (settingsMenu != null) {
				final Playlist.RepeatMode repeatMode = this.loadRepeatMode();
				int id;
				switch (repeatMode) {
					case OFF: {
						id = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
					default: {
						id = R.id.repeat_mode_off;
						break;
					}
				}
				modeItem = settingsMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are refreshed on return only for expandable playlists.
		if (this.playlistExpandable) {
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound so that its connection switches it to this screen's cache.
		if (!cacheBound) {
			// bindService returns false when the bind cannot be made, which leaves cacheBound
			// false so the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305731.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305731.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305731.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305731.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio305731_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceStarted) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing these makes the next updateSeekBar look the views up again and, because
		// trackTitleView is null, reload the title from the service.
		trackTitleView = null;
		seekBar = null;
		// onServiceConnected starts the blinking again after the next bind when playback is paused.
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		stopRefreshAnimation();
	}

	/**
	 * Always yields "audio_event": the type string is lower-cased and given the suffix.
	 */
	static private String getEventName() {
		final String activityType = "Audio";
		final String actionName = activityType.toLowerCase() + "_event";
		return actionName;
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts, and throws
	 * IllegalArgumentException for any other type. setAsSound, its only caller, receives only the
	 * three types chosen in onRequestPermissionsResult or setSoundWithPermission.
	 */
	private String getSoundTypeName(final int type) {
		final String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				name = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				name = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return name;
	}

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			final LinearLayout containerView = (LinearLayout)findViewById(R.id.music_controls);
			if (containerView != null) {
				containerView.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
		return;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so the check passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Builds the share text for an item: the title, then any of album, artist and year in
	 * parentheses, then the URI when the item has a URL, all wrapped in the listening_to string.
	 * For example, title T, album A, no artist and year Y give "T (A, Y)". Without a title only
	 * the URI is used, and a null item wraps an empty string.
	 */
	private String buildTrackLabel(final AudioItem item) {
		String message = "";
		if (item != null) {
			final String itemName = item.title;
			if (itemName != null && itemName.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					message = itemName + " (";
					if (hasAlbum) {
						message += album;
						if (hasArtist) {
							message += ", " + artist;
						}
						if (hasYear) {
							message += ", " + year;
						}
					}
					else {
						if (hasArtist) {
							message += artist;
							if (hasYear) {
								message += ", " + year;
							}
						}
						else {
							if (hasYear) {
								message += year;
							}
						}
					}
					message += ")";
				}
				else {
					message = itemName;
				}
				if (item.hasUrl()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item.uri;
				}
			}
			else {
				final String url = item.uri;
				if (url != null && url.length() > 0) {
					message = item.uri;
				}
			}
		}
		message = getString(R.string.listening_to, message);
		return message;
	}

	/**
	 * Positive and negative share one listener, which tells them apart by the which argument; a
	 * back-press cancel reaches onCancelListener instead.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	// fills the track info fields shown by the track info dialog
	private void fillTrackInfo(final AudioItem track, final TrackMetadata info) {
		// Compares by reference with TrackMetadata.empty(). Only a non-null, non-empty result adds
		// the stream title below the track title after a blank line and builds the status block:
		// online when status is non-zero, then current and unique listeners, peak, maximum and
		// bitrate, one per line. Artist, album and year are always cleared, which hides those rows
		// in the dialog.
		if (info != null && info != TrackMetadata.empty()) {
			final String separator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = track.title + separator + separator + info.getSongTitle();
			}
			else {
				trackInfoTitle = track.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = track.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Called when a fetch ends. The task and pending track are cleared at once, and the swap from
	 * dialog 3 to dialog 2 is posted to the main-thread handler, so callers need not be on the
	 * main thread. An empty result for a live stream records its URL in lastBadUrl, so the next
	 * request for it skips the network.
	 */
	void showTrackInfo(final AudioItem track, final TrackMetadata info) {
		infoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(track, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					if ((info == null || info == TrackMetadata.empty()) && track.type.isLiveStream() && isNewUrl(track.uri)) {
						lastBadUrl = track.uri;
					}
				}
			});
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not live, and, for ringtones, that a phone radio exists. Only when all pass does
	 * it start SetRingtoneService with the item, the playlist folder and the RingtoneManager type;
	 * each failure shows its own long toast.
	 */
	private void setAsSound(final int index, final int type) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(index)) {
					selectedItem = playlist.getItem(index);
				}
				if (selectedItem != null) {
					final boolean isLiveStream = selectedItem.type.isLiveStream();
					if (!isLiveStream) {
						if (hasPhoneHardware() || type != RingtoneManager.TYPE_RINGTONE) {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							final String message = getString(R.string.unable_to_set_ringtone_on_wifi);
							final int duration = Toast.LENGTH_LONG;
							final Toast toast = Toast.makeText(this, message, duration);
							toast.show();
						}
					}
					else {
						final String soundTypeName = getSoundTypeName(type);
						final String message = getString(R.string.unable_to_set_live_stream, soundTypeName);
						final int duration = Toast.LENGTH_LONG;
						final Toast toast = Toast.makeText(this, message, duration);
						toast.show();
					}
				}
				else {
					final String message = getString(R.string.error_could_not_get_selected_item);
					final int duration = Toast.LENGTH_LONG;
					final Toast toast = Toast.makeText(this, message, duration);
					toast.show();
				}
			}
			else {
				final String message = getString(R.string.error_no_playlist);
				final int duration = Toast.LENGTH_LONG;
				final Toast toast = Toast.makeText(this, message, duration);
				toast.show();
			}
		}
		else {
			final String soundTypeName = getSoundTypeName(type);
			final String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
			final int duration = Toast.LENGTH_LONG;
			final Toast toast = Toast.makeText(this, message, duration);
			toast.show();
		}
	}

	/**
	 * View lookups are cached in the fields and retried while they are null.
	 */
	private void setCurrentTimeText(final String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	private void setTotalTimeText(final String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text survives into the
	 * saved state.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * A null URL is never new; any other URL is new unless it equals lastBadUrl.
	 */
	private boolean isNewUrl(final String url) {
		return (url != null && !url.equals(lastBadUrl));
	}

	private void showToast(final String message) {
		// Null or empty messages are ignored, which keeps the menu actions that pass null silent.
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Sets accentColor from the argument or, for -1, from the primary colour of the toolbar theme.
	 * tintColor is the theme's secondary colour, with the accent as its fallback argument. Play,
	 * pause, prev, next and the labels take the accent, and shuffle and repeat take the tint;
	 * their update methods later switch to the accent when a mode is active.
	 */
	private void applyToolbarTheme(final int foregroundColor) {
		if (foregroundColor == -1) {
			final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			this.accentColor = foregroundColor;
		}
		this.tintColor = accentColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}
		ImageView controlButton = (ImageView)findViewById(R.id.play);
		if (controlButton != null) {
			controlButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		controlButton = (ImageView)findViewById(R.id.pause);
		if (controlButton != null) {
			controlButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView labelView = (TextView)findViewById(R.id.track_title);
		if (labelView != null) {
			labelView.setTextColor(this.accentColor);
		}
		labelView = (TextView)findViewById(R.id.time_current);
		if (labelView != null) {
			labelView.setTextColor(this.accentColor);
		}
		controlButton = (ImageView)findViewById(R.id.prev);
		if (controlButton != null) {
			controlButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		controlButton = (ImageView)findViewById(R.id.next);
		if (controlButton != null) {
			controlButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		controlButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (controlButton != null) {
			controlButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		controlButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (controlButton != null) {
			controlButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		labelView = (TextView)findViewById(R.id.time_total);
		if (labelView != null) {
			labelView.setTextColor(this.accentColor);
		}
	}

	/**
	 * A device without a TelephonyManager counts as having a phone; otherwise any phone type other
	 * than PHONE_TYPE_NONE counts.
	 */
	private boolean hasPhoneHardware() {
		boolean phoneFound;
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			phoneFound = true;
		}
		else {
			phoneFound = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return phoneFound;
	}

	/**
	 * The cursor moves before the service is told. The adapter lookup only checks that the index
	 * resolves to an item.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem selectedItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			selectedItem = adapter.getItem(index);
		}
		if (selectedItem != null) {
			// The service receives the local playlist and the index as TRACK_INDEX. If it is not
			// bound yet, the same play intent is used to bind, and onServiceConnected later
			// refreshes the seek bar; otherwise the bar is refreshed now.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
				startService(i);
				trackTitleView = null;
				if (!serviceBound) {
					serviceStarted = true;
					bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by saveListState, or to 0 if none was saved.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this,
						this,
						this, playlist,
						R.layout.audio_list_row_audio305731)
				);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			// On a fresh launch with the service already bound, track 0 starts when the service is
			// stopped, or when it is paused on a different playlist. A service that is playing
			// anything, or paused on this playlist, is left alone; for example, a service paused
			// on another screen's list gives play = true.
			if (this.firstLaunch && playlist != null && audioService != null) {
				boolean playlistIsCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean play = audioService.isStopped();
				if (!play) {
					if (audioService.isPaused()) {
						if (!playlistIsCurrentPlaylist) {
							play = true;
						}
					}
				}
				if (play) {
					playTrack(0);
				}
				this.firstLaunch = false;
			}
		}
	}

	/**
	 * Second permission step for groups 1 to 3: storage write access. Without it, a rationale
	 * dialog whose OK requests access is shown, or access is requested directly; type is the
	 * request code so onRequestPermissionsResult knows which sound to set. With it, the sound is
	 * set at once and the pending fields are cleared.
	 */
	private void setSoundWithPermission(final int type, final int index) {
		this.pendingRequestCode = type;
		this.pendingRequestArg = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							default: {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								final int code = pendingRequestCode;
								ActivityCompat.requestPermissions(Audio305731.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				};
				showPermissionDialog(message, onClickListener, onCancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else {
			switch (type) {
				case 1: {
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * Explains the need in a dialog. OK opens the system write-settings screen for this package
	 * with request code 50, answered in onActivityResult; any other answer or a cancel drops the
	 * pending request.
	 */
	private void requestWriteSettings(final int type, final int index) {
		this.pendingRequestCode = type;
		this.pendingRequestArg = index;
		final String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					default: {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		};
		showPermissionDialog(message, onClickListener, onCancelListener);
	}

	// hands the freshly loaded playlist to the audio service, keeping the playing track selected
	private void syncWithServicePlaylist(final Playlist newPlaylist) {
		// If the service's playlist matches the current local one, only the playback state is
		// copied before the handover. If it holds different tracks from the new list, the method
		// returns without touching the service. Otherwise the current index is carried over: the
		// service's own index while it still points at the playing item, else that item looked up
		// in the new list by identity, then by URI. An invalid index leaves the new cursor
		// unchanged.
		if (audioService != null && newPlaylist != null) {
			final Playlist serviceCopy = audioService.getPlaylist();
			if (serviceCopy != null) {
				Playlist.prepare();
				if (!serviceCopy.matches(playlist)) {
					if (!serviceCopy.isSameAs(newPlaylist)) {
						return;
					}
					int index = serviceCopy.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceCopy.getItem(index), audioService.getCurrentItem())) {
						final AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reads REPEAT_MODE from a named preferences file, defaulting to OFF. Enum.valueOf throws for
	 * a stored name that matches no constant, and the fallback chain below is reached only if no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		final SharedPreferences p = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
		if (p != null) {
			mode = Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				}
				else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the icon, and stores the
	 * mode with a synchronous commit so that loadRepeatMode sees it immediately.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		final SharedPreferences p = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
		if (p != null) {
			final SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat-one switches to its own drawable. One-track and all-tracks use the accent colour and
	 * off uses the tint, so an active mode stands out.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		ImageView iconImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (iconImage != null) {
			switch (mode) {
				case OFF: {
					iconImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					iconImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iconImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					iconImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					iconImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					iconImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Works like loadRepeatMode but for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		final SharedPreferences p = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
		if (p != null) {
			mode = Playlist.ShuffleMode.valueOf(p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				}
				else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Shuffles the local list when shuffle is turned on. The service copy is shuffled as well only
	 * if its order differs from the local list, so a single object shared by both, as after
	 * onServiceConnected adopts the service copy, is not shuffled twice. With no local list, the
	 * service copy is always shuffled.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceCopy = null;
		if (audioService != null) {
			serviceCopy = this.audioService.getPlaylist();
		}
		if (serviceCopy != null) {
			serviceCopy.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				final boolean randomize = playlist != null ? !serviceCopy.hasSameOrder(playlist) : true;
				if (randomize) {
					serviceCopy.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		final SharedPreferences p = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
		if (p != null) {
			final SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffle on keeps the drawable and only changes its colour to the accent.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		ImageButton iconImage = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (iconImage != null) {
			switch (mode) {
				case SEQUENTIAL: {
					iconImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					iconImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					iconImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * NO_POSITION is stored as 0. getPreferences keeps these values private to this activity.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleIndex == RecyclerView.NO_POSITION) {
				visibleIndex = 0;
			}
			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", visibleIndex);
					// playerState and currentTrack are written only when a playlist exists;
					// listIndex is what refreshPlaylistView reads back.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Compares playlists, not playback: the result is true whenever the service holds a playlist
	 * with the same tracks, whether it plays, pauses or is stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			playing = playlist.isSameAs(servicePlaylist);
		}
		return playing;
	}

	/**
	 * Pause is shown and play hidden only while this playlist is playing; any other combination
	 * shows play.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		final boolean isCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentPlaylist) {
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
			if (isCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Re-finds the seek bar and enables it only while the service holds this playlist. With a
	 * track loaded, it sets max to the duration, shows position and total time (0:00 for -1),
	 * reloads the title when the view reference was cleared, and starts progressUpdater if
	 * playing. The change listener reacts only to user drags, and the play/pause buttons are
	 * refreshed at the end.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		SeekBar.OnSeekBarChangeListener listener;
		if (this.seekBar != null) {
			if (audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					this.seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						final String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					final int progress = audioService.getPosition();
					if (progress != -1) {
						this.seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}

					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						this.seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}

				listener = new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// The service seeks only while it holds this playlist, but the time label
						// follows the drag in either case.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				};
				this.seekBar.setOnSeekBarChangeListener(listener);

				boolean isPlaying = audioService.isPlaying();
				this.updatePlayPauseButtons(isPlaying);
			}
			else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the playlist manager to rebuild the list from the four track resource arrays. A
	 * playlist carrying this screen's id, source, modes and owner is parked in the manager first.
	 * The manager saves to the JSON file afterwards and answers with PLAYLIST_EXPANDED or ERROR,
	 * and both stop the spinner started here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305731.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio305731_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio305731/playlist_788346_504518_305731";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.loadShuffleMode();
		expander.repeatMode = this.loadRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		final Playlist newPlaylist = expander.build();
		Audio305731_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305731_track_files);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305731_track_titles);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305731_track_descriptions);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305731_track_types);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305731_playlist.json");
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The playlist reaches the manager through its static current-playlist slot, which must be set
	 * before the SAVE intent is started.
	 */
	private void savePlaylistToFile() {
		final Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305731.PlaylistManager.action.SAVE", null, this, Audio305731_PlaylistManager.class);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305731_playlist.json");
		Audio305731_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * While the menu item has not been created, the request is remembered in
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

	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem currentItem = playlist.getItem(index);
			if (currentItem != null) {
				contextMenu.setHeaderTitle(currentItem.title);
				final int trackInfoItem = R.string.audio_context_menu_track_info;
				contextMenu.add(6, index, 0, trackInfoItem);
			}
			else {
				final int contextTitle = R.string.audio_context_menu_title;
				contextMenu.setHeaderTitle(contextTitle);
			}
			if (this.ringtoneMenuEnabled && hasPhoneHardware()) {
				final int menuItem = R.string.audio_context_menu_ringtone;
				contextMenu.add(1, index, 0, menuItem);
			}
			if (this.notificationMenuEnabled) {
				final int menuItem = R.string.audio_context_menu_notification_sound;
				contextMenu.add(2, index, 0, menuItem);
			}
			if (this.alarmMenuEnabled) {
				final int menuItem = R.string.audio_context_menu_alarm_sound;
				contextMenu.add(3, index, 0, menuItem);
			}
			if (this.shareMenuEnabled) {
				final int menuItem = R.string.audio_context_menu_share;
				contextMenu.add(4, index, 0, menuItem);
			}
		}
	}

	@Override
	public final void onItemClick(final int index) {
		// Negative positions, such as NO_POSITION, are ignored.
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService;
	 * neither branch changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Receives the playlist manager's broadcasts. The playlist itself is read from
	 * Audio305731_PlaylistManager.getCurrentPlaylist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305731.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the local playlist is replaced: true when the service exists and
				// either has no playlist or one with the same tracks as the old local list.
				boolean playlistIsCurrentPlaylist = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					playlistIsCurrentPlaylist = false;
				}
				Playlist.RepeatMode repeat = loadRepeatMode();
				Playlist.ShuffleMode shuffle = loadShuffleMode();
				// The loaded list takes the modes stored in preferences, is synced with the
				// service, shown, and written back to its file. If the service was on the old
				// list, it receives the new one too, and a paused service restarts the blinking
				// time.
				final Playlist p = Audio305731_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					savePlaylistToFile();

					if (playlistIsCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file could be used, so the list is built from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305731.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for PLAYLIST_LOADED, except that no save is started, because
				// expandPlaylist asked the manager to save after expanding.
				boolean playlistIsCurrentPlaylist = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					playlistIsCurrentPlaylist = false;
				}
				Playlist.RepeatMode repeat = loadRepeatMode();
				Playlist.ShuffleMode shuffle = loadShuffleMode();
				final Playlist p = Audio305731_PlaylistManager.getCurrentPlaylist();

				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (playlistIsCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305731.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305731.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stateName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
				if (stateName != null) {
					// Only ERROR_EXPANDING has an effect here; PlaylistStatus.valueOf throws for a
					// name that matches no constant.
					PlaylistStatus state = PlaylistStatus.valueOf(stateName);
					switch (state) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Ignores every service broadcast while the service holds a different playlist, so another
	 * screen's playback cannot change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playlistIsCurrentPlaylist = isPlayingCurrentPlaylist();
			if (playlistIsCurrentPlaylist) {
				if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
					intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
					// Paused starts the blinking time, while Playing, Preparing and Stopped stop
					// it and leave the label visible. Preparing and Stopped reset the bar and time
					// to 0:00, and Stopped blanks the title unless it already shows no_track. The
					// list is redrawn after every state change so the rows reflect it.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int newPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
						seekBar.setProgress(newPosition);
						final String timeText = TimeFormatter.format(newPosition);
						setCurrentTimeText(timeText);
					}
				}
				else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes no_track. A non-empty text is blanked while the
					// service is stopped and the title shows something other than no_track; for
					// example, a stopped service sending title T while title S is shown leaves an
					// empty title.
					String text = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
					boolean gotText = text != null && text.length() != 0;
					if (!gotText) {
						text = getString(R.string.no_track);
					}
					else if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTrackTitle(text);
				}
				else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {

				}
				else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Background walk over the playlist that reconciles cache records. The activity field must be
	 * set before execute. The walk stops early when cancelled and returns whether any record
	 * changed, and onPostExecute redraws the list only for a true result on a task that was not
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio305731 activity;
		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean update = false;
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				final boolean saveCacheFiles = CachePreferences.isCacheEnabled();
				final boolean downloadQueuedTracks = CachePreferences.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					final boolean playTrackInProgress = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					final AudioItem audioItemInProgress = playTrackInProgress ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = this.activity.playlist.size();
					for (int i = 0; i < count; i++) {
						final boolean taskCancelled = this.isCancelled();
						if (taskCancelled) {
							break;
						}
						final AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							boolean localIsCurrentTrack = item.isSameAs(audioItemInProgress);
							boolean hasCache = this.activity.cacheService.containsItem(uri);
							if (hasCache) {
								final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
								boolean complete = cacheItem.complete;
								if (complete) {
									boolean cacheExists = false;
									// When cache files are disabled, cacheExists stays false, so
									// every complete record is marked incomplete; otherwise only
									// records whose file is gone are marked.
									if (saveCacheFiles && this.activity.cacheService != null && uri != null && uri.length() > 0) {
										final File file = new File(this.activity.cacheService.getFilePath(uri));
										cacheExists = file.exists();
									}
									if (!cacheExists) {
										this.activity.cacheService.setItemComplete(uri, false);
										update = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded without autoplay when auto-download
								// is on. A PLAYING or STREAMING record that is not the current
								// track of this playlist is reset to STOPPED.
								if (downloadQueuedTracks && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable()) {
										if (!item.type.isLiveStream()) {
											this.activity.cacheService.downloadItem(item.uri, false, false);
										}
									}
								}
								else
								if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!playTrackInProgress || !localIsCurrentTrack) {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										update = true;
									}
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused.
							if (playTrackInProgress) {
								if (localIsCurrentTrack) {
									boolean isPlaying = this.activity.audioService.isPlaying();
									if (isPlaying) {
										boolean isAudioStream = this.activity.audioService.isStreaming();
										if (isAudioStream) {
											this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										}
										else {
											this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										}
										update = true;
									}
									else if (this.activity.audioService.isPaused()) {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
										update = true;
									}
								}
							}
						}
					}
				}
				else {
					// Without a bound audio service, only the completeness check runs.
					final int count = this.activity.playlist.size();
					for (int i = 0; i < count; i++) {
						final boolean taskCancelled = this.isCancelled();
						if (taskCancelled) {
							break;
						}
						final AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							boolean hasCache = this.activity.cacheService.containsItem(uri);
							if (hasCache) {
								final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
								boolean complete = cacheItem.complete;
								if (complete) {
									boolean cacheExists = false;
									if (saveCacheFiles && this.activity.cacheService != null && uri != null && uri.length() > 0) {
										final File file = new File(this.activity.cacheService.getFilePath(uri));
										cacheExists = file.exists();
									}
									if (!cacheExists) {
										this.activity.cacheService.setItemComplete(uri, false);
										update = true;
									}
								}
							}
						}
					}
				}
			}
			else {
				AudioCacheService cacheService = null;
				if (this.activity.playlist != null) {
					cacheService = this.activity.cacheService;
				}
			}
			final Boolean result = update;
			return result;
		}
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean update = (Boolean)result;
			final boolean canceled = this.isCancelled();
			if (!canceled && update && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected final void onCancelled() {
			return;
		}
	}

	/**
	 * Each tick flips the current-time label between visible and invisible. It is started while
	 * paused, and stopped by the receiver and by onStop, which leave the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn ? true : false;
			}
		}
	});

	/**
	 * On connect, the service reference is taken from the binder and the seek bar and paused
	 * blinking are restored. If the service already holds a non-empty playlist with the same
	 * tracks, that object becomes the local playlist, so both share one cursor and one set of
	 * modes. If it holds none or an empty one, it receives the local list. A non-empty list with
	 * different tracks stays in place except for the first-launch start below.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceCopy = audioService.getPlaylist();
				if (serviceCopy != null && serviceCopy.size() != 0) {
					boolean sameTracks = playlist.isSameAs(serviceCopy);
					if (sameTracks) {
						playlist = serviceCopy;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceCopy);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// Autoplay on a fresh start needs both a playlist and a bound service. Whichever
				// of this callback and refreshPlaylistView sees both first starts track 0 and
				// clears firstLaunch, so it happens once. As there, a service playing or paused on this same
				// playlist is left alone.
				if (firstLaunch) {
					if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
						playTrack(0);
					}
					firstLaunch = false;
				}
			}
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Binding also switches the cache service to this screen's cache file; a disconnect clears the
	 * reference and pendingLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			cacheService.switchCache("Audio305731_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheService = null;
			pendingLoader = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
