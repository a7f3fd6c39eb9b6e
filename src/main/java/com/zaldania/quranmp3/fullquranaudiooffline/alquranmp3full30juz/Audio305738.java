/*
 * Shows one fixed playlist of audio tracks as a list with transport controls, and drives playback,
 * download caching and playlist loading through three services. onCreate builds the playlist from
 * resource arrays or asks Audio305738_PlaylistManager to load or expand it. onStart binds
 * AudioService and AudioCacheService and registers three receivers, and onStop saves the playlist,
 * unbinds and unregisters all of them. The service connection and the receivers pass the shared
 * `playlist` field between this screen and the service and keep the seek bar, buttons and title in
 * step with broadcast playback state. Shuffle and repeat modes persist in a named
 * SharedPreferences file. Track context-menu actions run through the write-settings and storage
 * permission flows and the track-info dialog lookups.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioService.PlaybackState;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.CacheItem.CacheState;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.AdvanceReason;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.PlaylistSource;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.RepeatMode;
import com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every transport button and, through refreshList, as both the
 * item-click and the context-menu listener of the PlaylistAdapter, so list taps and long-press
 * menus all come back into this class.
 */
public class Audio305738 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * track-info callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set only by audioServiceConnection and cleared only in onDestroy, so after onStop it can
     * still refer to the service from the previous binding.
     */
    private AudioService audioService;
    /**
     * serviceBound is set once the connection arrives, and serviceBinding from the moment
     * bindService is called. onStart binds only when both are false, which keeps a pending bind
     * from being issued twice, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the result of bindService, so a failed bind leaves it false and onStart tries again.
     * onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The playlist shown in the list. It may be replaced by the service's own instance when the
     * two match (onServiceConnected), or by the manager's loaded or expanded playlist in
     * PlaylistManagerReceiver.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheLoader cacheLoader;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and it is compared with the no_track string to decide whether a stopped
     * player blanks the title.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on each blinker tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * One Toast is reused by showToast, so a new shuffle or repeat message replaces the text on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    TrackInfoTask trackInfoTask;
    private CacheStatusTask cacheStatusTask;

    /**
     * Background color taken from the toolbar swatch and applied to the controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * -1 marks the value as not resolved yet, and onCreate then resolves it once through
     * ColorResolver.
     */
    int accentColor = -1;
    /**
     * Tint colors used by the controls and the indicators. applyThemeColors recomputes both, and
     * these starting values apply only until it runs.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Action (1 ringtone, 2 notification, 3 alarm) and track index held across the asynchronous
     * write-settings and storage-permission prompts. -1 in either field means nothing is pending,
     * and every decline, cancel or completion path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Feature switches read both when the track context menu is built and when its selections are
     * handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item entirely.
     */
    private boolean showShareAction = true;

    /**
     * True only for a fresh start (no saved state). Whichever of refreshList or onServiceConnected
     * first sees both a playlist and a service uses it to auto-start track 0, then clears it.
     */
    private boolean needInitialLoad;
    /**
     * True when the track arrays describe a playlist that must be built by
     * Audio305738_PlaylistManager. It decides whether onStop saves the playlist file and whether
     * onRestart refreshes ads, and it is saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Records a showRefreshAction call made before the refresh menu item existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is saved across recreation so a rotated
     * screen still offers it.
     */
    private boolean needRefreshAction;
    /**
     * Set when the framework asks for a retained instance, and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh menu item, or null when the menu is not built yet or needRefreshAction removed
     * it. showRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshItem;

    /**
     * One checker is shared by every instance of this screen.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private static boolean initialized = true;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates the check to the shared ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Mirrors the service position into the seek bar and the current-time text, then reposts
     * itself after one second only while the service reports playing. The chain therefore ends on
     * its own when playback stops, when audioService becomes null, or when onStop sets seekBar to
     * null. A position of -1 shows "0:00".
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Bridges the bound AudioService and this screen: it stores the service reference, then
     * reconciles which playlist object both sides use before the first-track auto-start runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service whose get() supplies the instance, so
            // the cast depends on AudioService being the binder's owner.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so when the service already plays
            // this playlist the seek bar, times and buttons show at once.
            updateSeekBar();

            // A paused service should show a steady time, so any running blink is stopped.
            if (audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            // Three cases: the service has no tracks, so it takes this playlist without auto-play;
            // it holds the same playlist, so this screen adopts the service's instance, which
            // carries its index and state, and pushes it into the adapter; or it plays a different
            // playlist, which is left alone.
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

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The first track is auto-started only on a fresh start. Clearing the flag stops
                // refreshList from starting it a second time.
                // As in refreshList, a service playing or paused on this same playlist is left alone.
                if (needInitialLoad) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    needInitialLoad = false;
                }
            }

            // Indicators are redrawn from the stored preferences, because the service may have
            // brought a different playlist object.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service and points it at this screen's own cache data file, so its download
     * state is kept apart from other screens.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // switchCache runs on every connection, so each rebind in onStart selects this file
            // again.
            cacheService.switchCache("Audio305738_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // All cache references are dropped, so context-menu actions fall back to sending
            // intents to AudioCacheService.
            cacheBound = false;
            cacheService = null;
            cacheLoader = null;
        }
    };

    /**
     * Each BlinkTimer tick toggles the current-time view. The timer runs while a track is
     * preparing or stopped and is stopped for playing and paused states.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    @Override
    protected void setContentView() {
        // Supplies the layout to the base class, which calls this during its own setup.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view here, so every findViewById below depends on this
        // call coming first.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio305738_activity_title);

        // The controls bar is inflated lazily from a stub. If inflate yields no view, the stub is
        // hidden so it takes no space.
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            controlsViewStub.setInflatedId(View.NO_ID);
            View controlsView = controlsViewStub.inflate();
            if (controlsView == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once here, and updatePlayPauseButtons repeats the lookup if a
        // field is still null.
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

        // The list view is used without a null check here and in several handlers, so the layout
        // must contain the recycler id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row count changes do not resize the RecyclerView, so it skips relayout of its own
        // bounds when the adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance. A value already set is kept.
        if (accentColor == -1) {
            accentColor = ColorResolver.resolve(this);
        }

        // Becomes true when the track-info dialog was open or a lookup was running at save time.
        // It is used below to force a fresh playlist load.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // The item whose info lookup was still running. When the progress dialog is shown
            // again, onPrepareDialog restarts the lookup for it.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            // Track-info fields restored so a re-shown info dialog shows the same content without
            // a new lookup.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is pushed back into the title view, and statusText keeps it for
            // later comparisons.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the deferred refresh progress and menu decisions so onCreateOptionsMenu
            // rebuilds the same menu state.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A restored instance never auto-starts a track, because the service keeps playing what it
        // had.
        needInitialLoad = (savedInstanceState == null);

        // When the manager is not already loading, this screen either asks it to load the saved
        // playlist file (expandable tracks) or builds the playlist directly from the resource
        // arrays. When a load is already running, the result arrives later by broadcast.
        if (!Audio305738_PlaylistManager.isLoading(Audio305738.this)) {
            // The type and file arrays decide whether the playlist must be expanded by the manager
            // service.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305738_track_types, R.array.Audio305738_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Passed as the maximum age in milliseconds: one day. It becomes
                // 0 while the track info dialog is showing or pending.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                }

                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                // PlaylistManagerReceiver is registered only in onStart, which follows onCreate,
                // before the answer can be handled.
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305738.PlaylistManager.action.LOAD", null, this, Audio305738_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305738_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            }
            else {
                // The direct path builds the playlist from four parallel arrays (files, titles,
                // descriptions, types) with the same playlist id and owner class that
                // openPlaylistManager uses.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio305738/playlist_788346_504518_305738";
                builder = builder.addTracks(this, R.array.Audio305738_track_files, R.array.Audio305738_track_titles, R.array.Audio305738_track_descriptions, R.array.Audio305738_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences, so a rebuilt playlist keeps
                // the user's last choice.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                // audioService is always null inside onCreate, because it is set only by the
                // connection made after onStart, so refreshList only installs the adapter here.
                // The first-track auto-start happens in onServiceConnected.
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // Only a fresh start recomputes these. A recreated instance keeps the values restored
            // from its bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio305738_track_types, R.array.Audio305738_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still in progress shows the refresh progress. It is deferred until the
            // menu exists.
            if (Audio305738_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AdManager.initialize();

        // The current display rotation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme colors. onToolbarSwatchReady later recolors with the
        // swatch's accent color.
        applyThemeColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back under the same name in onCreate, so a renamed key
        // silently loses that value on rotation.
        super.onSaveInstanceState(outState);

        // Written only while a lookup is running. A missing key restores as null, which means no
        // lookup.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored offset is not saved.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework asked for a retained instance during a configuration change.
        // onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list scroll position and playback position each time the screen leaves the
        // foreground, so refreshList can scroll back to it.
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on restart only for the expandable playlist.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int accentColor) {
        // -1 means the swatch had no vibrant color, and the controls bar keeps its current
        // background.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The accent color, which may also be -1, picks between theme colors and the swatch in
        // applyThemeColors.
        applyThemeColors(accentColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds both services and registers the three receivers that onStop tears down. Each
     * registration is guarded by a null field, so a repeated onStart without onStop does not
     * register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read each time the screen becomes visible, so a preference change takes effect on
        // return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 0 is the bind intent. BIND_AUTO_CREATE creates the
            // service if it is not already running.
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound so that its connection switches it to this screen's cache.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            // Playback broadcasts from AudioService: state, now-playing text, seek position, track
            // change and error, all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Ringtone results from SetRingtoneService, the service that setAsRingtone starts.
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Results of the manager's LOAD, SAVE and EXPAND actions plus its error broadcast.
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305738.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305738.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305738.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the new connection arrives, so it uses any service reference kept from the
        // previous start, or disables the seek bar when there is none.
        updateSeekBar();
    }

    /**
     * Reverses onStart: saves an expandable playlist, cancels the cache scan, unbinds both
     * services, unregisters all receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skipped while the manager is already saving, so two saves of the same file are never
            // queued from here.
            if (!Audio305738_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinds even when the connection has not arrived yet, so a bind issued in onStart or
        // playTrack is always matched.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing seekBar ends the progressUpdater chain at its next tick. The title view is
        // looked up again by setTrackTitle when needed.
        trackTitleView = null;
        seekBar = null;

        // A progress action left expanded would stay visible after the screen returns, so it is
        // collapsed here.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any running track-info lookup so its callback does not show a dialog for a
        // finished activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        // Stopped here, not in onStop, as the next bind does not start it again.
        if (blinker != null) {
            blinker.stop();
        }
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305738_activity_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the toolbar menu from a resource, then removes or adjusts items according to
        // showShareAction and needRefreshAction.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        // The refresh item is kept only when the playlist is expandable. When an earlier
        // showRefreshAction came before the menu existed, its progress state is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item that matches the stored shuffle mode: SEQUENTIAL selects "off",
        // every other mode selects "on".
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleItemId = R.id.shuffle_mode_on;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                }

                MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                // Each repeat mode maps to its own submenu item. A mode not listed keeps the "off"
                // default.
                switch (repeatMode) {
                    case OFF: {
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave handled false are passed on to the base class, which includes the two
        // shuffle items after their mode is set.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This item never navigates; it only shows the no-current-track message.
                Toast.makeText(Audio305738.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat items count as handled only with a playlist present. Without one they
                // fall through to the base class.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stop goes to the service as a started-service action, not as a direct method
                    // call.
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio305738.this, audioService.getClass());
                    startService(intent);
                }

                handled = true;

                break;
            }
            case R.id.share: {
                // Share text: when the service holds a track, the now-playing text (unless it is
                // the no_track placeholder) formatted into listening_to, then a space and the item
                // URI when it has one. Otherwise the playlist's current item through
                // getListeningText, and failing both, the screen title. Example: text "Track 1"
                // and a URL item give listening_to("Track 1") + " " + uri.
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            listeningTo = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }

                        listeningTo = listeningTo + currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningTo = getListeningText(playlist.getCurrentItem());
                    }
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, getString(R.string.Audio305738_activity_title));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);

                handled = true;

                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so the list returns to the same row after the
                // expanded playlist replaces the adapter data.
                saveListIndex();
                openPlaylistManager();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id carries the action.
        // onCreateTrackContextMenu adds groups 1, 2, 3, 4 and 6 with this layout.
        boolean handled = false;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int attribId = item.getGroupId();
            switch (attribId) {
                // Groups 1 to 3 set the ringtone, notification or alarm sound. On API 23 and later
                // the WRITE_SETTINGS grant is needed first, then storage permission, and only then
                // setAsRingtone runs.
                case 1: {
                    handled = true;
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    handled = true;
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    handled = true;
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                }
                // Shares one track's text without touching playback. A missing item or playlist
                // reports an error toast instead of starting the chooser.
                case 4: {
                    handled = true;
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem contextItem = playlist.getItem(trackIndex);
                            if (contextItem != null) {
                                String listeningTo = getListeningText(contextItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, ColorResolver.resolve(Audio305738.this, accentColor));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }
                            else {
                                Toast.makeText(Audio305738.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Audio305738.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Both branches store the item and show the progress dialog. onPrepareDialog then
                // picks the stream, asset or remote lookup from the item's type.
                case 6: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(trackIndex);
                        if (infoItem != null) {
                            if (infoItem.type.isLiveStream()) {
                                pendingItem = infoItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                            else {
                                pendingItem = infoItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    break;
                }
                // Downloads a cacheable, non-live track and marks it to play when done. With the
                // cache service bound the call is direct, otherwise a DOWNLOAD intent with
                // AUTOPLAY true starts the service.
                case 11: {
                    handled = true;
                    if (playlist != null) {
                        final AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null) {
                            if (cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(cacheItem.uri, false, true);
                                }
                                else {
                                    Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", cacheItem.uri);
                                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                // Same as group 11, but the download is only queued and will not auto-play.
                case 12: {
                    handled = true;
                    if (playlist != null) {
                        final AudioItem queueItem = playlist.getItem(trackIndex);
                        if (queueItem != null) {
                            if (queueItem.isCacheable() && !queueItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(queueItem.uri, false, false);
                                }
                                else {
                                    Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", queueItem.uri);
                                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service. Without it the selection is consumed
                // and nothing happens.
                case 13: {
                    handled = true;
                    if (playlist != null && cacheService != null) {
                        AudioItem queueItem = playlist.getItem(trackIndex);
                        if (queueItem != null) {
                            cacheService.cancelDownload(queueItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both start the chosen track through playTrack.
                case 14: {
                    handled = true;
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    handled = true;
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause is sent only when the service is playing this playlist and the chosen row
                // is its current track. Any other row is ignored.
                case 16: {
                    handled = true;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, Audio305738.this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Stop follows the same rule as pause: only the service's current track of this
                // playlist.
                case 17: {
                    handled = true;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, Audio305738.this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // For the current track, playback seeks to 0 and the cached size is reset. For any
                // other track only the cached size is reset, which needs the cache service. The
                // list is redrawn only when something changed.
                case 18: {
                    handled = true;
                    if (audioService != null && playlist != null) {
                        boolean isDirty = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            }

                            isDirty = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                                isDirty = true;
                            }
                        }

                        if (isDirty) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Removes the track's cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19: {
                    handled = true;
                    if (playlist != null) {
                        final AudioItem removeItem = playlist.getItem(trackIndex);
                        if (removeItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(removeItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", removeItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Before API 23 the system settings permission is granted at install, so the check passes
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Keeps the pending action, then asks the user to open the system write-settings page for this
     * package. That page returns through onActivityResult with request code 50, which resumes with
     * the storage step. Negative, other buttons and cancel all drop the pending action.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings page open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        Audio305738.this.startActivityForResult(intent, 50);

                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };

        String dialogText = getString(R.string.write_settings_permission_request);
        showConfirmDialog(dialogText, onClickListener, onCancelListener);
    }

    /**
     * Second step of the set-as-sound flow. Without the storage grant it shows a rationale dialog
     * or asks directly; with the grant it acts at once. The request code equals the action type
     * (1, 2 or 3), so onRequestPermissionsResult can tell which action to finish.
     */
    private void requestStoragePermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String dialogText = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored pending type as the request code, which still
                                // holds the value set at the top of this method unless the dialog
                                // was dismissed.
                                ActivityCompat.requestPermissions(Audio305738.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };

                showConfirmDialog(dialogText, onClickListener, onCancelListener);
            }
            else {
                ActivityCompat.requestPermissions(Audio305738.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        }
        else {
            // Menu types map to the sound types setAsRingtone and getTypeName use: 1 stays 1
            // (ringtone), 2 stays 2 (notification), 3 becomes 4 (alarm).
            switch (type) {
                case 1: {
                    setAsRingtone(index, 1);
                    break;
                }
                case 2: {
                    setAsRingtone(index, 2);
                    break;
                }
                case 3: {
                    setAsRingtone(index, 4);
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu type. A grant finishes the action for the stored track
        // index, and a denial or empty result does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, 4);
                }
                break;
            }
            default: {
                // Codes other than 1 to 3 belong to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending action is cleared whatever the outcome, so a later unrelated result cannot
        // replay it.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings page. The grant is checked again rather than trusting
        // resultCode, and the flow continues only if an action is still pending.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Translates AudioService broadcasts into UI state. All of them are ignored unless the service
     * is playing this screen's playlist, so another screen's playback cannot change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    // The state arrives as an enum name and is turned back into a PlaybackState
                    // with valueOf.
                    String s = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    switch (PlaybackState.valueOf(s)) {
                        // Preparing: the title comes from the service, the pause button shows, and
                        // the time resets to 0:00 and blinks until playback starts.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            break;
                        }
                        // Stopped: the seek bar may have been dropped in onStop, so it is looked
                        // up again. Position resets, the play button returns and the time blinks.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A stopped player clears the title unless it already shows the
                            // no_track placeholder.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        }
                        case Playing: {
                            // updateSeekBar reloads duration and position and restarts the
                            // one-second progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.stop();
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                    }

                    // Rows show per-track playback state, so the whole list is redrawn after any
                    // state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when missing.
                        int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track placeholder. A stopped service
                    // blanks any other text, matching the Stopped state handling above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null) {
                        if (audioService.getState() == PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    // A missing error message leaves the title unchanged.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both broadcasts are received but nothing is done with them.
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the current one while
     * keeping the stored shuffle and repeat modes, and a missing file triggers a fresh expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305738.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service's playlist
                // matches the old one or the service has none, and it is only ever true with
                // audioService non-null, which the later dereference relies on.
                boolean playing = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        playing = audioService.getPlaylist().isSameAs(playlist);
                    }
                    else {
                        playing = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio305738_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the service's current track over to the new playlist
                    // before the list draws.
                    syncPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now carrying the stored modes, is written back through
                    // the manager.
                    savePlaylistFile();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file exists, so the playlist is rebuilt from the resource arrays by the
                // manager.
                openPlaylistManager();
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305738.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED but without saving here, because
                // openPlaylistManager asked the manager to save after expanding. The refresh
                // progress is then collapsed.
                boolean playing = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        playing = audioService.getPlaylist().isSameAs(playlist);
                    }
                    else {
                        playing = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio305738_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305738.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // Only ERROR_EXPANDING has an effect: it stops the refresh progress. Other
                    // statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so saved state and the
     * Stopped-state comparisons see the latest text.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * The view is looked up lazily and cached. A missing view makes the call a no-op.
     */
    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Also used by the blinker and the progress loop, so after a lookup it keeps the cached view.
     */
    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id, so a button added to the layout does nothing until a branch
        // exists here.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play always hands this playlist to the service first, then asks it to play the
                // playlist's current index, or 0 with no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio305738.this, audioService.getClass());
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio305738.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio305738.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist it steps the track. Otherwise only the
                // local cursor moves and the list is redrawn to show it, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio305738.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio305738.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio305738.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // MANUAL tells the playlist the step came from the user rather than from the
                    // end of a track.
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio305738.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }
            else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between the two modes and shows a toast naming the new
                // one.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Shows pause only when playback is active and belongs to this playlist, otherwise play.
     * Exactly one of the two buttons ends up visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The seek bar is looked up again on each call, because onStop drops the cached reference. It
     * is enabled only while the service plays this playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // Without a loaded track the bar resets to 0 and the times keep their old text.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled from the service only when the view reference was
                    // dropped, which happens in onStop and playTrack.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second progress loop only for active playback. The Playing
                    // broadcast starts it again on resume.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so the setProgress calls from the progress loop
                        // and broadcasts never feed back into seekTo. The time text follows the
                        // drag even when another playlist is playing.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles cache records with the playlist and the service's playback.
     * It clears completion for missing files, starts queued downloads, and sets playing,
     * streaming, paused or stopped status per track. It returns whether anything changed. The
     * activity field is dereferenced without a null check, so it must be set before execute.
     */
    final class CacheStatusTask extends AsyncTask<Object, Integer, Boolean> {
        Audio305738 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean dataChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // When this flag is false fileExists stays false, so every complete record is
                // marked incomplete. Example: cache disabled and a complete item give
                // setItemComplete(url, false) and dataChanged true.
                boolean deleteOnPlay = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item is used as the
                    // current item rather than the service's track.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    // The loop checks isCancelled on every item, so onStop's cancel stops it
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            boolean isCurrentTrack = trackItem.isSameAs(currentItem);

                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                if (cacheItem.complete) {
                                    boolean fileExists = false;
                                    if (deleteOnPlay) {
                                        fileExists = activity.cacheFileExists(url);
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setItemComplete(url, false);
                                        dataChanged = true;
                                    }
                                }

                                CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued cacheable non-live tracks are
                                // started. In both modes a track still marked playing or streaming
                                // that is not the service's current track of this playlist is
                                // reset to STOPPED.
                                if (autoDownload) {
                                    if (cacheState == CacheState.QUEUED) {
                                        if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                            activity.cacheService.downloadItem(trackItem.uri, false, false);
                                        }
                                    }
                                    else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                        if (!isCurrentPlaylist || !isCurrentTrack) {
                                            activity.cacheService.setItemStatus(url, CacheState.STOPPED);
                                            dataChanged = true;
                                        }
                                    }
                                }
                                else {
                                    if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                        if (!isCurrentPlaylist || !isCurrentTrack) {
                                            activity.cacheService.setItemStatus(url, CacheState.STOPPED);
                                            dataChanged = true;
                                        }
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused. A
                            // stopped service leaves the record as it is.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheState.STREAMING);
                                        dataChanged = true;
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no service bound, only the file-existence check runs, because no track
                    // can be current.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.complete) {
                                    boolean fileExists = false;
                                    if (deleteOnPlay) {
                                        fileExists = activity.cacheFileExists(url);
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setItemComplete(url, false);
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(dataChanged);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task never touches the list. A changed result redraws every row so the
            // cache icons update.
            if (!isCancelled()) {
                if (result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private boolean cacheFileExists(String uri) {
        // False for a missing service, a null uri or an empty uri. Otherwise it checks the file at
        // the path the cache service assigns to that uri.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Track-info dialog content, filled by setTrackInfo, saved and restored with the instance, and
     * shown by onPrepareDialog. An empty or null field hides its row.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running or about to start. It is cleared when the lookup finishes,
     * fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Vertical scroll of the info dialog, saved on rotation and reapplied after layout.
     */
    int trackInfoScrollY;

    /**
     * True while the info dialog is meant to be visible. It is cleared by OK or cancel, so a
     * rotation after closing does not reopen it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Ids for the activity-managed dialog API (showDialog, onCreateDialog, removeDialog).
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Called once per id until removeDialog. The info view is inflated here and kept in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both close paths clear the flag so saved state no longer restores the
                        // dialog.
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                dialog = new android.support.v7.app.AlertDialog.Builder(Audio305738.this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, onClickListener).setOnCancelListener(onCancelListener).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate spinner shown while a lookup runs. onPrepareDialog starts the
                // lookup each time it is shown.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog, so the next request
                        // builds it fresh. Nothing happens when no task was recorded.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                progressDialog.setOnCancelListener(onCancelListener);
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs before each display. For the info dialog it fills every field and hides headings,
     * divider lines and texts whose value is empty. For the progress dialog it starts the lookup
     * matching the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An untitled track shows the track_has_no_title text instead of an empty
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    }
                    else {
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    }
                    else {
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    }
                    else {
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    }
                    else {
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                            // The saved offset is applied through post so it runs after the new
                            // text has been laid out. The scroll is restored only when a
                            // description is shown.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use the stream-metadata task, unless the uri matches the last stream
            // that returned nothing, in which case empty metadata is shown at once. Assets are
            // read from an asset file descriptor, and other items use the remote task.
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (isNotLastBad(pendingItem.uri)) {
                        final AudioItem item = pendingItem;
                        pendingItem = item;

                        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(new AudioTrackResultCallback(this, item));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                    else {
                        onTrackInfoReady(pendingItem, TrackMetadata.empty());
                    }
                }
                else {
                    final AudioItem item = pendingItem;

                    pendingItem = item;

                    TrackInfoListener taskCompleteListener = new AudioTrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(taskCompleteListener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // Asset names are relative to the playlist folder when one is set.
                            // Example: folder "audio" and uri "001.mp3" open "audio/001.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                fileName = playlist.folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            // A missing asset still ends with the info dialog, built from the item
                            // alone, posted so the progress dialog is swapped out on the main
                            // thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        setTrackInfo(item, TrackMetadata.empty());
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                        isNotLastBad(item.uri);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(taskCompleteListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no pending item (for example a restored instance whose lookup had already
                // finished), the spinner is swapped for the info dialog using the fields already
                // stored.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * URI of the last stream whose lookup returned no metadata. It is saved across recreation so
     * the same stream is not queried again.
     */
    volatile String lastBadHtml;

    private boolean isNotLastBad(String m) {
        // A null uri counts as bad, so it never starts a lookup.
        return m != null && !m.equals(lastBadHtml);
    }

    /**
     * Builds the share text: title, then in parentheses the non-empty artist, album and year
     * joined by ", ", then a space and the URI for items with a URL. An untitled item uses its URI
     * alone. Example: title "Track 1", artist "A", album "B" gives "Track 1 (A, B)". The result is
     * always wrapped in the listening_to resource, even when empty.
     */
    private String getListeningText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }

                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }

        return getString(R.string.listening_to, text);
    }

    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Real metadata is detected by reference against the shared empty instance, so only that
        // exact object counts as empty.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            String s = metadata.getSongTitle();
            if (s.length() > 0) {
                // With a song title from the stream, the dialog title is the item title, a blank
                // line, then the song title.
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // Five lines of stream statistics: online or offline from status, current and unique
            // listeners, peak, maximum and bitrate, each formatted by a string resource.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blank here, so those rows are always hidden. The
        // description comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a lookup finishes. Task references are cleared at once, while the dialog swap is
     * posted to the main-thread handler because the callback may come from another thread. An
     * empty result records the uri in lastBadHtml.
     */
    void onTrackInfoReady(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    // A new result always opens scrolled to the top. Only a restored dialog reuses
                    // the saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    if ((metadata == null || metadata == TrackMetadata.empty()) && isNotLastBad(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and stores the
     * mode name under REPEAT_MODE, where getRepeatMode reads it. A non-empty message is shown as a
     * toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after sees the new
                // value.
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        // Shuffling reorders the local playlist immediately. Switching back to SEQUENTIAL only
        // changes the flag here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only when hasSameOrder reports that it differs
                // from the local playlist, so when the two already match after the local shuffle
                // above it is not shuffled a second time.
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                }

                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Stored under PLAYLIST_MODE in the same file as the repeat mode.
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored mode and defaults to SEQUENTIAL. valueOf never returns null, so the
     * playlist and service fallbacks apply only when no preferences object is returned.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * OFF and any unlisted mode use the plain repeat icon in the inactive tint. ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * SEQUENTIAL resets to the shuffle icon in the inactive tint. SHUFFLE changes only the tint
     * and keeps whatever drawable the view already has.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Moves the playlist cursor, then, only when the adapter has an item at that position and a
     * service exists, gives the service this playlist and asks it to play that index. Without a
     * service or adapter only the cursor moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio305738.this, audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the title view makes the next updateSeekBar fill the title from the
            // service.
            trackTitleView = null;

            // A service reference held without a live binding, as after onStop, is bound again
            // with the same play intent. A bound service only needs the seek bar refreshed.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Carries the service's current track over to a freshly loaded playlist, then hands it to the
     * service. When the service's old playlist neither matches nor is the same as the loaded one,
     * it returns early and the service is not changed.
     */
    private void syncPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();

                // `playlist` already refers to loadedPlaylist when the receivers call this, so a
                // match skips the index repair and only copies the playback state.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    int trackIndex = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only if it still points at the item the service
                    // plays. Otherwise the item is searched in the new playlist, first as an item
                    // and then by URI. Example: old index 3 holds X but the service plays Y;
                    // indexOf(Y) = 5 sets index 5.
                    if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = loadedPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // A failed search (-1) leaves the new playlist's own index unchanged.
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The state is copied so the rows and saveListIndex reflect what the service is
                // doing.
                loadedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, which must be set
     * before the SAVE intent is started.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305738.PlaylistManager.action.SAVE", null, this, Audio305738_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305738_playlist.json");
        Audio305738_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a full rebuild: an empty playlist with the same id, owner and stored modes is placed
     * in the manager's static slot, the four track arrays travel as resource ids, and the manager
     * saves the file when done. The refresh progress stays up until EXPANDED or ERROR_EXPANDING.
     */
    private void openPlaylistManager() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305738.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305738_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio305738/playlist_788346_504518_305738";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio305738_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305738_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305738_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305738_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305738_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305738_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * The first call creates the adapter with this activity as both listeners. Later calls only
     * swap in the current playlist, then scroll to the row stored by saveListIndex.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, Audio305738.this, playlist, R.layout.audio_list_row_audio305738));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Auto-start happens only when the service is stopped, or paused on a different
            // playlist. A service playing anything, or paused on this playlist, keeps its track.
            if (needInitialLoad && playlist != null && audioService != null) {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                boolean restore = audioService.isStopped() || (audioService.isPaused() && !playing);

                if (restore) {
                    playTrack(0);
                }

                needInitialLoad = false;
            }
        }
    }

    /**
     * Persists the first fully visible row (0 when none is fully visible), the playback state name
     * and the current track index, which may be -1, in this activity's private preferences.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putInt("listIndex", index);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu is not built yet, the
     * request is remembered and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred request, so a menu built later does not show progress.
     */
    void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private boolean isPlayingCurrentPlaylist() {
        // False whenever the service or the playlist is missing. Most handlers use this to decide
        // whether the service or only the local playlist is driven.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Maps the sound type to its display name. Every call site in this class passes 1, 2 or 4, so
     * the exception is not reached from here.
     */
    private String getTypeName(int type) {
        String name;
        switch (type) {
            case 1: {
                name = getString(R.string.ringtone);
                break;
            }
            case 2: {
                name = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return name;
    }

    /**
     * Needs mounted external storage, a valid index and a non-live track. The ringtone type also
     * needs a telephony device. The work is handed to SetRingtoneService with the item, the
     * playlist folder and the type. Each failure shows a toast naming the cause.
     */
    private void setAsRingtone(int index, int type) {
        boolean storageMounted = false;
        String state = Environment.getExternalStorageState();
        // "mounted" is the state string Environment reports for mounted external storage.
        if ("mounted".equals(state)) {
            storageMounted = true;
        }

        if (storageMounted) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        boolean enabled = true;
                        // Only type 1 (ringtone) is refused on devices without telephony.
                        // Notification and alarm sounds still proceed.
                        if (!isCellularDevice() && type == 1) {
                            Toast.makeText(Audio305738.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            enabled = false;
                        }

                        if (enabled) {
                            Intent intent = new Intent(Audio305738.this, SetRingtoneService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                    else {
                        Toast.makeText(Audio305738.this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Audio305738.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio305738.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio305738.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Builds the long-press menu for a valid row. Each entry uses the action as group id and
        // the track index as item id, which is the layout onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem contextItem = playlist.getItem(index);
            if (contextItem != null) {
                menu.setHeaderTitle(contextItem.title);
                // The track-info entry appears only when the item itself could be read. A null
                // item also changes the header to the generic title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on telephony devices, matching the check in
            // setAsRingtone.
            if (ringtoneEnabled && isCellularDevice()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean isCellularDevice() {
        boolean isCellular = false;
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as cellular. Only PHONE_TYPE_NONE reports false.
        if (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            isCellular = true;
        }

        return isCellular;
    }

    /**
     * -1 takes the active color from the toolbar theme's primary color. If that theme attribute
     * does not resolve, the previous activeColor stays. Any other value is used directly. The
     * inactive color starts equal to the active one and is replaced by the theme's secondary color
     * when available. The controls, times and title are then tinted.
     */
    private void applyThemeColors(int palette) {
        if (palette == -1) {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        }
        else {
            activeColor = palette;
        }

        inactiveColor = activeColor;

        int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), activeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(activeColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // The indicators start in the inactive tint here. updateShuffleIndicator and
            // updateRepeatIndicator then apply the active tint for the modes that use it.
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then only its text changes, so quick
            // repeated presses update one toast.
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
     * Display rotation recorded in onCreate. -1 means no display was available.
     */
    private int lastRotation = -1;

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // Both buttons share one listener, which tells them apart by `which`. Back or
        // outside-touch dismissal goes to the cancel listener, so every way out of the dialog
        // reaches one of the two.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
}
