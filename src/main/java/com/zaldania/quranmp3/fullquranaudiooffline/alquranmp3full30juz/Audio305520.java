/*
 * Shows this screen's track list in a RecyclerView and plays it through a bound AudioService, with
 * a bound AudioCacheService handling downloads and cache state. onCreate either builds the
 * playlist straight from resource arrays or asks the playlist manager service to load a saved
 * copy. In the second case the result arrives later as a broadcast, and PlaylistManagerReceiver
 * syncs it into the audio service and the adapter. onStart binds both services and registers three
 * receivers; onStop saves the playlist, unbinds and unregisters, so the two methods must stay
 * paired. Buttons and menu items send action intents to the audio service, and shuffle and repeat
 * modes are kept as enum names in a shared preferences file.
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
import android.support.v7.app.AlertDialog;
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
 * Activity that is also the adapter's row-click and context-menu listener, so PlaylistAdapter rows
 * call onItemClick and onCreateTrackContextMenu here. Playback is owned by AudioService, so this
 * class mostly forwards user actions to it and mirrors its broadcasts in the controls.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class Audio305520 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
	// ------------------------------------------------------------------------
	// Constants
	// ------------------------------------------------------------------------

	// Constants: Instance state keys
	protected static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	// Saved-state keys are written in onSaveInstanceState and read back in onCreate. Only the key
	// strings have to match between the two, which is why some keys do not spell their constant's
	// name.
	protected static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
	protected static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	protected static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	protected static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	protected static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	protected static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	protected static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	protected static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	protected static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	// This key holds refreshPending, which records a refresh spinner that was requested before the
	// refresh menu item existed.
	protected static final String STATE_REFRESH_PENDING = "StartProgressWhenActionReady";
	protected static final String STATE_REFRESH_ENABLED = "NeedRefreshAction";
	protected static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	protected static final String STATE_STATUS_TEXT = "StatusText";

	// Constants: Activity parameters
	protected static final String PLAYLIST_KEY = "Audio305520/playlist_788346_504518_305520";
	// The same file name is sent with load, save and expand requests, so the playlist that is
	// saved here is the one loaded on the next create. CACHE_FILENAME is handed to the cache
	// service each time it connects.
	protected static final String PLAYLIST_FILENAME = "Audio305520_playlist.json";
	protected static final String CACHE_FILENAME = "Audio305520_cache.dat";
	// Keys in this activity's private preferences, all written by saveListIndex; only
	// LIST_INDEX_PREF is read back here, by refreshList to restore the scroll position.
	protected static final String PLAYER_STATE_PREF = "playerState";
	protected static final String PLAYLIST_POSITION_PREF = "currentTrack";
	protected static final String LIST_INDEX_PREF = "listIndex";

	// Constants: Shared audio preferences
	protected static final String AUDIO_PREFS = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity";
	// Shuffle and repeat modes are stored under these keys in the AUDIO_PREFS file as enum names,
	// and getRepeatMode and getShuffleMode parse them back with valueOf.
	protected static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	protected static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

	// Constants: Playlist manager actions and extras
	protected static final String PLAYLIST_LOAD_ACTION = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305520.PlaylistManager.action.LOAD";
	// LOAD, SAVE and EXPAND go to the playlist manager service as start intents; the LOADED,
	// NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts are what PlaylistManagerReceiver is
	// registered for in onStart.
	protected static final String PLAYLIST_SAVE_ACTION = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305520.PlaylistManager.action.SAVE";
	protected static final String PLAYLIST_EXPAND_ACTION = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305520.PlaylistManager.action.EXPAND";
	protected static final String PLAYLIST_LOADED_ACTION = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305520.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String PLAYLIST_NOT_LOADED_ACTION = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String PLAYLIST_SAVED_ACTION = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305520.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String PLAYLIST_EXPANDED_ACTION = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305520.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String PLAYLIST_ERROR_ACTION = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305520.PlaylistManager.broadcast.ERROR";
	// Extras for the playlist manager requests: the file name, the maximum age of a saved copy in
	// milliseconds, the four track resource array ids for expansion, and a flag asking the manager
	// to save once it has expanded.
	protected static final String PLAYLIST_FILENAME_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME";
	protected static final String PLAYLIST_MAX_AGE_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String PLAYLIST_FILES_RES_ID_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID";
	protected static final String PLAYLIST_TITLES_RES_ID_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String PLAYLIST_TRACK_TYPES_RES_ID_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String PLAYLIST_SAVE_AFTER_EXPANDING = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String PLAYLIST_STATUS_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS";

	// Constants: Audio service actions and extras
	protected static final String AUDIO_START_ACTION = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START";
	// TRACK_INDEX_EXTRA carries a playlist position with the play action; PLAYER_TYPE_EXTRA is
	// sent as 0 both when binding and when playing.
	protected static final String TRACK_INDEX_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX";
	protected static final String PLAYER_TYPE_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE";
	// Broadcasts from the audio service, all filtered by AudioServiceReceiver; the extras below
	// carry the state name, seek position in milliseconds, now-playing text and error text.
	protected static final String STATE_CHANGED_ACTION = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED";
	protected static final String NOW_PLAYING_TEXT_CHANGED_ACTION = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED";
	protected static final String POSITION_CHANGED_ACTION = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED";
	protected static final String TRACK_CHANGED_ACTION = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED";
	protected static final String AUDIO_ERROR_ACTION = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR";
	protected static final String STATE_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE";
	protected static final String SEEK_POSITION_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION";
	protected static final String NOW_PLAYING_TEXT_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT";
	protected static final String ERROR_MESSAGE_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE";

	// Constants: Audio cache actions and extras
	protected static final String CACHE_DOWNLOAD_ACTION = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD";
	// Used only when the cache service is not bound; otherwise downloadItem and deleteItem are
	// called on the bound service directly.
	protected static final String CACHE_DELETE_ACTION = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE";
	protected static final String FROM_URI_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI";
	protected static final String AUTOPLAY_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY";

	// Constants: Ringtone service actions and extras
	protected static final String RINGTONE_SET_ACTION = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET";
	// SetRingtoneReceiver listens for these two results; the three extras carry the item, the
	// playlist folder and the RingtoneManager type to SetRingtoneService.
	protected static final String RINGTONE_ERROR_ACTION = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR";
	protected static final String AUDIO_ITEM_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM";
	protected static final String AUDIO_FOLDER_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER";
	protected static final String RINGTONE_TYPE_EXTRA = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE";

	// Constants: Request codes
	protected static final int REQUEST_RINGTONE = 1;
	// Values 1 to 3 serve at once as permission request codes, as context menu group ids through
	// the MENU_SET_ constants, and as the pendingType recorded while permission is sought, so
	// onRequestPermissionsResult can switch on them directly.
	protected static final int REQUEST_NOTIFICATION_SOUND = 2;
	protected static final int REQUEST_ALARM_SOUND = 3;
	// Kept apart from 1 to 3 so onActivityResult can tell the return from the system
	// write-settings screen from the other requests.
	protected static final int REQUEST_WRITE_SETTINGS = 50;

	// Constants: Context menu item groups
	protected static final int MENU_SET_RINGTONE = REQUEST_RINGTONE;
	// Each context menu item's group id names the action and its item id carries the playlist
	// position, as decoded in onContextItemSelected.
	protected static final int MENU_SET_NOTIFICATION_SOUND = REQUEST_NOTIFICATION_SOUND;
	protected static final int MENU_SET_ALARM_SOUND = REQUEST_ALARM_SOUND;
	// Groups 11 to 19 are handled in onContextItemSelected alongside the ones
	// onCreateTrackContextMenu adds.
	protected static final int MENU_SHARE = 4;
	protected static final int MENU_TRACK_INFO = 6;
	protected static final int MENU_DOWNLOAD_WITH_RELATED = 11;
	protected static final int MENU_DOWNLOAD_NO_RELATED = 12;
	protected static final int MENU_CANCEL_DOWNLOAD = 13;
	protected static final int MENU_PLAY_TRACK = 14;
	protected static final int MENU_PLAY_TRACK_ALT = 15;
	protected static final int MENU_PAUSE = 16;
	protected static final int MENU_STOP = 17;
	protected static final int MENU_RESTART = 18;
	protected static final int MENU_DELETE_DOWNLOAD = 19;

	// Constants: Dialogs
	protected static final int DIALOG_TRACK_INFO = 2;
	// Ids for the managed dialogs built in onCreateDialog and filled or started in
	// onPrepareDialog.
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;

	// ------------------------------------------------------------------------
	// Member fields
	// ------------------------------------------------------------------------

	// Member fields: Loaded resources
	int defaultColor = -1;

	// Member fields: Per-instance state
	private int toolbarColor;
	// Last text put into the track title view; saved in instance state so the title survives
	// recreation, and compared with the no-track string by the receiver.
	private String statusText;
	// Ringtone request parked while permission is sought: the request constant and the playlist
	// position, with -1 in both meaning nothing is pending.
	private int pendingType = -1;
	private int pendingIndex = -1;
	// Reloaded from PodcastPreferences on every onStart.
	private PlayerType playerType = PlayerType.STREAM;
	// Reused by showToast so a new message replaces the text of the one on screen instead of
	// queuing another toast.
	private Toast toast = null;
	// Both colours are overwritten by applyToolbarColors from onCreate; activeColor tints
	// transport controls and inactiveColor the shuffle and repeat indicators when off.
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	// Set in onServiceConnected and cleared only in onDestroy, so it can outlive the binding
	// between onStop and the next connection.
	private AudioService audioService;
	private AudioCacheService cacheService;

	// Member fields: Service binding
	private boolean audioBound = false;
	// Holds the return value of bindService, so it is true once a bind has been accepted, before
	// the connection callback runs.
	private boolean cacheBound;
	// Set as soon as a bind is asked for, so onStart does not bind twice before onServiceConnected
	// arrives and onStop still unbinds a pending connection.
	private boolean bindRequested = false;

	// Member fields: Broadcast receiver registration
	private AudioServiceReceiver audioServiceReceiver;
	// Each receiver is non-null exactly while registered; onStart creates and registers it, onStop
	// unregisters it and clears the field.
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Gate which context menu items are added and acted on; all start enabled.
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	// Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
	private boolean showShareAction = true;

	// Member fields: Track info dialog
	private View trackInfoView;
	// Contents of the track info dialog kept in fields so onPrepareDialog can rebuild it after
	// recreation from saved state; trackInfoScrollY is the scroll offset of its scroll view.
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
	// clear it.
	boolean showingTrackInfo;

	// Member fields: Track info task
	AudioItem pendingItem;
	// Track lookup in flight; cancelled when the progress dialog is cancelled and in onDestroy.
	TrackInfoTask infoTask;
	// Written in showTrackInfo only when a lookup returned no metadata, so differsFromLast lets a
	// stream that has already failed open the dialog at once without a second network request.
	volatile String lastBadHtml; // last stream uri whose info was requested

	// Member fields: Layout
	protected RecyclerView recyclerView;
	// Used to restore the scroll position in refreshList and to read it in saveListIndex.
	protected LinearLayoutManager layoutManager;

	// Member fields: Save state
	private boolean retainingConfig;
	// True when the track resources need expansion by the playlist manager; it controls loading in
	// onCreate, saving in onStop and the ad refresh in onRestart.
	private boolean playlistExpandable;
	// Set true only when onCreate ran without saved state; refreshList or onServiceConnected,
	// whichever sees both the playlist and the service first, auto-plays once and clears it.
	private boolean initialLoad;

	// Member fields: Refresh action
	private boolean refreshEnabled;
	// Refresh menu item, or null when the menu has none; refreshPending remembers a spinner
	// request made while it was null.
	private MenuItem refreshItem;
	private boolean refreshPending;

	// Member fields: Playlist
	private Playlist playlist;
	// Cancelled and cleared in onStop.
	private Audio305520.CacheSyncTask cacheSyncTask;
	// Cleared when the cache service disconnects.
	private CacheLoader cacheLoader;

	//! UI elements
	private SeekBar seekBar;
	// View references are looked up lazily; trackTitleView and seekBar are cleared in onStop and
	// by playTrack so the next use finds the current views again.
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Member fields: Animation
	private boolean blinkOn = false;
	// Created on the main thread with the activity, so runnables posted by showTrackInfo and
	// onPrepareDialog run on the UI thread.
	private final Handler handler = new Handler();

	// Member fields: Misc
	private static boolean defaultEnabled = true;
	// Shared by all instances; used by isParentReachable.
	private static ParentChecker parentChecker = new ParentChecker();

	// Member fields: Configuration change
	private int lastRotation = -1;

	// ------------------------------------------------------------------------
	// Helper classes
	// ------------------------------------------------------------------------

	// Nested classes: Service connections
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs when the bind from onStart or playTrack completes. Order matters: audioService must
		// be set before refreshPlayerUi and the playlist sync below read it.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Playlist servicePlaylist;
			// The service instance is taken from the binder's serviceReference; this cast only
			// works for a binder of type ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioBound = true;
			refreshPlayerUi();
			// A paused service shows the current time blinking, as the receiver does for a Paused
			// broadcast.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			// Only syncs when the playlist was already built, as in the non-expandable path of
			// onCreate; a playlist still loading is synced later by PlaylistManagerReceiver.
			if (playlist != null && audioService != null) {
				// If the service is running, the service playlist should take precedence
				servicePlaylist = audioService.getPlaylist();
				// An empty service takes this playlist without starting playback; a service
				// already holding the same playlist keeps its instance, and this screen adopts
				// that instance so index changes the service makes show up in the list.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Adapter and field now share the service's object, so later
					// notifyDataSetChanged calls reflect the service's current track.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// initialLoad is true only after a fresh create with no saved state. Clearing it
				// here means later reconnects never auto-play again. When the playlist is still
				// loading, refreshList does the auto-play instead. As in refreshList, a service
				// playing or paused on this same playlist is left alone.
				if (initialLoad) {
					if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
						playTrack(0);
					}
					initialLoad = false;
				}
			}
			// Both indicators are refreshed from preferences because the service may hold modes
			// set from another screen.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// audioService is left set here; isPlayingThisPlaylist and the buttons keep using it
			// until onDestroy clears it.
			audioBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// Points the cache service at this screen's cache file each time it connects.
			cacheService.switchCache(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Bound state, service and loader are all dropped together so nothing calls a
			// disconnected cache service.
			cacheBound = false;
			cacheService = null;
			cacheLoader = null;
		}
	};

	//! Blink timer for currently playing track
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick flips blinkOn and shows or hides the current time view, so two ticks make one
		// blink; BlinkTimer decides the timing and is started on pause and stopped on play, stop
		// and destroy.
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	// ------------------------------------------------------------------------
	// Methods overriding Activity
	// ------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up controls and the list, restores saved fields, then either starts an asynchronous
		// playlist load or builds the playlist at once, and finally records rotation and applies
		// toolbar colours.
		Intent intent;
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio305520_activity_title);
		// The music controls live in a ViewStub so layouts without it still work; every later
		// lookup of a control is null-checked for the same reason.
		ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated root keep the id from its own layout instead of taking
			// the stub's id.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			// With nothing inflated the stub is hidden rather than left as an empty placeholder.
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// The fields are still null on a fresh instance, so these lookups run once here;
		// updatePlayButtons repeats the lookup if they stay null.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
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

		// Unlike the controls, the RecyclerView is not null-checked, so the layout must contain
		// R.id.recycler.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		// Specify a linear layout manager.
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// -1 marks the colour as not resolved yet, so it is looked up once per instance.
		if (defaultColor == -1) {
			defaultColor = ColorResolver.resolve(this);
		}

		// Restore instance state
		boolean showingOrLoadingTrackInfo = false;
		// Track info state is restored first, because it decides below whether a saved playlist of
		// any age may be reused.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// True when a track lookup or the info dialog was open when the activity was
			// destroyed.
			showingOrLoadingTrackInfo = pendingItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// Puts back the status line shown before recreation, such as an error message.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			this.refreshPending = savedInstanceState.getBoolean(STATE_REFRESH_PENDING);
			this.refreshEnabled = savedInstanceState.getBoolean(STATE_REFRESH_ENABLED);
			this.playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		// Only a fresh start with no saved state may auto-play; a rotation or other recreation
		// never does.
		this.initialLoad = (savedInstanceState == null);

		// If the manager is already loading, for example from before a rotation, no second load is
		// started; its result still arrives through PlaylistManagerReceiver once onStart registers
		// it.
		if (!Audio305520_PlaylistManager.isLoading(this)) {
			// Load the list of tracks, if we don't already have it.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio305520_track_types, R.array.Audio305520_track_files);
			if (this.playlistExpandable) {
				this.refreshEnabled = true;
				// One day in milliseconds: 1 × 24 × 60 × 60 × 1000 = 86,400,000.
				long maxAgeMillisecs = 1 * 24 * 60 * 60 * 1000;
				// When track info was showing or loading, zero is passed as the maximum age
				// instead of one day.
				if (showingTrackInfo || showingOrLoadingTrackInfo) {
					maxAgeMillisecs = 0;
				}
				intent = new Intent(PLAYLIST_LOAD_ACTION, null, this, Audio305520_PlaylistManager.class);
				intent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
				intent.putExtra(PLAYLIST_MAX_AGE_EXTRA, maxAgeMillisecs);
				this.startService(intent);
			} else {
				// Non-expandable lists are built synchronously from the four track resource
				// arrays, stamped with the saved modes and this class as owner, and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = PLAYLIST_KEY;
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio305520_track_files,
						R.array.Audio305520_track_titles, R.array.Audio305520_track_descriptions,
						R.array.Audio305520_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = this.getClass().getName();
				this.playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// Restore refresh button state
			if (savedInstanceState == null) {
				// A fresh instance that finds a load already running still needs to know whether
				// the list is expandable to show or hide the refresh item.
				this.refreshEnabled = Playlist.isExpandable(this, R.array.Audio305520_track_types, R.array.Audio305520_track_files);
				this.playlistExpandable = this.refreshEnabled;
			}
			// Restores the refresh spinner for an expansion still in progress; with no menu yet it
			// is only marked pending.
			if (Audio305520_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		this.findViewById(R.id.contentAdLayout);
		AdManager.initialize();

		// Get initial configuration
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Rotation recorded at creation; null displays leave it at -1.
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		// -1 means no toolbar text colour yet, so applyToolbarColors takes colours from the
		// toolbar theme.
		this.applyToolbarColors(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save state of asynchronous track request
		if (pendingItem != null) {
			// Only a pending lookup is saved; onCreate then sees a non-null item and
			// onPrepareDialog restarts the lookup when the progress dialog is restored.
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		}
		// Saved even when null, so a restored instance keeps skipping lookups for streams that
		// already failed.
		outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);

		// Save state of track info dialog
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog view; with the dialog closed, the last
		// stored value is written unchanged below.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// Save state of refresh action
		outState.putBoolean(STATE_REFRESH_PENDING, refreshPending);
		outState.putBoolean(STATE_REFRESH_ENABLED, refreshEnabled);

		// Save state of playlist action
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		// Save state of transport buttons
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onActivityResult(int requestType, int resultCode, Intent intent) {
		// Return from the system write-settings screen: retry the parked ringtone request if
		// writing is now allowed, or drop it if not. A result with nothing parked does nothing.
		if (requestType == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (this.pendingType != -1 && this.pendingIndex != -1) {
					requestSetSound(this.pendingType, this.pendingIndex);
				}
			} else {
				this.pendingType = -1;
				this.pendingIndex = -1;
			}
		}
		super.onActivityResult(requestType, resultCode, intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-read on each start so a changed default play mode takes effect when the user returns.
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		// The bind is skipped if already bound or already requested; the start action is used only
		// to route the bind intent.
		if (!audioBound && !bindRequested) {
			this.bindRequested = true;
			Intent serviceIntent = new Intent(AUDIO_START_ACTION, null, this, AudioService.class);
			serviceIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound so that its connection switches it to this screen's cache.
		if (!this.cacheBound) {
			// Binding lets cacheConnection switch the cache service to this screen's cache file.
			this.cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when its field is null, so a repeated onStart without
		// onStop does not register twice.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(STATE_CHANGED_ACTION);
			filter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
			filter.addAction(POSITION_CHANGED_ACTION);
			filter.addAction(TRACK_CHANGED_ACTION);
			filter.addAction(AUDIO_ERROR_ACTION);
			// CATEGORY_DEFAULT is added to every filter, so only broadcasts carrying that category
			// match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
			filter.addAction(RINGTONE_ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
			filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
			filter.addAction(PLAYLIST_SAVED_ACTION);
			filter.addAction(PLAYLIST_EXPANDED_ACTION);
			filter.addAction(PLAYLIST_ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Redraws controls from the service state; with the service not yet bound the seek bar is
		// only disabled.
		this.refreshPlayerUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		// Only expandable playlists refresh ads on restart.
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Save playlist unless a save is already in progress.
		if (this.playlistExpandable && !Audio305520_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinds a connection still pending as well as an established one, then clears both flags
		// so onStart binds afresh.
		if (this.audioBound || this.bindRequested) {
			this.unbindService(this.audioConnection);
			this.audioBound = false;
			this.bindRequested = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheService = null;
		}
		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Dropped so later updates look the views up again.
		this.trackTitleView = null;
		this.seekBar = null;
		// Collapses the spinner and clears refreshPending, so it does not come back after restart
		// unless the manager is still expanding.
		this.stopRefreshAnimation();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the toolbar with the share icon when enabled, otherwise
		// removed from the menu.
		if (this.showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Keeping refreshItem lets startRefreshAnimation expand its action view; a spinner
		// requested earlier while the menu was missing starts now.
		if (this.refreshEnabled) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshPending) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled starts true; cases that set it false also pass the item to the base class, and
		// the result is true if either side handled it.
		boolean handled = true;
		Intent intent;
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.share:
			// The share text is built from the service's now-playing title and the current item's
			// URL, else from this playlist's current item, else from the screen title. Example:
			// title "A" with a URL item gives the formatted listening_to string for "A", a space,
			// then the URL.
			String listeningTo = "";
			if (this.audioService != null && this.audioService.hasTrack()) {
				// Set subject to current audio item as if sending a link
				String trackTitle = this.audioService.getNowPlayingText();
				// The placeholder no_track text is not shared as a title.
				if (trackTitle != null && trackTitle.length() > 0 &&
					!trackTitle.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUrl()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += currentItem.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				listeningTo = this.describeItem(this.playlist.getCurrentItem());
			}
			if (listeningTo.length() == 0) {
				listeningTo = getString(R.string.listening_to, getString(R.string.Audio305520_activity_title));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(intent);
			break;
		// Shuffle changes are applied and then also passed to the base class, since handled is
		// reset to false.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_all:
			// Repeat options are applied only once a playlist exists; otherwise the base class
			// gets the item.
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.refresh:
			// The scroll position is stored first so refreshList can restore it when the expanded
			// list arrives.
			this.saveListIndex();

			expandPlaylist();

			getEventName();
			this.getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			// Stop goes to whatever playlist the service holds, not only this one.
			if (this.audioService != null) {
				intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
			break;
		default:
			handled = false;
		}
		if (handled || super.onOptionsItemSelected(item)) {
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio item matching the saved shuffle mode, then the one matching the saved
		// repeat mode, each time the menu is shown.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemId;
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemId;
				switch (this.getRepeatMode()) {
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				default:
					itemId = R.id.repeat_mode_off;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing saves scroll position, playback state name and current index in this activity's
		// preferences.
		this.saveListIndex();
		this.retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is being retained across a configuration change; onPause resets
		// it.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the two managed dialogs; their contents are filled or their work started in
		// onPrepareDialog, which runs on each showDialog.
		Dialog dialog = null;
		switch (id) {

		case DIALOG_TRACK_INFO:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the flag on OK or cancel keeps the dialog from being
							// reshown after recreation.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			dialog = builder.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.getting_track_info));
			pDialog.setIndeterminate(true);
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the lookup and removes the dialog, so
					// the next showDialog builds a fresh one and starts a new lookup.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = pDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For track info, fills the fields from the trackInfo strings; for the progress dialog,
		// starts the lookup for pendingItem.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				// Each optional section has a heading, a divider line and a text view; all three
				// are shown only when the value is non-empty and hidden with GONE otherwise, so
				// empty fields leave no gap.
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the description's
						// height is known; trackInfoScrollY restores the offset saved across
						// recreation.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The lookup starts from here, so a progress dialog restored after recreation restarts
			// its lookup from the saved pendingItem.
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams are queried over the network only if their URI differs from the
				// last one that gave no metadata; otherwise the dialog shows plain info with empty
				// metadata.
				if (item.type.isLiveStream()) {
					if (differsFromLast(item.uri)) {
						pendingItem = item;
						StreamTrackInfoTask remoteInfoTask = new StreamTrackInfoTask(new Audio305520TrackCallback(this, item));
						infoTask = remoteInfoTask;
						remoteInfoTask.execute(item.uri);
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoListener callback = new Audio305520TrackInfoListener(this, item);
					// Assets are read through a file descriptor; other items are queried by URI
					// with RemoteTrackInfoTask.
					if (item.isAsset()) {
						AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(callback);
						infoTask = assetInfoTask;
						try {
							// Translate URI to asset path
							String assetPath = item.uri;
							// Asset URIs are relative to the playlist folder. Example: folder
							// "audio" and uri "one.mp3" open "audio/one.mp3"; a null or empty
							// folder uses the uri as is.
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								assetPath = playlist.folder + "/" + item.uri;
							}

							AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
							assetInfoTask.execute(assetFd);
						} catch (IOException e) {
							// On failure the dialog is removed through a posted runnable, because
							// this method is still preparing it.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									final AudioItem theItem = item;

									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Audio305520.this,
												R.string.error_could_not_get_selected_item,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask fileInfoTask = new RemoteTrackInfoTask(callback);
						infoTask = fileInfoTask;
						fileInfoTask.execute(item.uri);
					}
				}
			} else {
				// Nothing to look up: the progress dialog is dismissed and an error toast shown.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio305520.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the lookup and stopping the blink keeps callbacks from reaching a destroyed
		// activity.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		pendingItem = null;
		blinkTimer.stop();
		audioService = null;
	}

	// ------------------------------------------------------------------------
	// Methods implementing View.OnClickListener
	// ------------------------------------------------------------------------

	@Override
	public void onClick(View v) {
		// Transport buttons send action intents to the audio service; prev and next fall back to
		// moving this playlist's own index when the service is on another list.
		Intent intent = null;
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					// Play hands this playlist to the service, then asks it to play the playlist's
					// current index, or 0 when there is no playlist.
					audioService.setPlaylist(this.playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(TRACK_INDEX_EXTRA,
							this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra(PLAYER_TYPE_EXTRA, 0);
					startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// If the service holds this playlist, it moves the track; otherwise only the local
				// current index moves and rows are redrawn, with no audio started.
				if (this.isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
				// state.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				default:
					break;
				}
			}
		}
	}

	// ------------------------------------------------------------------------
	// Methods implementing PlaylistAdapter.ItemClickListener
	// ------------------------------------------------------------------------

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			// User tapped item, set track position to requested track and play
			playTrack(position);
			getEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	// ------------------------------------------------------------------------
	// Methods implementing PlaylistAdapter.OnTrackContextMenuListener
	// ------------------------------------------------------------------------

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Builds the long-press menu with the playlist position as every item's id and the action
		// as its group, for onContextItemSelected to decode; invalid positions add nothing.
		AudioItem item;
		if (this.playlist == null || !this.playlist.isValidIndex(position)) {
			return;
		}
		item = this.playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone menu item
		if (this.ringtoneEnabled && this.hasTelephony()) {
			menu.add(MENU_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}

		// Notification sound menu item
		if (this.notificationEnabled) {
			menu.add(MENU_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		// Alarm sound menu item
		if (this.alarmEnabled) {
			menu.add(MENU_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		// Share menu item
		if (this.shareEnabled) {
			menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		int groupId = item.getGroupId();
		int index = item.getItemId();
		// The menu item id carries the playlist position set in onCreateTrackContextMenu, and the group
		// id selects the action. An id of -1 goes to super.
		if (index != -1) {
			Intent intent;
			// Setting any sound needs system write-settings access first; without it the request
			// is parked and the user is sent to the settings screen, and onActivityResult resumes
			// it.
			if (groupId == MENU_SET_RINGTONE) {
				if (this.ringtoneEnabled) {
					if (this.canWriteSettings()) {
						requestSetSound(REQUEST_RINGTONE, index);
					} else {
						requestWriteSettings(REQUEST_RINGTONE, index);
					}
				}
			} else if (groupId == MENU_SET_NOTIFICATION_SOUND) {
				if (this.notificationEnabled) {
					if (this.canWriteSettings()) {
						requestSetSound(REQUEST_NOTIFICATION_SOUND, index);
					} else {
						requestWriteSettings(REQUEST_NOTIFICATION_SOUND, index);
					}
				}
			} else if (groupId == MENU_SET_ALARM_SOUND) {
				if (this.alarmEnabled) {
					if (this.canWriteSettings()) {
						requestSetSound(REQUEST_ALARM_SOUND, index);
					} else {
						requestWriteSettings(REQUEST_ALARM_SOUND, index);
					}
				}
			} else if (groupId == MENU_SHARE) {
				if (this.shareEnabled) {
					intent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							String listeningTo = this.describeItem(audioItem);
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to,
										ColorResolver.resolve(this, this.defaultColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
			} else if (groupId == MENU_TRACK_INFO) {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The item is parked and the progress dialog shown; onPrepareDialog then
						// starts the lookup.
						this.pendingItem = audioItem;
						this.showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			} else if (groupId == MENU_DOWNLOAD_WITH_RELATED) {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Downloads only cacheable, non-live items; the bound service is called
						// directly, and without it a start intent with the same flag as an extra
						// is sent instead.
						if (cacheService != null) {
							cacheService.downloadItem(audioItem.uri, false, true);
						} else {
							intent = new Intent(CACHE_DOWNLOAD_ACTION, null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(FROM_URI_EXTRA, audioItem.uri);
							intent.putExtra(AUTOPLAY_EXTRA, true);
							this.startService(intent);
						}
						getEventName();
						this.getActivityTitleForAnalytics();
					}
				}
			} else if (groupId == MENU_DOWNLOAD_NO_RELATED) {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadItem(audioItem.uri, false, false);
						} else {
							intent = new Intent(CACHE_DOWNLOAD_ACTION, null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(FROM_URI_EXTRA, audioItem.uri);
							intent.putExtra(AUTOPLAY_EXTRA, false);
							this.startService(intent);
						}
					}
				}
			} else if (groupId == MENU_CANCEL_DOWNLOAD) {
				if (this.playlist != null && this.cacheService != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						this.cacheService.cancelDownload(audioItem.uri);
					}
				}
			} else if (groupId == MENU_PLAY_TRACK) {
				this.playTrack(index);
				getEventName();
				this.getActivityTitleForAnalytics();
			} else if (groupId == MENU_PLAY_TRACK_ALT) {
				this.playTrack(index);
				getEventName();
				this.getActivityTitleForAnalytics();
			} else if (groupId == MENU_PAUSE) {
				// Pause and stop act only when the position is the current track of the playlist
				// the service holds.
				if (this.audioService != null && this.playlist != null) {
					boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(index);
					if (isCurrent) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
				}
			} else if (groupId == MENU_STOP) {
				if (this.audioService != null && this.playlist != null) {
					boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(index);
					if (isCurrent) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
				}
			} else if (groupId == MENU_RESTART) {
				// Restart seeks the current track to 0; for this or any other track the cached
				// item size is reset to 0 when the cache service is bound, and rows are redrawn
				// after either change.
				if (this.audioService != null && this.playlist != null) {
					boolean refreshList;
					boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(index);
					if (isCurrent) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setItemSize(this.playlist.getUri(index), 0);
						}
						refreshList = true;
					} else if (this.cacheService != null) {
						this.cacheService.setItemSize(this.playlist.getUri(index), 0);
						refreshList = true;
					} else {
						refreshList = false;
					}
					if (refreshList) {
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if (groupId == MENU_DELETE_DOWNLOAD) {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteItem(audioItem.uri);
						} else {
							intent = new Intent(CACHE_DELETE_ACTION, null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(FROM_URI_EXTRA, audioItem.uri);
							this.startService(intent);
						}
					}
				}
			} else {
				result = super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	// ------------------------------------------------------------------------
	// Methods overriding AndromoActivity
	// ------------------------------------------------------------------------

	@Override
	protected String getActivityTypeForAnalytics() {
		// Labels this screen as an audio screen for the base class's analytics.
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio305520_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent screens, from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the string "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// -1 means no toolbar colour was found, so the controls keep their background; the text
		// colour, which may also be -1, goes to applyToolbarColors.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarColors(textColor);
	}

	// ------------------------------------------------------------------------
	// Methods used by this class
	// ------------------------------------------------------------------------

	private void requestSetSound(int requestType, int i) {
		// Parks the request, checks storage permission, then either explains and asks, asks
		// directly, or sets the sound at once and clears the parked request.
		String permission;
		int permissionCheck;
		this.pendingType = requestType;
		this.pendingIndex = i;
		permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		permissionCheck = ContextCompat.checkSelfPermission(this, permission);
		// Without permission the request constant doubles as the permission request code, so
		// onRequestPermissionsResult knows which sound to set.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the parked pendingType as the request code, which still holds
							// the requestType passed in.
							ActivityCompat.requestPermissions(Audio305520.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};
				this.showPermissionDialog(message, listener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestType);
			}
		} else {
			// Permission already granted: the request constant is mapped to its RingtoneManager
			// type and the sound is set at once.
			switch (requestType) {
				case REQUEST_RINGTONE:
					this.setSound(i, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_SOUND:
					this.setSound(i, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_SOUND:
					this.setSound(i, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingType = -1;
			this.pendingIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Maps the request code back to a RingtoneManager type and sets the sound for the parked
		// position only when the first permission was granted.
		switch (requestCode) {
		case REQUEST_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case REQUEST_NOTIFICATION_SOUND: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case REQUEST_ALARM_SOUND: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The parked request is cleared after every result, granted or not.
		this.pendingType = -1;
		this.pendingIndex = -1;
	}

	// Parks the request and asks the user to open the system write-settings screen; a positive
	// answer starts it for REQUEST_WRITE_SETTINGS, and anything else clears the parked request.
	private void requestWriteSettings(int requestType, int position) {
		this.pendingType = requestType;
		this.pendingIndex = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					// The action string and a package: data URI open the write-settings page for
					// one package.
					Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					i.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
					startActivityForResult(i, REQUEST_WRITE_SETTINGS);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				default: {
					pendingType = -1;
					pendingIndex = -1;
					break;
				}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		};
		this.showPermissionDialog(message, onClickListener, cancelListener);
	}

	// Before Android M there is no runtime check for writing settings, so true is returned.
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Whether the device may have telephony; also true if the telephony
	 * service is unavailable.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Hands a newly loaded playlist to the service while keeping the service's current track. If
	// the service holds a different list, the service is left untouched.
	private void setPlaylistAndSync(Playlist playlist) {
		if (this.audioService != null && playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// matches tests against the old field value, isSameAs against the new list; only a
				// service list that no longer matches the old one but is the same list as the new
				// one needs its current index carried over.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					// Take the current index from the service playlist, or find
					// the service's current item in the new playlist.
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is used unless it is -1 or no longer points at the
					// playing item; then the item is searched in the new list by identity and then
					// by URI. Example: playing item at index 3 in the old list found at 5 in the
					// new list gives currentIndex 5.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist
							.getItem(currentIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = playlist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes on the service's playback state so rows show playing or
				// paused correctly.
				playlist.playbackState = this.audioService.getState();
			}
			// Reached also when the service has no playlist, so an empty service receives this
			// one.
			this.audioService.setPlaylist(playlist);
			this.audioService.startIndex = 0;
		}
	}

	// Checks external storage, that the item exists and is not a live stream, and that a ringtone
	// has telephony; then SetRingtoneService gets the item, the playlist folder and the type, and
	// reports back by broadcast.
	private void setSound(int index, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (this.playlist != null) {
			AudioItem item = null;
			if (this.playlist.isValidIndex(index)) {
				item = this.playlist.getItem(index);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
							Toast.LENGTH_LONG).show();
				} else if (this.hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra(AUDIO_ITEM_EXTRA, item);
					intent.putExtra(AUDIO_FOLDER_EXTRA, this.playlist.folder);
					intent.putExtra(RINGTONE_TYPE_EXTRA, type);
					this.startService(intent);
				} else {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	// Maps the three RingtoneManager types to their display names for toasts; any other value
	// throws IllegalArgumentException.
	private String getTypeName(int type) {
		String typeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	// The playlist is handed over through the manager's static setCurrentPlaylist before the save
	// intent starts, because the manager reads it from there.
	private void savePlaylist() {
		// Save the current playlist
		Intent intent = new Intent(PLAYLIST_SAVE_ACTION, null, this, Audio305520_PlaylistManager.class);
		intent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
		Audio305520_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	// Sets the playlist index first, then gets the item from the adapter; with no adapter or no
	// item at that position, or no service, nothing is played.
	private void playTrack(int position) {
		AudioItem item = null;
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null) {
			if (this.audioService != null) {
				// The service receives this playlist with auto-play off, then a play intent for
				// the exact position.
				this.audioService.setPlaylist(playlist);
				this.audioService.startIndex = 0;
				this.audioService.setAutoPlay(false);
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra(TRACK_INDEX_EXTRA, position);
				this.startService(intent);
				// Clearing the view reference makes refreshPlayerUi set the title from the
				// service's now-playing text.
				this.trackTitleView = null;
				// If not bound, the play intent is also used to bind, and onServiceConnected
				// refreshes the controls; when bound, they are refreshed now.
				if (!this.audioBound) {
					this.bindRequested = true;
					bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					this.refreshPlayerUi();
				}
			}
		}
	}

	// Seeds the manager with an empty playlist carrying this screen's id, modes and owner, then
	// passes the track resource ids so it expands them and saves the result. PLAYLIST_EXPANDED
	// then delivers the list and stops the spinner.
	private void expandPlaylist() {
		Intent intent = new Intent(PLAYLIST_EXPAND_ACTION, null, this.getApplicationContext(),
				Audio305520_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = PLAYLIST_KEY;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio305520_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(PLAYLIST_FILES_RES_ID_EXTRA, R.array.Audio305520_track_files);
		intent.putExtra(PLAYLIST_TITLES_RES_ID_EXTRA, R.array.Audio305520_track_titles);
		intent.putExtra(PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA, R.array.Audio305520_track_descriptions);
		intent.putExtra(PLAYLIST_TRACK_TYPES_RES_ID_EXTRA, R.array.Audio305520_track_types);
		intent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
		intent.putExtra(PLAYLIST_SAVE_AFTER_EXPANDING, true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	// True only for a non-null URI unlike lastBadHtml. Example: with lastBadHtml "u1", "u2" gives
	// true, "u1" gives false and null gives false.
	private boolean differsFromLast(String lastUri) {
		boolean differs = false;
		if (lastUri != null && !lastUri.equals(lastBadHtml)) {
			differs = true;
		}
		return differs;
	}

	// Called by lookup callbacks; clears the lookup state at once and posts the dialog work to the
	// main thread.
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		// Create the track info dialog and show it
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// TrackMetadata.empty() is compared by reference, so only that instance or
					// null counts as no metadata.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						final String cr = System.getProperty("line.separator");
						// A song title from the stream is added under the item title after two
						// line separators, giving "Item", a blank line, then "Song".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + cr + cr + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Stream status lines: online when status is non-zero, then current and
						// unique listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline)) + cr + getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners) + cr
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + cr
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + cr
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					// Artist, album and year are set empty, so their dialog sections are hidden;
					// the description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// A live stream that gave no metadata is remembered, so the next request for
					// it skips the network lookup.
					if ((metadata == null || metadata == TrackMetadata.empty()) && differsFromLast(item.uri)) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	// Evaluates to "audio_event".
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	// Creates the adapter the first time and swaps the playlist into it afterwards, restores the
	// saved scroll position, and does the one-time auto-play.
	private void refreshList() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
					R.layout.audio_list_row_audio305520));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences sharedPrefs = this.getPreferences(Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				// Position 0 is used when nothing was saved.
				int listIndex = sharedPrefs.getInt(LIST_INDEX_PREF, 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			// Handle auto-play.
			if (this.initialLoad && this.playlist != null && this.audioService != null) {
				boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
				// Auto-play starts track 0 when the service is stopped, or paused on another list;
				// a service playing anything, or paused on this list, is left alone.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
					this.playTrack(0);
				}
				this.initialLoad = false;
			}
		}
	}

	// Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	// state and index; commit writes synchronously.
	private void saveListIndex() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences sharedPrefs = this.getPreferences(Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_PREF, listIndex);
					if (this.playlist != null) {
						editor.putString(PLAYER_STATE_PREF, this.playlist.playbackState.name());
						editor.putInt(PLAYLIST_POSITION_PREF, this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// The preference defaults to OFF's name, so repeatMode stays null only when the preferences
	// object is null; then the mode is taken from the playlist, the service, or OFF. An unknown
	// stored name makes valueOf throw.
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences appPrefs = this.getSharedPreferences(AUDIO_PREFS, Context.MODE_PRIVATE);
		if (appPrefs != null) {
			String repeatName = appPrefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	// Same lookup as getRepeatMode, with SEQUENTIAL as the default and the same fallback order.
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences appPrefs = this.getSharedPreferences(AUDIO_PREFS, Context.MODE_PRIVATE);
		if (appPrefs != null) {
			String shuffleName = appPrefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Show progress indicator on refresh menu item, or remember to do so once
	 * the menu item exists.
	 */
	private void startRefreshAnimation() {
		if (this.refreshItem != null) {
			// Expanding the action view shows the progress indicator in the toolbar item.
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.refreshPending = false;
		} else {
			this.refreshPending = true;
		}
	}

	/**
	 * Hide progress indicator on refresh menu item.
	 */
	void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.refreshPending = false;
	}

	private void refreshPlayerUi() {
		// The seek bar is enabled only while the service holds this playlist; otherwise it is
		// disabled and the buttons keep their state.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					// A position or duration of -1 shows "0:00"; a known position sets the bar and
					// current time.
					final int pos = this.audioService.getPosition();
					if (pos != -1) {
						this.seekBar.setProgress(pos);
						this.setCurrentTime(TimeFormatter.format(pos));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
					final int total = this.audioService.getDuration();
					if (total != -1) {
						this.setTotalTime(TimeFormatter.format(total));
					} else {
						this.setTotalTime("0:00");
					}

					// While playing, progressRunnable starts polling the position every 1000 ms.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// The listener seeks only on user drags; progress set in code passes fromUser
				// false and is ignored.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				this.updatePlayButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	// The pause button shows and play hides only when the flag is true and the service holds this
	// playlist; otherwise play shows.
	private void updatePlayButtons(boolean enabled) {
		if (enabled && this.isPlayingThisPlaylist()) {
			enabled = true;
		} else {
			enabled = false;
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (enabled) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (enabled) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTime(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}

	// Every title change goes through here so statusText, which is saved in instance state,
	// matches the view.
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	// Reads the service position each second and reposts itself only while the service is playing,
	// so the chain ends on pause or stop; with a null seek bar it ends at once.
	private Runnable progressRunnable = new Runnable() {
		public void run() {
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
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	// True whenever the service's playlist is the same list as this one, whether playing, paused
	// or stopped.
	private boolean isPlayingThisPlaylist() {
		if (this.audioService != null && this.playlist != null) {
			if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
				return true;
			}
		}
		return false;
	}

	// Builds "title (album, artist, year) uri", leaving out empty parts, or uses the bare URI when
	// the title is empty, then formats it into listening_to. Example: title "T", album "A", year
	// "Y", no URL gives "T (A, Y)".
	private String describeItem(AudioItem item) {
		String itemName;
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				itemName = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					itemName += " (";
					if (hasAlbum) {
						itemName += album;
						if (hasArtist) {
							itemName += ", " + artist;
						}
						if (hasYear) {
							itemName += ", " + year;
						}
					} else {
						if (hasArtist) {
							itemName += artist;
							if (hasYear) {
								itemName += ", " + year;
							}
						} else if (hasYear) {
							itemName += year;
						}
					}
					itemName += ")";
				}
				if (item.hasUrl()) {
					if (itemName.length() > 0) {
						itemName += " ";
					}
					itemName += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				itemName = item.uri;
			} else {
				itemName = "";
			}
		} else {
			itemName = "";
		}
		String listeningTo = getString(R.string.listening_to, itemName);
		return listeningTo;
	}

	// The same listener handles both buttons and tells them apart by the which argument;
	// dismissing without a button goes to cancelListener.
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	// activeColor comes from the given text colour, or from the toolbar theme's primary colour
	// when it is -1; inactiveColor comes from the theme's secondary colour, falling back to
	// activeColor.
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
			}
		} else {
			activeColor = textColor;
		}
		inactiveColor = activeColor;
		int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), activeColor);
		}

		// Apply colors to media buttons
		ImageView media = (ImageView) this.findViewById(R.id.play);
		if (media != null) {
			media.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		media = (ImageView) this.findViewById(R.id.pause);
		if (media != null) {
			media.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentText = (TextView) this.findViewById(R.id.track_title);
		if (currentText != null) {
			currentText.setTextColor(this.activeColor);
		}
		currentText = (TextView) this.findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(this.activeColor);
		}
		media = (ImageView) this.findViewById(R.id.prev);
		if (media != null) {
			media.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		media = (ImageView) this.findViewById(R.id.next);
		if (media != null) {
			media.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		media = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (media != null) {
			media.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		media = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (media != null) {
			media.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		currentText = (TextView) this.findViewById(R.id.time_total);
		if (currentText != null) {
			currentText.setTextColor(this.activeColor);
		}
	}

	// Updates this playlist, the service's playlist, the indicator and the stored preference, then
	// shows the message if any.
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Static playlist
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Switching to SEQUENTIAL only sets the mode here; no reordering is done by this
				// method.
				this.playlist.shuffle();
			}
		}

		// Service playlist
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle;
				if (this.playlist != null) {
					// The service's list is shuffled only when its order differs from this
					// playlist's, or when this screen has no playlist.
					shuffle = !servicePlaylist.hasSameOrder(this.playlist);
				} else {
					shuffle = true;
				}
				if (shuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update UI and save state
		this.updateShuffleIndicator(shuffleMode);
		SharedPreferences appPrefs = this.getSharedPreferences(AUDIO_PREFS, Context.MODE_PRIVATE);
		if (appPrefs != null) {
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	// Sets the mode on the service and this playlist, updates the indicator, persists the enum
	// name and shows the message if any.
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		SharedPreferences appPrefs = this.getSharedPreferences(AUDIO_PREFS, Context.MODE_PRIVATE);
		if (appPrefs != null) {
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	// SHUFFLE only changes the tint to activeColor and keeps the current drawable; other modes
	// reset the icon and use inactiveColor.
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	// ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon,
	// tinted active and inactive respectively.
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	// Creates the toast once and then only replaces its text, so quick messages do not stack.
	private void showToast(String message) {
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

	// ------------------------------------------------------------------------
	// Inner Classes
	// ------------------------------------------------------------------------

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Updates the controls from service broadcasts, but only while the service holds this
		 * playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			int type = 0;

			String action = intent.getAction();
			// Are we the currently playing playlist?
			if (isPlayingThisPlaylist()) {
				if (STATE_CHANGED_ACTION.equals(action)) {
					String stateName = intent.getStringExtra(STATE_EXTRA);
					type = intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
					// The state name is parsed with valueOf, so a missing or unknown name throws.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					case Playing:
						refreshPlayerUi();
						// Playing, Preparing and Stopped stop the blink and leave the current time
						// visible; Paused starts the blink.
						updatePlayButtons(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// On stop a real track title is blanked, while the no_track text is left
						// in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					default:
						break;
					}
					// Rows are redrawn after every state change so the playing marker follows the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (POSITION_CHANGED_ACTION.equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra(SEEK_POSITION_EXTRA, 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
					String title = intent.getStringExtra(NOW_PLAYING_TEXT_EXTRA);
					// An empty title becomes no_track; a non-empty title is blanked while the
					// service is stopped and a real title is showing, so a stop is not undone by a
					// late title update.
					if (title != null && title.length() != 0) {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					} else {
						title = getString(R.string.no_track);
					}
					setTrackTitle(title);
				} else if (!TRACK_CHANGED_ACTION.equals(action) && AUDIO_ERROR_ACTION.equals(action)) {
					// Audio errors are shown in the title line in place of the track name.
					String errorMessage = intent.getStringExtra(ERROR_MESSAGE_EXTRA);
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (RINGTONE_SET_ACTION.equals(action)) {
			} else if (RINGTONE_ERROR_ACTION.equals(action)) {
			}
		}
	}

	// Applies playlist manager results: a loaded or expanded list replaces the field and is synced
	// into the service; a missing saved list triggers expansion.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (PLAYLIST_LOADED_ACTION.equals(action)) {
				// Computed against the old list before it is replaced. With no service it is
				// false; with a service holding no playlist it stays true.
				boolean sameAsInService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					sameAsInService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the list over through its static current playlist, not through
				// the intent.
				final Playlist loadedPlaylist = Audio305520_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Saved preferences override the modes stored with the list.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistAndSync(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back at once, so the saved file reflects the
					// modes just applied.
					savePlaylist();
					if (sameAsInService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlayerUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
				// Expand and save playlist
				expandPlaylist();
			} else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
				boolean sameAsInService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					sameAsInService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist expandedPlaylist = Audio305520_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistAndSync(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (sameAsInService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops after an expansion result even when no playlist came back.
				stopRefreshAnimation();
			} else if (PLAYLIST_SAVED_ACTION.equals(action)) {
			} else if (PLAYLIST_ERROR_ACTION.equals(action)) {
				String statusName = intent.getStringExtra(PLAYLIST_STATUS_EXTRA);
				if (statusName != null) {
					// Only ERROR_EXPANDING is acted on, by stopping the spinner; a status name
					// outside PlaylistStatus makes valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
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

	// Background pass over the playlist that reconciles cache entries with files on disk and with
	// the service's playback state; the audio field must be set before execute, and onPostExecute
	// redraws rows when anything changed.
	final class CacheSyncTask extends AsyncTask {
		Audio305520 audio;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			// Without a playlist or cache service there is nothing to compare, so false is
			// returned.
			if (this.audio.playlist == null || this.audio.cacheService == null) {
				return new Boolean(changed);		// early return
			}
			boolean keepCached = CachePreferences.isCacheEnabled();
			boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();
			int count, i;
			if (this.audio.audioService != null) {
				boolean serviceList = this.audio.playlist.isSameAs(this.audio.audioService.getPlaylist());
				// When the service plays another list, an empty item is used so no row counts as
				// the current track.
				AudioItem currentItem = (serviceList ? this.audio.audioService.getCurrentItem() : AudioItem.empty());
				count = this.audio.playlist.size();
				for (i = 0; i < count && !this.isCancelled(); ++i) {
					AudioItem item = this.audio.playlist.getItem(i);
					if (item != null) {
						String uri = item.uri;
						boolean currentTrack = item.isSameAs(currentItem);
						// If the item's state was downloaded and now it's not,
						// need to reset the complete flag.
						if (this.audio.cacheService.containsItem(uri)) {
							CacheItem entry = this.audio.cacheService.getCacheItem(uri);
							boolean downloaded = entry.complete;
							// A downloaded entry loses its complete flag when caching is off, the
							// URI is empty, or its file is gone from disk.
							if (downloaded && (!keepCached || this.audio.cacheService == null ||
								uri == null || uri.length() == 0 ||
								!new File(this.audio.cacheService.getFilePath(uri)).exists())) {
								this.audio.cacheService.setItemComplete(uri, false);
								changed = true;
							}
							CacheItem.CacheState state = entry.state;
							// With auto-download on, queued cacheable non-live items are
							// downloaded again; entries still marked playing or streaming that are
							// no longer the current track are reset to STOPPED.
							if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									this.audio.cacheService.downloadItem(item.uri, false, false);
								}
							} else if (state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING) {
								if (!serviceList || !currentTrack) {
									// Playing state set and item is no longer
									// current track, reset state.
									this.audio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current track's entry copies the service state: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (serviceList && currentTrack) {
							// Mirror the service state for the current item.
							if (this.audio.audioService.isPlaying()) {
								if (this.audio.audioService.isStreaming()) {
									this.audio.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									this.audio.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (this.audio.audioService.isPaused()) {
								this.audio.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// Without the audio service only the complete flags are checked.
				count = this.audio.playlist.size();
				for (i = 0; i < count && !this.isCancelled(); ++i) {
					AudioItem item = this.audio.playlist.getItem(i);
					if (item != null) {
						String uri = item.uri;
						// If the item's state was downloaded and now it's not,
						// need to reset the complete flag.
						if (this.audio.cacheService.containsItem(uri)) {
							CacheItem entry = this.audio.cacheService.getCacheItem(uri);
							boolean downloaded = entry.complete;
							if (downloaded && (!keepCached || this.audio.cacheService == null ||
								uri == null || uri.length() == 0 ||
								!new File(this.audio.cacheService.getFilePath(uri)).exists())) {
								this.audio.cacheService.setItemComplete(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// Rows are redrawn only for a run that finished and changed something.
			Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed.booleanValue()) {
				if (this.audio.recyclerView != null) {
					RecyclerView.Adapter adapter = this.audio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

}
