/*
 * Shows one playlist of audio tracks in a RecyclerView with transport controls, and drives
 * playback through a bound AudioService while a bound AudioCacheService keeps per-track cache
 * records. onCreate either builds the playlist straight from resource arrays or asks
 * Audio305622_PlaylistManager to load a saved JSON copy; the manager's broadcasts then swap the
 * new playlist in and hand it to the service through syncServicePlaylist. onStart binds both
 * services and registers three receivers, and onStop saves the playlist, unbinds and unregisters,
 * so each start is paired with a stop. Service broadcasts only update the seek bar, title and
 * play/pause buttons while the service holds this activity's playlist. Shuffle and repeat modes
 * live in shared preferences and are pushed to both the local and the service playlist.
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
import android.content.res.Resources;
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

public class Audio305622 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
	/**
	 * Static, so every instance of this activity shares it; isParentReachable asks it whether up
	 * navigation has a reachable parent.
	 */
	private static ParentChecker parentNavHelper = new ParentChecker();
	
	/**
	 * -1 means not resolved yet; onCreate resolves it once through ColorResolver, and the share
	 * entry of the track context menu passes it back to ColorResolver.
	 */
	int accentColor = -1;
	/**
	 * Set from the return value of bindService in onStart and again when cacheConnection connects;
	 * cleared by onStop and on disconnect so the next start binds again.
	 */
	private boolean cacheServiceBound;
	private static boolean sFirstLaunch = true;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on a
	 * permission step; -1 in both means nothing is pending, and every result, refusal or cancel
	 * resets them.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text given to setTrackTitle; it is kept even when no title view exists so
	 * onSaveInstanceState can store it and onCreate can restore the title after rotation.
	 */
	private String statusText;
	private Toast toast = null;
	/**
	 * Default tints for the control icons until applyThemeColors replaces both with theme or
	 * swatch colors.
	 */
	private int primaryTint = 0xdfffffff;
	private int secondaryTint = 0xdfffffff;
	/**
	 * True when the track resources require the playlist manager; it selects the loading path in
	 * onCreate, makes onStop save the playlist and makes onRestart refresh ads.
	 */
	private boolean playlistExpandable;
	/**
	 * True only when onCreate ran without saved state; the first autoplay attempt, in
	 * onServiceConnected or updateRecyclerAdapter, clears it.
	 */
	private boolean initialLoad;
	/**
	 * Keeps the refresh item in the options menu; saved and restored with the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when showRefreshProgress ran before the refresh menu item existed; onCreateOptionsMenu
	 * replays the request once the item is found.
	 */
	private boolean startProgressWhenReady;
	private boolean retainingConfig;
	
	/**
	 * Text for the track info dialog; showTrackInfo fills these and onSaveInstanceState stores
	 * them so the dialog can be filled again after rotation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched while the progress dialog is up; a non-null value restored
	 * in onCreate means a fetch was in progress.
	 */
	AudioItem pendingTrackInfoItem;
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose info page could not be parsed; isNewHtml compares against
	 * it so the remote fetch is skipped for that stream. Declared volatile so a write made on one
	 * thread is seen by others.
	 */
	volatile String lastBadHtml;
	
	private CacheLoader pendingOperation;
	private int toolbarColor;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * serviceBound is set once the audio service connects; serviceBinding is set when a bind is
	 * requested. onStop unbinds when either is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Gate the track context menu entries and the share action; onCreateTrackContextMenu and
	 * onContextItemSelected both check them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;
	
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the main
	 * looper; the dialog code uses it to defer work out of the current callback.
	 */
	private final Handler handler = new Handler();
	
	private CacheSyncTask cacheSyncTask;

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotationValue = -1;
	/**
	 * Null when the refresh item was removed from the menu or the menu has not been created yet;
	 * show and hide progress check it first.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * On connect it reconciles playlists: an empty service playlist receives the local one without
	 * autoplay; a service already holding the same playlist has its instance adopted locally so
	 * the adapter shows its current index and state; a different non-empty service playlist is
	 * left as it is.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
    {
    	@Override
        public void onServiceConnected(ComponentName name, IBinder service)
    	{
    		audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
    		serviceBound = true;
    		// Runs after audioService is set, since setupSeekBar enables the bar only when the
    		// service is known and holds this playlist.
    		setupSeekBar();
    		if (audioService.getState() == AudioService.PlaybackState.Paused)
    		{
    			if (blinker != null)
    				blinker.start();
    		}
    		if (playlist != null)
    		{
    			if (audioService != null)
    			{
    				Playlist servicePlaylist = audioService.getPlaylist();
    				if (servicePlaylist == null || servicePlaylist.size() == 0)
    				{
    					audioService.setPlaylist(playlist);
    					audioService.startIndex = 0;
    					audioService.setAutoPlay(false);
    				}
    				else
    				{
    					if (playlist.isSameAs(servicePlaylist))
    					{
    						// Adopting the service's instance means later changes to the local
    						// playlist, such as shuffling, act on the very object the service
    						// plays from.
    						playlist = servicePlaylist;
    						audioService.startIndex = 0;
    						audioService.setAutoPlay(false);
    						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    						if (adapter != null)
    							adapter.setPlaylist(servicePlaylist);
    					}
    				}
    				// initialLoad is true only after a fresh create. It is cleared after the first
    				// play so that a rebind after rotation does not restart track 0.
    				// A service playing or paused on this same playlist is left alone.
    				if (initialLoad)
    				{
    					if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist()))
    					{
    						playTrackAt(0);
    					}
    					initialLoad = false;
    				}
    			}
    		}
    		// The indicators follow the stored preferences rather than whatever modes the service
    		// playlist carries.
    		updateShuffleIndicator(loadShuffleMode());
    		updateRepeatIndicator(loadRepeatMode());
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        	serviceBound = false;
        }
    };
    
    /**
     * On connect, points the cache service at this activity's own cache file so its lookups and
     * downloads use this playlist's records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
    	@Override
        public void onServiceConnected(ComponentName name, IBinder service)
    	{
    		audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
    		cacheServiceBound = true;
    		audioCacheService.switchCache("Audio305622_cache.dat");
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        	cacheServiceBound = false;
        	// A queued cache operation cannot be carried out without the service, so it is dropped
        	// together with the reference.
        	pendingOperation = null;
        	audioCacheService = null;
        }
    };
	
	/**
	 * Each tick flips the current-time label between visible and invisible; blinkOn starts false,
	 * so the first tick hides it. Callers that stop the blinker set the label visible again so it
	 * is not left hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// Toggles the flag for the next tick.
				blinkOn = !blinkOn ? true : false;
			}
		}
	});
    
    /**
     * Copies the service position into the seek bar and time label, then reposts itself one second
     * later only while the service is playing. A pause ends the loop, and so does onStop, because
     * it nulls seekBar and the check below then fails.
     */
    private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentTime = audioService.getPosition();
					// A position of -1 means the service has none; the label then shows "0:00".
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					}
					else
					{
						seekBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying() == true)
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The "material" argument is passed through to ParentChecker unchanged.
		return parentNavHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
    {
    	return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
    	return getString(R.string.Audio305622_activity_title);
    }
	
	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		int id = R.array.activity_000_classes;
		String[] classNameArray = res.getStringArray(id);
		return classNameArray;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Refreshes ads only for playlists managed by the playlist manager.
		if (playlistExpandable)
			AdManager.refresh();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio305622_activity_title);
		
		// Inflates the controls bar into the stub; if inflation yields nothing, the stub is hidden
		// so it takes no space.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the inflated root with the id it has in its own layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();
			if (musicControls == null)
				musicControlsStub.setVisibility(View.GONE);
		}
		
		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// their visibility on every state change.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		
		// Other methods call recyclerView.getAdapter() directly, so the layout must provide
		// R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (accentColor == -1)
			accentColor = ColorResolver.resolve(this);
		
		// True when the saved state shows the info dialog was open or its fetch was running; it
		// lifts the age limit on the playlist load below.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Read under the same "LastBad7Html" key that onSaveInstanceState writes; the two must
			// stay in step.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// Either a pending fetch or an open dialog counts as getting track info.
			gettingTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Only a fresh create autoplays; a recreate after rotation keeps the service's current
		// playback.
		initialLoad = savedInstanceState == null ? true : false;

		// Starts a load only when the manager is not already loading, which avoids a second
		// request after rotation while the first is still running.
		if (!Audio305622_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio305622_track_types, R.array.Audio305622_track_files);
			if (playlistExpandable)
			{
				// Expandable playlists can be rebuilt on demand, so the refresh action is offered.
				needRefreshAction = true;

				// MAX_AGE is 0 while track info is open or being fetched, otherwise 1000*60*60*24
				// = 86,400,000 ms, one day. The manager decides what the age means; the result
				// comes back as a broadcast to PlaylistManagerReceiver.
				long maxAge = 0;
				if (showingTrackInfo == false && gettingTrackInfo == false)
					maxAge = 1000 * 60 * 60 * 24;
				Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305622.PlaylistManager.action.LOAD", null, this, Audio305622_PlaylistManager.class);
				intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305622_playlist.json");
				intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			}
			else
			{
	        	// A fixed playlist is built directly from the four parallel resource arrays of
	        	// files, titles, descriptions and types, with the stored shuffle and repeat modes.
	        	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	        	expander.playlistId = "Audio305622/playlist_788346_504518_305622";
	        	// addTracks returns the expander to keep using, so the result is reassigned.
	        	expander = expander.addTracks(this, R.array.Audio305622_track_files, R.array.Audio305622_track_titles, R.array.Audio305622_track_descriptions, R.array.Audio305622_track_types);
	        	expander.source = Playlist.PlaylistSource.AUTOMATIC;
	        	expander.shuffleMode = loadShuffleMode();
	        	expander.repeatMode = loadRepeatMode();
	        	expander.ownerClassName = getClass().getName();
	        	playlist = expander.build();
	        	updateRecyclerAdapter();
			}
		}
		else
		{
			// A load is already running. On a fresh create the flags are recomputed here; after a
			// recreate they came from the saved bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio305622_track_types, R.array.Audio305622_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the refresh progress again when a manager expansion is still running, such as
			// after rotation.
			if (Audio305622_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		
		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		findViewById(R.id.contentAdLayout);
		AdManager.initialize();
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
        	lastRotationValue = display.getRotation();
        }
		
        // -1 makes applyThemeColors take its tint from the toolbar theme, because no toolbar
        // swatch is known yet.
        applyThemeColors(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise no offset
		// is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set while the activity is being kept across a configuration change; onPause clears it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the first fully visible row on every pause so updateRecyclerAdapter can scroll
		// back to it.
		saveListPosition();
		retainingConfig = false;
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// When sharing is enabled the share item is forced onto the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (shareOptionEnabled)
		{
    		MenuItem item = menu.findItem(R.id.share);
    		if (item != null)
    		{
    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			
	    		if (item != null)
	    		{
	    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        		item.setIcon(R.drawable.ic_share_black_24dp);
	    		}
    		}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// Keeps the refresh item only when needed and replays a progress request that arrived
		// before the menu existed.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

	    switch (item.getItemId()) {
			// Shuffle choices leave handled false, so the superclass also receives the selection
			// after the mode has been set.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			// Repeat choices apply only when a playlist exists; otherwise the item goes to the
			// superclass.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null );
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			// Saves the scroll position first so the list can return to it after the expanded
			// playlist is loaded.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// Share text comes from the service's now-playing text plus the current item's URL
			// when the service has a track; otherwise from the local playlist's current item; if
			// both give nothing, the activity title is wrapped in the listening_to string.
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						// A space separates the title text from the URL, and the URL alone is used
						// when there is no title.
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					text = getNowPlayingText(currentItem);
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, getString(R.string.Audio305622_activity_title));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;

			default:
				handled = false;
		        break;
	    }

	    // Items left unhandled here go to the superclass.
	    return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 comes back from the system write-settings screen opened by
		// requestWriteSettingsPermission. If the permission is now granted, the saved action moves
		// on to the storage permission step; otherwise the pending action is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings() == true)
			{
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
					requestWriteStoragePermission(pendingPermissionRequest, pendingTrackIndex);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1, 2 and 3 are the context menu groups for ringtone, notification and alarm, and
		// each grant goes on to set the pending track as that sound type.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Runs after every result, granted or not, so a later request never reuses a stale index.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			
			// Hands the local playlist to the service and asks it to play from the playlist's
			// current index, or 0 when there is no playlist.
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}				
			}
			else if (viewId == R.id.prev)
			{
				// When the service holds this playlist the service moves tracks; otherwise only
				// the local cursor moves and the list is redrawn, with no playback started.
				if (isPlaylistActive())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlaylistActive())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles from the stored mode rather than the playlist's field, so the button and
				// the options menu stay in agreement.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for
				// each step.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	
	/**
	 * Builds share text for one item: the title, or the URI when the title is empty. With a title,
	 * any artist, album and year are added in parentheses joined by ", ", then the URL. For title
	 * "T", artist "A", no album and year "Y" the core is "T (A, Y)" before any URL; the result is
	 * then wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem audioItem)
	{
		String text = "";
		if (audioItem != null)
		{
			text = audioItem.title;
			if (text == null || text.length() <= 0)
			{
				text = audioItem.uri;
				if (text == null || text.length() <= 0)
				{
					text = "";
				}
				else
				{
					text = audioItem.uri;
				}
			}
			else
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist == true || hasAlbum == true || hasYear == true)
				{
					text += " (";
					if (hasArtist == true)
					{
						text += artist;
						if (hasAlbum == true)
							text += ", " + album;
						if (hasYear == true)
							text += ", " + year;
					}
					else if (hasAlbum == true)
					{
						text += album;
						if (hasYear == true)
							text += ", " + year;
					}
					else if (hasYear == true)
					{
						text += year;
					}
					text += ")";
				}
				if (audioItem.hasUrl())
				{
					if (text.length() > 0)
						text += " ";
					text += audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

		// Re-read on each start so a changed default play mode takes effect when the user returns.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Binds only when neither bound nor already binding, which avoids a second bind on the
		// same connection.
		if (serviceBound == false && serviceBinding == false)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound)
		{
			// The flag is set from bindService's return, so a failed bind leaves it false and the
			// next start tries again.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only if the field is null, and onStop unregisters it and
		// clears the field, so registration happens once per start.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305622.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305622.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305622.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
				
		// The audio service may still be connecting here; onServiceConnected calls setupSeekBar
		// again once it arrives.
		setupSeekBar();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Saves the expandable playlist unless the manager is already writing it.
		if (playlistExpandable)
		{
			if (Audio305622_PlaylistManager.isSaving(this) == false)
				savePlaylist();
		}
		if (cacheSyncTask != null)
    	{
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
		// Unbinds even while a bind is still pending, since the connection was registered at
		// bindService time.
		if (serviceBound == true || serviceBinding == true)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping the cached views makes the next start look them up again; a null seekBar also
		// ends the progress loop.
		trackTitleView = null;
		seekBar = null;
		// onServiceConnected starts the blinking again after the restart when playback is paused.
		if (blinker != null)
			blinker.stop();
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);
		hideRefreshProgress();
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			// Dialog 2 is the track info dialog. A new info view is inflated each time it is
			// created, and OK or cancel clears showingTrackInfo so it is not reopened after
			// rotation.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
        			.setTitle(R.string.audio_context_menu_track_info)
        			.setView(trackInfoView)
        			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        				@Override
        				public void onClick(DialogInterface dialog, int which)
        				{
        					showingTrackInfo = false;
        				}
        			}) 
        			.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
        			.create();
				break;
			// Dialog 3 is the progress dialog shown while track info loads; cancelling it stops
			// the fetch and removes the dialog so it is built fresh next time.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Fills each section of the info dialog from the saved fields; an empty or null value
		// hides that section's heading, divider and text together.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						title.setText(trackInfoTitle);
					}
					else
					{
						title.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artist != null)
					{
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artist != null)
						artist.setVisibility(View.GONE);
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (album != null)
					{
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (album != null)
						album.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (year != null)
					{
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (year != null)
						year.setVisibility(View.GONE);
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcast != null)
					{
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcast != null)
						shoutcast.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the description has been laid out;
							// scrolling before layout would have no content height to scroll
							// within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (description != null)
						description.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Showing the progress dialog is what starts the fetch. Live streams are fetched only
			// when their URL differs from lastBadHtml; otherwise the dialog opens at once with
			// empty metadata.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream() == true)
				{
					if (isNewHtml(item.uri) == true)
					{
						pendingTrackInfoItem = item;
						RemoteTrackInfoTask.Listener listener = new RemoteTrackInfoTask.Listener() {
							@Override
							public void onResult(TrackMetadata trackMetadata)
							{
								showTrackInfo(item, trackMetadata);
							}

							@Override
							public void onError(String html, int code)
							{
								// Remember the stream whose info page could not be parsed
								lastBadHtml = item.uri;
							}
						};
						trackInfoTask = new StreamTrackInfoTask(listener);
						((StreamTrackInfoTask)trackInfoTask).execute(item.uri);
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					// Non-live items go through TrackInfoListenerImpl; assets are read from the
					// APK and other items by URI.
					pendingTrackInfoItem = item;
					TrackInfoListener listener = new TrackInfoListenerImpl(this, item);
					if (item.isAsset() == true)
					{
						trackInfoTask = new AssetTrackInfoTask(listener);
						try
						{
							String from = item.uri;
							// Asset paths are relative to the playlist folder when it is set:
							// folder "audio" with URI "a.mp3" opens "audio/a.mp3".
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
							{
								from = playlist.folder + "/" + from;
							}
							AssetFileDescriptor afd = getAssets().openFd(from);
							((AssetTrackInfoTask)trackInfoTask).execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// On a failed open, the fetch state is cleared and the info dialog is
							// shown with empty metadata; posting moves this out of the current
							// prepare call.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
						}
					}
					else
					{
						trackInfoTask = new RemoteTrackInfoTask(listener);
						((RemoteTrackInfoTask)trackInfoTask).execute(item.uri);
					}
				}
			}
			else if (handler != null) {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed after this call returns.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}
	
	/**
	 * Clears the fetch state at once, then posts the dialog work to the main looper. The progress
	 * dialog is removed and the info dialog is shown with the prepared fields.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// With metadata, the title gets a blank line and the song title, and a status
					// block lists online/offline, current and unique listeners, peak and maximum
					// listeners and bitrate. Without it, only the item title is used.
					if (trackMetadata != null && trackMetadata != TrackMetadata.empty())
					{
						String newLine = System.getProperty("line.separator");
						if (trackMetadata.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + newLine + newLine + trackMetadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						StringBuilder exSb = new StringBuilder();
						if (trackMetadata.status != 0)
						{
							exSb.append(getString(R.string.metadata_status_online));
						}
						else
						{
							exSb.append(getString(R.string.metadata_status_offline));
						}
						exSb.append(newLine).append(getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners));
						exSb.append(newLine).append(getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners));
						exSb.append(newLine).append(getString(R.string.metadata_max_listeners, trackMetadata.maxListeners));
						exSb.append(newLine).append(getString(R.string.metadata_bitrate, trackMetadata.bitrate));
						trackInfoShoutcast = exSb.toString();
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked so values from an earlier track do not
					// carry over; the description comes from the item itself.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Returns true only for a non-null URL that differs from lastBadHtml; a null URL gives false,
	 * so such a live stream opens with empty info.
	 */
	private boolean isNewHtml(String url)
	{
		boolean isNewHtml = false;
		if (url != null)
		{
			if (url.equals(lastBadHtml) == false)
			{
				isNewHtml = true;
			}
		}
		return isNewHtml;
	}
	
	/**
	 * SHUFFLE keeps the current drawable and applies the primary tint; any other mode resets the
	 * shuffle icon and applies the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
		    		imageButton.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Sets the mode on the local playlist, shuffling it when turned on, and then on the service
	 * playlist. If the service playlist already has the local order, for example because it is the
	 * same adopted instance, it is not shuffled a second time. The mode is then committed under
	 * "PLAYLIST_MODE", which loadShuffleMode reads.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean needShuffle = true;
				if (playlist != null)
				{
					if (servicePlaylist.hasSameOrder(playlist) == true)
					{
						needShuffle = false;
					}
				}
				if (needShuffle)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		
		SharedPreferences audioPrefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
		if (audioPrefs != null)
		{
			SharedPreferences.Editor prefsEditor = audioPrefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a following loadShuffleMode already sees the new
				// value.
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	
	/**
	 * ONE_TRACK shows the repeat-one icon in the primary tint, ALL_TRACKS the plain repeat icon in
	 * the primary tint, and OFF or anything else the plain icon in the secondary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (repeatMode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    		imageView.setColorFilter(secondaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		    		imageView.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(Audio305622.this, R.attr.colorPrimary));
		    		imageView.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    		imageView.setColorFilter(secondaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
			        break;
			}
		}
	}
	
	/**
	 * Pushes the mode to the service and the local playlist, redraws the indicator and commits it
	 * under "REPEAT_MODE" for loadRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		
		SharedPreferences audioPrefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
		if (audioPrefs != null)
		{
			SharedPreferences.Editor prefsEditor = audioPrefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry that matches the stored modes each time the menu is about to
		// show.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				MenuItem item = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF: itemId = R.id.repeat_mode_off; break;
					case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
				}
				MenuItem item = repeatMenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onToolbarSwatchReady(int normalSwatchColor, int selectedSwatchColor)
	{
		// -1 means no swatch color; the controls bar background is only changed for a real color.
		if (normalSwatchColor != -1)
		{
			toolbarColor = normalSwatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(selectedSwatchColor);

	}
	
	/**
	 * With -1 the primary tint comes from the toolbar theme's primary color, when that theme
	 * attribute resolves; otherwise the swatch color is used. The secondary tint starts equal to
	 * the primary and is then derived from the toolbar theme. Transport buttons and time labels
	 * get the primary tint, and the shuffle and repeat indicators the secondary.
	 */
	private void applyThemeColors(int selectedSwatchColor)
	{
		if (selectedSwatchColor == -1)
		{
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				primaryTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		}
		else
		{
			primaryTint = selectedSwatchColor;
		}
		secondaryTint = primaryTint;

		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryTint);
		}
		
		ImageView btn = (ImageView)findViewById(R.id.play);
		if (btn != null)
		{
    		btn.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView)findViewById(R.id.pause);
		if (btn != null)
		{
    		btn.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
        	textView.setTextColor(primaryTint);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
        	textView.setTextColor(primaryTint);
		}
		btn = (ImageView)findViewById(R.id.prev);
		if (btn != null)
		{
    		btn.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView)findViewById(R.id.next);
		if (btn != null)
		{
    		btn.setColorFilter(primaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView)findViewById(R.id.indicator_shuffle);
		if (btn != null)
		{
    		btn.setColorFilter(secondaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView)findViewById(R.id.indicator_repeat);
		if (btn != null)
		{
    		btn.setColorFilter(secondaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
        	textView.setTextColor(primaryTint);
		}
	}
	
	/**
	 * Stores the text even when no title view is found, so it can still be saved and restored.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
	
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	/**
	 * Expands the refresh item's action view as the progress indicator when the item exists;
	 * otherwise it sets the flag that onCreateOptionsMenu replays.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	
	void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		// Cleared even without a menu item, so a deferred request is not replayed after the work
		// has finished.
		startProgressWhenReady = false;
	}
		
	/**
	 * Looks the bar up again on each call because onStop nulls it. The bar is enabled only when
	 * the service holds this playlist; its max is the track duration, and the progress loop starts
	 * when the service is playing.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlaylistActive())
			{
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack())
				{	
					int maxPosition = audioService.getDuration();
					seekBar.setMax(maxPosition);
					// The title is written only when the view is not cached yet, which is the case
					// after a start or after playTrackAt dropped it.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1)
					{
						setTotalTime(TimeFormatter.format(total));
					}
					else
					{
						setTotalTime("0:00");
					}
					if (audioService.isPlaying() == true)
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while this playlist is active; the time
						// label follows the drag either way.
						if (fromUser && audioService != null)
						{
							if (isPlaylistActive())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
	
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
	
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Shows pause only while the service is playing this activity's playlist; in every other case
	 * play is shown.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playActive = isPlaying && isPlaylistActive();
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playActive == true)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playActive == true)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * True only when both exist and the service's playlist is the same as the local one.
	 */
	private boolean isPlaylistActive()
	{
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Seeds the manager with an empty playlist carrying the id, stored modes and owner class, then
	 * sends the resource array ids for it to fill in. SAVE_AFTER_EXPANDING asks the manager to
	 * store the result, and PlaylistManagerReceiver receives PLAYLIST_EXPANDED when it is done.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305622.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305622_PlaylistManager.class);
		
    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    	expander.playlistId = "Audio305622/playlist_788346_504518_305622";
    	expander.source = Playlist.PlaylistSource.AUTOMATIC;
    	expander.shuffleMode = loadShuffleMode();
    	expander.repeatMode = loadRepeatMode();
    	expander.ownerClassName = getClass().getName();
    	Audio305622_PlaylistManager.setCurrentPlaylist(expander.build());
    	
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305622_track_files);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305622_track_titles);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305622_track_descriptions);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305622_track_types);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305622_playlist.json");
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}
	
	/**
	 * Creates the adapter on first use and afterwards only swaps the playlist in, then scrolls to
	 * the row saved by saveListPosition.
	 */
	private void updateRecyclerAdapter()
	{
		if (recyclerView != null)
		{
	        if (recyclerView.getAdapter() == null)
	        {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305622));
	        }
	        else
	        {
	        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	        	if (adapter != null)
	        		adapter.setPlaylist(playlist);
	        }
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
	        if (settings != null)
	        {
	    		int selectedIndex = settings.getInt("listIndex", 0);
	        	if (layoutManager != null)
					layoutManager.scrollToPosition(selectedIndex);
	        }
			// On a fresh create, autoplays track 0 when the service is stopped, or paused on
			// another playlist; a service paused on this playlist keeps its place. initialLoad is
			// then cleared so this runs once.
			if (initialLoad && playlist != null && audioService != null)
			{
				boolean playlistInService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && playlistInService == false))
				{
					playTrackAt(0);
				}
				initialLoad = false;
			}
		}
	}

	// Adopts a freshly loaded playlist into the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service holds a different playlist that is also not the new one, the
				// method returns and the service keeps what it plays.
				if (servicePlaylist.matches(playlist) == false)
				{
					if (servicePlaylist.isSameAs(newPlaylist) == false)
						return;
					// Finds the service's current track in the new playlist. The service
					// playlist's index is used when its item is the service's current item;
					// otherwise the item is searched by identity and then by URI. Playing old
					// index 4 that sits at index 6 in the new list gives index 6.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()) == false)
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							trackIndex = newPlaylist.indexOf(audioItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(audioItem.uri);
						}
						else
						{
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist takes the service's playback state so the list shows playing or
				// paused correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Every broadcast is ignored unless the service holds this activity's playlist, so another
	 * playlist's playback never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlaylistActive()) 
			{
				if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
					intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
					// valueOf expects the exact constant name sent by the service; a missing or
					// unknown state string throws.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state)
					{
						// Stopped resets the bar and time, shows play, stops the blinker and
						// clears the title unless it already shows the no_track text.
						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// Paused blinks the time label until playback resumes or stops.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null)
								blinker.start();
							break;
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;
						// Playing reruns setupSeekBar, which sets the new duration and restarts
						// the one-second progress loop.
						case Playing:
							setupSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						default:
							break;
					}
					// Redraws the list so rows reflect the new playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int progress = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
				else
				if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. While the service is stopped, other
					// text clears the title, unless the title currently shows no_track.
					if (text == null || text.length() == 0)
						text = getString(R.string.no_track);
					else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
						{
							text = "";
						}
					}
					setTrackTitle(text);
				}
				else
				if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action))
				{
					
				}
				else
				if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				
			}
			else
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action))
			{
				
			}
		}
	}
	
	/**
	 * needRestart is computed before the local playlist is replaced: it is true when the service
	 * has no playlist or holds the old local one. Only then does the new playlist go to the
	 * service again.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
	    	String action = intent.getAction();
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean needRestart = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
						needRestart = true;
				}
	    		Playlist.RepeatMode repeatMode = loadRepeatMode();
	    		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
	    		Playlist updatedPlaylist = Audio305622_PlaylistManager.getCurrentPlaylist();
	    		if (updatedPlaylist != null)
	    		{
	    			// The loaded playlist takes the stored repeat and shuffle modes, is synced
	    			// into the service, shown in the list and saved back.
	    			playlist = updatedPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			syncServicePlaylist(playlist);
					updateRecyclerAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					savePlaylist();
					
					if (needRestart == true)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
    				setupSeekBar();
					// Restarts the blinking time label when the adopted playlist is paused in the
					// service.
					if (audioService != null && isPlaylistActive())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
			    			if (blinker != null)
			    				blinker.start();
						}
					}
	    		}
			}
			else
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption as for a loaded playlist, without saving here, since
				// expandPlaylist already asked the manager to save after expanding; the refresh
				// progress is hidden at the end.
				boolean needRestart = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
						needRestart = true;
				}
	    		Playlist.RepeatMode repeatMode = loadRepeatMode();
	    		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
	    		Playlist updatedPlaylist = Audio305622_PlaylistManager.getCurrentPlaylist();
	    		if (updatedPlaylist != null)
	    		{
	    			playlist = updatedPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			syncServicePlaylist(playlist);
					updateRecyclerAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					
					if (needRestart == true)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
	    		}
	    		hideRefreshProgress();
			}
			else
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				
			}
			else
			if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305622.PlaylistManager.broadcast.ERROR".equals(action))
			{
	            String statusString = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
	            if (statusString != null)
	            {
	                // Only an expansion error needs handling here, because it leaves the refresh
	                // progress running.
	                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
	                switch (status)
	                {
	                	case ERROR_EXPANDING:
	                		hideRefreshProgress();
	                		break;
	                	default:
	                		break;
	                }
	            }
			}
		}
	}
	
	private String getEventName()
	{
		// Always yields "audio_event".
		String eventName = "Audio".toLowerCase();
		return eventName + "_event";
	}
	
	/**
	 * Needs external storage in the "mounted" state. Live streams are refused, and ringtones are
	 * refused on devices without phone hardware; otherwise SetRingtoneService receives the item,
	 * the playlist folder and the sound type. Every refusal or error is shown as a long toast.
	 */
	private void startSetRingtone(int index, int type)
	{
		String message = null;
		int howMany = Toast.LENGTH_LONG;
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null)
				{
					if (item.type.isLiveStream() == true)
					{
						message = getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type));
					}
					else
					{
						if (hasPhoneHardware() == false && type == RingtoneManager.TYPE_RINGTONE)
						{
							message = getString(R.string.unable_to_set_ringtone_on_wifi);
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
				{
					message = getString(R.string.error_could_not_get_selected_item);
				}
			}
			else
			{
				message = getString(R.string.error_no_playlist);
			}
		}
		else
		{
			message = getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type));
		}
		if (message != null)
			Toast.makeText(this, message, howMany).show();
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0)
		{
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// The group id of each entry encodes the action and the item id carries the track
		// position; onContextItemSelected reads both back. The track info entry needs a real item,
		// and the ringtone entry needs phone hardware.
		if (playlist != null && playlist.isValidIndex(position))
		{
        	AudioItem item = playlist.getItem(position);
        	if (item != null)
        	{
	        	menu.setHeaderTitle(item.title);
	        	menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        	}
        	else
        	{
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
        	if (ringtoneMenuEnabled && hasPhoneHardware())
        		menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        	if (notificationMenuEnabled)
        		menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        	if (alarmMenuEnabled)
        		menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        	if (shareMenuEnabled)
        		menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		
		int index = item.getItemId();
		// An item id of -1 carries no track position, so the selection goes to the superclass.
		if (index != -1)
		{
	    	switch (item.getGroupId())
	    	{
		    	// Groups 1 to 3 need the write-settings permission first and the storage
		    	// permission second; each step keeps the group as its request code.
		    	case 1:
		    		if (ringtoneMenuEnabled)
		    		{
		    			if (canWriteSettings() == true)
		    				requestWriteStoragePermission(1, index);
		    			else
		    				requestWriteSettingsPermission(1, index);
		    		}
		    		break;
		    	case 2:
		    		if (notificationMenuEnabled)
		    		{
		    			if (canWriteSettings() == true)
		    				requestWriteStoragePermission(2, index);
		    			else
		    				requestWriteSettingsPermission(2, index);
		    		}
		    		break;
		    	case 3:
		    		if (alarmMenuEnabled)
		    		{
		    			if (canWriteSettings() == true)
		    				requestWriteStoragePermission(3, index);
		    			else
		    				requestWriteSettingsPermission(3, index);
		    		}
		    		break;
		    	case 4:
		    		if (shareMenuEnabled)
		    		{
		    			Intent intent = null;
		    	        if (playlist != null)
		    	        {
		    	            AudioItem audioItem = playlist.getItem(index);
		    	            if (audioItem != null)
		    	            {
		    	            	String text = getNowPlayingText(audioItem);
		    	            	if (text.length() == 0)
		    	            	{
		    	            		// Fallback share text built from the accent color resolution.
		    	            		text = getString(R.string.listening_to, ColorResolver.resolve(this, accentColor));
		    	            	}
		    	    			intent = new Intent(android.content.Intent.ACTION_SEND);
		    	    			intent.setType("text/plain");
		    	    			intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		    	            }
		    	            else
		    	            {
		    	                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    	            }
		    	        }
		    	        else
		    	        {
		    	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	        }
		    	        if (intent != null)
		    	        	startActivity(intent);
		    		}
		    		break;
		    	// Showing the progress dialog starts the fetch for this item in onPrepareDialog.
		    	case 6:
		    		if (playlist != null)
		    		{
			            AudioItem audioItem = playlist.getItem(index);
			            if (audioItem != null)
			            {
			            	audioItem.type.isLiveStream();
			            	pendingTrackInfoItem = audioItem;
			            	showDialog(3);
			            }
		    		}
		    		break;
		    	// Groups 11 and 12 download a cacheable, non-live item, with AUTOPLAY true for 11
		    	// and false for 12; the bound cache service is used when available, otherwise a
		    	// DOWNLOAD intent starts it.
		    	case 11:
		    		if (playlist != null)
		    		{
			    		AudioItem audioItem = playlist.getItem(index);
			    		if (audioItem != null && audioItem.isCacheable() == true)
			    		{
			    			if (audioItem.type.isLiveStream() == false)
			    			{
				    			if (audioCacheService != null)
				    				audioCacheService.downloadItem(audioItem.uri, false, true);
				    			else
				    			{
									Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
									startService(intent);
				    			}
					    		getEventName();
					    		getActivityTitleForAnalytics();
			    			}
			    		}
		    		}
		    		break;
		    	case 12:
		    	{
		    		if (playlist != null)
		    		{
			    		AudioItem audioItem = playlist.getItem(index);
			    		if (audioItem != null && audioItem.isCacheable() == true)
			    		{
			    			if (audioItem.type.isLiveStream() == false)
			    			{
				    			if (audioCacheService != null)
				    				audioCacheService.downloadItem(audioItem.uri, false, false);
				    			else
				    			{
									Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
									startService(intent);
				    			}
			    			}
			    		}
		    		}
	    		}
	    		break;
		    	// Cancelling a download needs the bound cache service; without it nothing happens.
		    	case 13:
		    		if (playlist != null)
		    		{
			    		if (audioCacheService != null)
			    		{
				    		AudioItem audioItem = playlist.getItem(index);
				    		if (audioItem != null)
				    			audioCacheService.cancelDownload(audioItem.uri);
			    		}
		    		}
	    			break;
		    	// Deletes the cached copy, through the bound service or a DELETE intent.
		    	case 19:
		    	{
		    		if (playlist != null)
		    		{
			    		AudioItem audioItem = playlist.getItem(index);
			    		if (audioItem != null)
			    		{
			    			if (audioCacheService != null)
			    				audioCacheService.deleteItem(audioItem.uri);
			    			else
			    			{
								Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
								startService(intent);
			    			}
			    		}
		    		}
	    		}
	    		break;
	    		case 14:
	    		{
	    			playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
	    		}
	    		break;
	    		case 15:
	    		{
	    			playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
	    		}
	    		break;
    			// Pause (16) and stop (17) act only when the chosen row is the current track of
    			// the playlist the service is playing.
    			case 16:
	    		{
					if (audioService != null)
					{
						boolean playlistIsActive = false;
						if (playlist != null)
						{
							if (playlist.isSameAs(audioService.getPlaylist()))
							{
								if (playlist.isCurrentIndex(index))
									playlistIsActive = true;
							}
						}
						if (playlistIsActive == true)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
	    		}
	    		break;
    			case 17:
    			{
					if (audioService != null)
					{
						boolean playlistIsActive = false;
						if (playlist != null)
						{
							if (playlist.isSameAs(audioService.getPlaylist()))
							{
								if (playlist.isCurrentIndex(index))
									playlistIsActive = true;
							}
						}
						if (playlistIsActive == true)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
    			}
    			break;
    			// Group 18 rewinds the current track to 0 when it is playing in the service, and
    			// sets the cached item size to 0; a row that is not playing only has its size
    			// reset. The list is redrawn after either.
    			case 18:
    			{
					if (audioService != null && playlist != null)
					{
	    				boolean needUpdate = false;
						boolean playlistIsActive = false;
						if (playlist.isSameAs(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(index))
								playlistIsActive = true;
						}
						if (playlistIsActive == true)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
				    			audioCacheService.setItemSize(playlist.getUri(index), 0);
							needUpdate = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemSize(playlist.getUri(index), 0);
							needUpdate = true;
						}
						if (needUpdate == true)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
    			}
    			break;
	    		default:
	    			handled = super.onContextItemSelected(item);
	    			break;
	    	}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Maps a RingtoneManager type to its label; any other value throws, and the callers here pass
	 * only the three types.
	 */
	private String getSetTypeLabel(int type)
	{
		String text;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE: text = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: text = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: text = getString(R.string.alarm_sound); break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return text;
	}
	
	/**
	 * The manager reads the playlist from its static holder, so it is set before the SAVE request
	 * starts; the file name matches the one used for loading.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305622.PlaylistManager.action.SAVE", null, this, Audio305622_PlaylistManager.class);
		intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305622_playlist.json");
		Audio305622_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Reconciles cache records with files on disk and with playback. The activity field must be
	 * set before execute. Complete items whose file is missing are marked incomplete; queued items
	 * are downloaded when auto-download is on; PLAYING or STREAMING records not matching the
	 * current track become STOPPED; the current track is set to STREAMING, PLAYING or PAUSED.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		Audio305622 activity;
		
		@Override
		protected final Boolean doInBackground(Object... params)
		{
			boolean needUpdate = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				final boolean checkForDeletedCache = CachePreferences.isCacheEnabled();
				final boolean checkForQueuedItems = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean playlistIsActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is active, an empty item stands in, so no row matches
					// as current.
					AudioItem currentItem = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						// Cancellation is checked before each item so onStop can end the loop
						// early.
						if (isCancelled() == true)
							break;
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null)
						{
							String uri = playlistItem.uri;
							boolean currentItemMatches = playlistItem.isSameAs(currentItem);
							if (activity.audioCacheService.containsItem(uri))
							{
								CacheItem item = activity.audioCacheService.getCacheItem(uri);
								if (item.complete == true)
								{
									// fileExists starts false, so the item is marked incomplete
									// unless the deleted-cache check runs and finds the file.
									boolean fileExists = false;
									if (checkForDeletedCache == true)
									{
										if (activity.audioCacheService != null && uri != null && uri.length() > 0)
										{
											File file = new File(activity.audioCacheService.getFilePath(uri));
											fileExists = file.exists();
										}
									}
									if (fileExists == false)
									{
										activity.audioCacheService.setItemComplete(uri, false);
										needUpdate = true;
									}
								}
								CacheItem.CacheState cacheState = item.state;
								if (checkForQueuedItems == true && cacheState == CacheItem.CacheState.QUEUED)
								{
				    				if (playlistItem.isCacheable() == true)
				    				{
				    					if (playlistItem.type.isLiveStream() == false)
				    					{
				    						activity.audioCacheService.downloadItem(playlistItem.uri, false, false);
				    					}
				    				}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									if (playlistIsActive == false || currentItemMatches == false)
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										needUpdate = true;
									}
								}
							}
							if (playlistIsActive == true && currentItemMatches == true)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										needUpdate = true;
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										needUpdate = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									needUpdate = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the file existence check runs.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled() == true)
							break;
						AudioItem item = activity.playlist.getItem(i);
	    				if (item != null)
	    				{
	    					String uri = item.uri;
	    					if (activity.audioCacheService.containsItem(uri))
	    					{
	    						CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
	    						if (cacheItem.complete == true)
	    						{
	    							boolean fileExists = false;
	    							if (checkForDeletedCache == true)
	    							{
	    								if (activity.audioCacheService != null && uri != null && uri.length() > 0)
										{
											File file = new File(activity.audioCacheService.getFilePath(uri));
											fileExists = file.exists();
										}
	    							}
	    							if (fileExists == false)
	    							{
	    								activity.audioCacheService.setItemComplete(uri, false);
	    								needUpdate = true;
	    							}
	    						}
	    					}
	    				}
					}
				}
			}
			return new Boolean(needUpdate);
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// Redraws the list only for a task that was not cancelled and that changed at least
			// one record.
			if (isCancelled() == false)
			{
				if (result == true)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	private boolean hasPhoneHardware()
	{
		// Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
		// no phone.
		boolean hasPhoneHardware = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{ 
			hasPhoneHardware = false;
		}
		return hasPhoneHardware;
	}
	
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		// Before Android M the write-settings permission is granted at install, so this is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWriteSettings = Settings.System.canWrite(this);
		return canWriteSettings;
	}

	/**
	 * Remembers the action, then asks the user; the positive button opens the system
	 * write-settings screen for this package with request code 50, which onActivityResult handles.
	 * The negative button and cancel clear the pending action.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                    	pendingPermissionRequest = -1;
                    	pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
        	@Override
        	public void onCancel(DialogInterface dialog)
            {
            	pendingPermissionRequest = -1;
            	pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    private void requestWriteStoragePermission(int requestCode, final int index)
    {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = index;
        // Already granted runs the action at once. When the platform asks for a rationale, a
        // dialog comes first and its OK button requests the permission with the pending code;
        // otherwise the request goes out directly, and onRequestPermissionsResult continues.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
				                ActivityCompat.requestPermissions(Audio305622.this,
		                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                                pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            	pendingPermissionRequest = -1;
                            	pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                	@Override
                	public void onCancel(DialogInterface dialog)
                    {
                    	pendingPermissionRequest = -1;
                    	pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
    		DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        // Both buttons share one listener, which tells them apart by the button code.
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One Toast is reused, so each new message replaces the text of the earlier one
			// instead of stacking another.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences audioPrefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
		if (audioPrefs != null)
		{
			// getString falls back to OFF and valueOf never returns null, so the fallback below
			// runs only if no preferences object was returned; a stored name that is not a
			// constant throws.
			mode = Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences audioPrefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
		if (audioPrefs != null)
		{
			// Falls back to SEQUENTIAL; as with repeat mode, the fallback below runs only without
			// a preferences object.
			mode = Playlist.ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, for example with an empty list, is stored as 0. The playback state and
			// current track are saved with it when a playlist exists.
			int selectedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (selectedIndex == RecyclerView.NO_POSITION)
			{
				selectedIndex = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", selectedIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Sets the local current index, takes the item from the adapter, so the adapter must already
	 * be set, and asks the service to play that index. The title view is dropped so setupSeekBar
	 * writes the new title; if the service is not bound yet, it is bound with the same intent.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (serviceBound == false) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				setupSeekBar();
			}
		}
	}
}
