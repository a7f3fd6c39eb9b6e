/*
 * Runs one audio playlist screen: it builds or loads a Playlist, lists it in a RecyclerView and
 * drives a bound AudioService, mostly by starting that service with play, pause, stop, next and
 * previous action intents. Expandable playlists come from Audio305676_PlaylistManager, whose
 * broadcasts PlaylistManagerReceiver turns into a new list for both the adapter and the service.
 * AudioServiceReceiver broadcasts and a one-second progress runnable feed service state back into
 * the seek bar, time labels, title and play/pause buttons. Bindings and receivers live from
 * onStart to onStop, shuffle and repeat modes persist in shared preferences, and a per-track
 * context menu offers track info, cache actions and ringtone setting after permission checks.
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
 * The activity is its own click listener for the transport buttons and the adapter's item-click
 * and context-menu listener, so row taps reach playTrack and long-presses reach
 * onCreateTrackContextMenu, whose chosen entries come back through onContextItemSelected.
 */
public class Audio305676 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; it is read only by
     * isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * -1 means not yet resolved; onCreate resolves it once per instance, and the share branch of
     * onContextItemSelected passes it back to ColorResolver.resolve when building fallback share
     * text.
     */
    int typeId = -1;
    /**
     * Together with pendingItemIndex this carries a ringtone request across the permission dialog
     * and the system settings screen; -1 means nothing is pending. The code is the context menu
     * group (1 ringtone, 2 notification, 3 alarm), and every outcome path resets both fields to
     * -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart, before the service binding is requested.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for enabled controls and for shuffle and repeat indicators whose mode is on;
     * applyColors recomputes it from the toolbar theme or from the swatch foreground colour.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyColors starts it
     * equal to activeColor and replaces it with the theme's secondary colour when a toolbar theme
     * resolves.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * True only between onServiceConnected and onStop or a disconnect; while false, audioService
     * may still be null.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, so onStart does not issue a second bindService while the
     * first connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * The four feature flags below decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; the ringtone entry additionally needs telephony
     * hardware.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls the toolbar share action: when true it is forced onto the bar with its own icon,
     * when false it is removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Flipped on each blinker tick, so the elapsed time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread;
     * track info results and error toasts are routed through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display as seen in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Cancelled and cleared in onStop so a pending cache scan cannot post results into a stopped
     * activity.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Background colour of the music controls, taken from the toolbar swatch when one is reported.
     */
    private int toolbarColor;
    /**
     * Holds bindService's return value, so a failed bind leaves it false and the next onStart
     * tries again; onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    /**
     * Last text put in the track title; saved in the instance state and written back to the title
     * view when the activity is recreated.
     */
    private String statusText;
    /**
     * Records that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts the spinner once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * When true the refresh menu item is kept, otherwise onCreateOptionsMenu removes it; it is set
     * whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item, or null when the menu has not been created or the item was removed;
     * the show and hide spinner methods skip it when null.
     */
    private MenuItem refreshItem;
    /**
     * True from onRetainCustomNonConfigurationInstance, which runs for a configuration change,
     * until the following onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the resource arrays describe a playlist that must be expanded and loaded by
     * Audio305676_PlaylistManager instead of being built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Holds one row per playlist item; the adapter is created in setupList and swapped for new
     * playlists.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The track info fields below make up the state of the info dialog (id 2) and of a pending
     * lookup (id 3); onSaveInstanceState writes them and onCreate restores them, so the dialog
     * survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, captured on save and reapplied by a posted scrollTo once
     * the dialog's views are laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a lookup is in progress and is saved as a
     * parcelable so it survives recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup produced no metadata; isNewHtml compares against it
     * so the same stream is not queried again and its info dialog opens with empty metadata
     * instead.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog(2) and reused by onPrepareDialog to fill the info fields and by
     * onSaveInstanceState to read the scroll position.
     */
    private View trackInfoView;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receives the AudioService instance once the bind completes and reconciles the activity's
     * playlist with the one the service already holds.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; get() yields the instance used for
            // all direct calls made from this activity.
            Audio305676.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio305676.this.serviceBound = true;
            // Runs now because updateSeekBar earlier in onStart found no service and left the seek
            // bar disabled.
            Audio305676.this.updateSeekBar();
            // A paused service leaves the elapsed time label steady instead of blinking.
            if (Audio305676.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio305676.this.blinker != null) {
                    Audio305676.this.blinker.stop();
                }
            }
            if (Audio305676.this.playlist != null && Audio305676.this.audioService != null) {
                Playlist loaded = Audio305676.this.audioService.getPlaylist();
                // A service holding a non-empty list that represents this same playlist keeps its
                // instance, so the activity adopts it and shares its current index and playback
                // state; a different non-empty list is left in the service untouched.
                if (loaded != null && loaded.size() != 0) {
                    if (Audio305676.this.playlist.isSameAs(loaded)) {
                        Audio305676.this.playlist = loaded;
                        Audio305676.this.audioService.startIndex = 0;
                        Audio305676.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio305676.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loaded);
                        }
                    }
                } else {
                    // With no list in the service, it receives this activity's playlist; autoplay
                    // is off, so nothing starts playing from this step alone.
                    Audio305676.this.audioService.setPlaylist(Audio305676.this.playlist);
                    Audio305676.this.audioService.startIndex = 0;
                    Audio305676.this.audioService.setAutoPlay(false);
                }
                // pendingLoad is set only on a fresh create, so the first track starts
                // automatically once and never again after rotation. It is cleared after use.
                // A service playing or paused on this same playlist is left alone.
                if (Audio305676.this.pendingLoad) {
                    if (Audio305676.this.audioService.isStopped() || !Audio305676.this.playlist.isSameAs(Audio305676.this.audioService.getPlaylist())) {
                        Audio305676.this.playTrack(0);
                    }
                    Audio305676.this.pendingLoad = false;
                }
            }
            // Indicators show the stored modes now that both service and playlist may be
            // available.
            Audio305676.this.updateShuffleIndicator(Audio305676.this.loadShuffleMode());
            Audio305676.this.updateRepeatIndicator(Audio305676.this.loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio305676.this.serviceBound = false;
        }
    };
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Binds the download cache and points it at this screen's own cache file, so cached state is
     * kept per playlist screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio305676.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio305676.this.cacheBound = true;
            Audio305676.this.audioCacheService.switchCache("Audio305676_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio305676.this.cacheBound = false;
            Audio305676.this.cacheLoader = null;
            Audio305676.this.audioCacheService = null;
        }
    };
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Toggles the elapsed time label on each tick so it blinks while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The time view may not have been looked up yet; the first setCurrentTime call finds
            // it, and ticks before that do nothing.
            if (Audio305676.this.currentTimeView != null) {
                if (Audio305676.this.blinkVisible) {
                    Audio305676.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio305676.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio305676.this.blinkVisible = !Audio305676.this.blinkVisible;
            }
        }
    });
    private CacheLoader cacheLoader;
    /**
     * Polls the service for the play position and reposts itself every 1000 ms only while the
     * service reports playing, so it stops by itself on pause or stop and updateSeekBar restarts
     * it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio305676.this.audioService != null) {
                // onStop sets seekBar to null, which ends the loop at the next tick.
                if (Audio305676.this.seekBar != null) {
                    int position = Audio305676.this.audioService.getPosition();
                    // -1 means the service has no position; the progress still receives -1, which
                    // a ProgressBar clamps to its minimum, and the label shows "0:00".
                    if (position != -1) {
                        Audio305676.this.seekBar.setProgress(position);
                        Audio305676.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio305676.this.seekBar.setProgress(position);
                        Audio305676.this.setCurrentTime("0:00");
                    }
                    if (Audio305676.this.audioService.isPlaying()) {
                        Audio305676.this.seekBar.postDelayed(Audio305676.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * True only after a fresh create; whichever of setupList or onServiceConnected first runs with
     * both playlist and service available uses it to start track 0 once, then clears it.
     */
    private boolean pendingLoad;
    /**
     * The activity's view of the playlist; it may be replaced by the service's instance or by a
     * list loaded or expanded through Audio305676_PlaylistManager.
     */
    private Playlist playlist;

    /**
     * Returns the stored repeat mode, OFF when nothing is stored. Because the getString default is
     * never null and valueOf either returns a constant or throws IllegalArgumentException for an
     * unknown name, the playlist and service fallbacks run only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode;
        Playlist.RepeatMode storedMode = null;
        // The file name is not specific to this activity, so every screen reading the same file
        // shares these modes.
        SharedPreferences sharedPreferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            storedMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (storedMode != null) {
            repeatMode = storedMode;
        } else {
            if (playlist != null) {
                storedMode = playlist.repeatMode;
            } else if (audioService != null) {
                storedMode = audioService.getRepeatMode();
            } else {
                storedMode = Playlist.RepeatMode.OFF;
            }
            repeatMode = storedMode;
        }
        return repeatMode;
    }

    /**
     * Same lookup as loadRepeatMode, for the shuffle mode stored under PLAYLIST_MODE with
     * SEQUENTIAL as default; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        Playlist.ShuffleMode storedMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            storedMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (storedMode != null) {
            shuffleMode = storedMode;
        } else {
            if (playlist != null) {
                storedMode = playlist.shuffleMode;
            } else if (audioService != null) {
                storedMode = audioService.getShuffleMode();
            } else {
                storedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            shuffleMode = storedMode;
        }
        return shuffleMode;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the analytics event name "audio_event", the lower-cased type name plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305676_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores dialog and menu state, then either starts an asynchronous
     * playlist load or builds the playlist at once; the service binding itself happens later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio305676_activity_title);

        // The controls come from a ViewStub so the music_controls layout can be inflated into this
        // screen's placeholder.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);

            // Passing View.NO_ID keeps whatever id the music_controls layout gives its own root view. The
            // LinearLayout lookup by R.id.music_controls in onToolbarSwatchReady finds the
            // inflated controls only if that layout declares the id.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not yet cached; updatePlayPauseButtons uses the same
        // lazy lookup.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which lets it skip full relayouts when
        // the adapter is notified.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a typeId already set is kept.
        if (typeId == -1) {
            typeId = ColorResolver.resolve(this);
        }

        // Becomes true when a lookup was pending (its item was saved) or the info dialog was open
        // before the restart, which later forces a fresh playlist load.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState, or the remembered bad
            // stream is lost on rotation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title view is written again so a status message survives a rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Autoplay of the first track is wanted only for a fresh launch, not for recreation from
        // saved state.
        pendingLoad = savedInstanceState == null;
        // When the manager is not already loading, this decides between an asynchronous LOAD of
        // the cached playlist file and a synchronous build from the resource arrays; when it is
        // loading, which happens after a rotation mid-load, the pending broadcast delivers the
        // list and only the spinner state is restored.
        if (!Audio305676_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio305676_track_types,
                    R.array.Audio305676_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Cached playlist age limit: one day. The limit
                // drops to 0 when track info was showing or being fetched before the restart.
                long maxAgeMilliSecs = showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                // The LOAD intent names the JSON file and the maximum age; the result arrives as a
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
                // PlaylistManagerReceiver.
                Intent loadIntent = new Intent(this, Audio305676_PlaylistManager.class);
                loadIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305676.PlaylistManager.action.LOAD");
                loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305676_playlist.json");
                loadIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
                startService(loadIntent);
            } else {
                // The playlist is assembled from four parallel resource arrays (files, titles,
                // descriptions, types) and takes the stored shuffle and repeat modes, so the list
                // matches the indicators from the start.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio305676/playlist_788346_504518_305676";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Audio305676_track_files, R.array.Audio305676_track_titles,
                        R.array.Audio305676_track_descriptions, R.array.Audio305676_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                // The owner class name is stored in the playlist built here.
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                // The list is ready now, so the adapter is attached immediately; if the service is
                // already bound, setupList may also start track 0.
                setupList();
            }
        } else {
            if (savedInstanceState == null) {
                // Expandability is recomputed only on a fresh create; after recreation the saved
                // flags are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio305676_track_types,
                        R.array.Audio305676_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio305676_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AdManager.initialize();

        // Reads the display rotation through the window service; a null display leaves
        // displayRotation at -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyColors use the toolbar theme's colour until onToolbarSwatchReady supplies
        // one.
        applyColors(-1);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names are read from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Called only for a configuration change, so retainingInstance marks the time between this
     * call and the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * Binds the playback and cache services and registers the three broadcast receivers; onStop
     * undoes each step, and the null and flag checks keep a repeated onStart from doing them
     * twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(this, AudioService.class);
            intent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START");
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // The filter lists the five AudioService broadcasts with the DEFAULT category;
        // AudioServiceReceiver then acts only while the service holds this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Results of SetRingtoneService arrive as RINGTONE_SET or ERROR broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Covers every outcome of a load, save or expand started by this screen, including errors.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305676.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305676.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305676.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes the controls from whatever the service already reports; until the connection
        // completes, audioService is null and the seek bar stays disabled.
        updateSeekBar();
    }

    /**
     * Saves the list scroll position and current track on every pause, so they are stored even if
     * the process is killed while in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * bgColor -1 means no background colour is supplied and the controls keep theirs; fgColor goes
     * to applyColors, where -1 selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(fgColor);
    }

    /**
     * Releases everything onStart acquired and saves an expandable playlist unless a save is
     * already running.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is handed to the manager for saving only when it came from the manager, so
        // a list built from resources is never written to the JSON file.
        if (playlistExpandable && !Audio305676_PlaylistManager.isSaving(this)) {
            requestSave();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // A connection still being established is unbound as well, because bindService has already
        // registered playbackConnection.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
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
        // Clearing the cached views makes updateSeekBar look them up again and re-fetch the title
        // from the service after the next start.
        titleView = null;
        seekBar = null;
        // The spinner is collapsed because the PLAYLIST_EXPANDED broadcast that would hide it is
        // no longer received once the receiver is gone.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the lookup stops a running track info task from calling back into a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Mirrors the restore in onCreate; every key here must match the one read there.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open and its scroll view
        // exists; otherwise the last stored value is written in the restore path unchanged.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the options menu, keeps or drops the share and refresh items, and starts the
     * refresh spinner if it was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept for showRefreshProgress and hideRefreshProgress; removing the item
        // nulls it so those calls become no-ops.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so the menu
     * agrees with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                shuffleMode = loadShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem checkedItem = subMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                repeatMode = loadRepeatMode();
                MenuItem checkedItem = null;
                switch (repeatMode) {
                    case OFF:
                        checkedItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        checkedItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        checkedItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        checkedItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches toolbar and overflow actions; items not handled here, and the shuffle entries,
     * also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries change the mode only when a playlist exists; without one they
            // fall through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text is built from the service's now-playing text plus the item uri when the
            // item is cacheable, else from the playlist's current item, else from the screen
            // title. For a service showing "T" with cacheable uri "u" the text is
            // listening_to("T") followed by " u".
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(
                            getString(R.string.no_track))) {
                        message = getString(R.string.listening_to,
                                title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isCacheable()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            getString(R.string.Audio305676_activity_title));
                }
                Intent iShare = new Intent(Intent.ACTION_SEND);
                iShare.setType("text/plain");
                iShare.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(iShare);
                handled = true;
                break;
            // Stop goes through the service's stop action intent; with no bound service nothing
            // happens but the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            // The scroll position is saved before expanding so setupList can scroll back to it
            // when the expanded list is attached.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Maps storage permission results back to ringtone types: request 1 sets a ringtone (type 1),
     * 2 a notification sound (type 2), 3 an alarm sound (type 4), the codes getTypeName accepts.
     * The pending request is cleared for every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission; if
     * the user granted the permission there and a request is still pending, the flow continues
     * with the storage permission, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingRequestCode == -1 || pendingItemIndex == -1)) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * For dialog 2 this fills the info view from the trackInfo fields; for dialog 3, the progress
     * dialog, it starts the lookup whose result later opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The view is filled only while showingTrackInfo is set and the dialog's view has been
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each metadata section, artist, album, year, stream stats and description, hides
                // its heading, divider line and text together when its value is null or empty, and
                // shows all three otherwise.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoYear);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    // An empty description returns here, so the saved scroll offset is reapplied
                    // only when a description is shown.
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView2 = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView2 != null) {
                        // Scrolling is posted so it runs after the dialog has laid out its text;
                        // scrolling before layout would be clamped to zero.
                        scrollView2.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView2.scrollTo(0, Audio305676.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Starts one of three lookups for the item saved in trackInfoItem: a stream metadata
            // query, an asset file read, or a remote file read.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream that already failed once skips the network query and shows
                    // empty metadata straight away.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(new Audio305676TrackCallback(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener trackInfoListener = new Audio305676TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(
                                trackInfoListener);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when it is set:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null or
                            // empty folder opens "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // The progress dialog is removed and the error shown in a posted
                            // runnable, which runs only after the current dialog preparation has
                            // returned.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio305676.this, R.string.error_cant_get_track_info,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(
                                trackInfoListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio305676.this, R.string.error_cant_get_track_info,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Creates dialog 2 for track info and dialog 3 for lookup progress; any other id goes to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                // The OK button and cancelling both clear showingTrackInfo, so a dismissed dialog
                // is not reopened after recreation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface iface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface iFace) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog(3) creates a fresh one and onPrepareDialog starts a new lookup.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators; a null view or an
     * unknown id does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's playlist to the service and starts it at the
                    // playlist's current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.prev) {
                // While the service holds this list, skipping goes through the service; otherwise
                // only the local cursor moves and rows are redrawn to show the new current item,
                // without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    return;
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (loadRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Spins the refresh item as an expanded action view; when the menu is not built yet the
     * request is stored in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Collapses the spinner if the item exists and also drops a deferred request, so a later menu
     * creation does not restart it.
     */
    void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a row without an adapter position, are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The playlist index is passed as each entry's item id and the group id names the action: 6
     * track info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes
     * both.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int menuInfo) {
        // An index outside the playlist yields an empty menu.
        if (playlist == null || !playlist.isValidIndex(menuInfo)) {
            return;
        }
        AudioItem item = playlist.getItem(menuInfo);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, menuInfo, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only when hasCellular reports a phone radio.
        if (ringtoneEnabled && hasCellular()) {
            menu.add(1, menuInfo, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, menuInfo, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, menuInfo, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, menuInfo, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the playlist index from the item id and the action from the group id; an id of -1
     * goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        String titleOfItem = null;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Setting a sound needs two grants: write settings first, through the system
                // screen, then storage, through the runtime permission request; each path carries
                // the group code and index in the pending fields.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;
                // Share sends getNowPlayingText for the chosen item; with no playlist or no item a
                // toast explains and nothing is sent.
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                titleOfItem = getNowPlayingText(selectedItem);
                                if (titleOfItem.length() == 0) {
                                    titleOfItem = getString(R.string.listening_to,
                                            ColorResolver.resolve(this, typeId));
                                }
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (titleOfItem != null) {
                            Intent iShare = new Intent(Intent.ACTION_SEND);
                            iShare.setType("text/plain");
                            iShare.putExtra(Intent.EXTRA_TEXT, titleOfItem);
                            startActivity(iShare);
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
                // Track info stores the item and opens the progress dialog, whose preparation in
                // onPrepareDialog starts the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Groups 11 and 12 download a cacheable, non-live item, with autoplay on and off
                // respectively; without a bound cache service the same request goes out as a
                // DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem
                                .type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(selectedItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                        selectedItem.uri);
                                cacheIntent.putExtra(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
                                        true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem
                                .type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(selectedItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                        selectedItem.uri);
                                cacheIntent.putExtra(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
                                        false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling a download needs the bound cache service; without it the entry is
                // ignored.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 16:
                    // Pause and stop are sent only when the service is playing this list and the
                    // index is its current track, so another list's playback is left alone.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist
                            .isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist
                            .isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    handled = true;
                    break;
                // Resets an item: if the service is playing this list at that index it seeks to 0,
                // and the cached size of the item is set to 0 when the cache service is bound;
                // rows are redrawn whenever anything changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist
                                .isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes an item's cached file, through the bound service or else a DELETE intent
                // to AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Formats an item as listening_to text: the title, then any artist, album and year in
     * parentheses separated by commas, then the uri when the item is cacheable. Title "T", artist
     * "A", no album, year "Y" and cacheable uri "u" give "T (A, Y) u". Without a title the uri
     * alone is used, or an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null && (title = item.title) != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                title = title + " (";
                if (hasArtist) {
                    title = title + artist;
                    if (hasAlbum) {
                        title = title + ", " + album;
                    }
                    if (hasYear) {
                        title = title + ", " + year;
                    }
                } else if (hasAlbum) {
                    title = title + album;
                    if (hasYear) {
                        title = title + ", " + year;
                    }
                } else if (hasYear) {
                    title = title + year;
                }
                title = title + ")";
            }
            if (item.isCacheable()) {
                if (title.length() > 0) {
                    title = title + " ";
                }
                title = title + item.uri;
            }
        } else if (item != null) {
            String path = item.uri;
            if (path == null || path.length() <= 0) {
                title = "";
            } else {
                title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Both time setters look the label up lazily and skip silently when the layout has no such
     * view.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets activeColor from the given colour, or for -1 from the primary colour of the toolbar
     * theme overlay (left unchanged if no theme resolves), derives inactiveColor from it, then
     * tints controls and labels. Shuffle and repeat start with the inactive tint; the indicator
     * updaters switch them to the active tint when their mode is on.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int overlayThemeResId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (overlayThemeResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, overlayThemeResId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int overlayThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (overlayThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, overlayThemeResId), activeColor);
        }
        ImageView playFab = (ImageView) findViewById(R.id.play);
        if (playFab != null) {
            playFab.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseFab = (ImageView) findViewById(R.id.pause);
        if (pauseFab != null) {
            pauseFab.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the current track position if possible
    private void attachPlaylist(Playlist loaded) {
        // Nothing is handed over unless both the service and the loaded list exist.
        if (audioService != null && loaded != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            // A service with no list just receives the loaded one; otherwise its current track is
            // carried over to the loaded list.
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist)) {
                    // A service list that matches neither this activity's old list nor the loaded
                    // one belongs to another screen, so the method returns and leaves the service
                    // alone.
                    if (!currentPlaylist.isSameAs(loaded)) {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The service's current index is trusted only when its item at that index is
                    // the item actually playing; otherwise the playing item is searched in the
                    // loaded list, first as an item and then by uri, and -1 means not found.
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist
                            .getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loaded.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found in the loaded list leaves the loaded list's own current
                    // index unchanged.
                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list inherits the service's playback state so rows and buttons show
                // it correctly.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) plus the playlist's
     * playback state and current track in this activity's private preferences; commit writes
     * synchronously before returning.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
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
     * Attaches the playlist to the adapter, restores the saved scroll row and, on a fresh launch
     * with the service already bound, starts track 0.
     */
    private void setupList() {
        int startListIndex;
        if (recyclerView != null) {
            // The adapter is created once and later only given the new playlist, so a reload keeps
            // the same adapter instance.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio305676));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                startListIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(startListIndex);
                }
            }
            if (pendingLoad && playlist != null && audioService != null) {
                boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Track 0 starts when the service is stopped, or paused on another list; a service
                // paused on this same list keeps its position.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(0);
                }
                pendingLoad = false;
            }
        }
    }

    /**
     * Below API 23 writing system settings is granted at install time, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device with no TelephonyManager is treated as having a
     * radio.
     */
    private boolean hasCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Null is never new; any other uri is new unless it equals the last one that produced no
     * metadata.
     */
    private boolean isNewHtml(String htmlPath) {
        return htmlPath != null && !htmlPath.equals(lastBadHtml);
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both with the active tint; a device without the button skips
     * this.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatModeButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            switch (mode) {
                case OFF:
                    repeatModeButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatModeButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatModeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatModeButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatModeButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatModeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatModeButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only while the service is playing this
     * screen's list, play in every other case, including playback of another list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean updatePlayer = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (updatePlayer) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (updatePlayer) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only retints and keeps the current drawable; SEQUENTIAL and any other mode set the
     * shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleModeButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleModeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleModeButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * True when the service holds this screen's list, whatever its playback state; false without a
     * service or a playlist.
     */
    private boolean isPlayingPlaylist() {
        return (audioService == null || playlist == null) ? false : playlist.isSameAs(
                audioService.getPlaylist());
    }

    /**
     * Records the request, then asks for storage permission if it is missing, through a rationale
     * dialog first when the system says one is due; the answer arrives in
     * onRequestPermissionsResult. When already granted it sets the sound at once, mapping request
     * 3 to type 4, and clears the pending request.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request uses the stored pendingRequestCode, so
                                        // onRequestPermissionsResult gets the same group code and
                                        // reads the index from pendingItemIndex.
                                        ActivityCompat.requestPermissions(
                                                Audio305676.this,
                                                new String[]{Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setRingtone(itemIndex, 1);
                break;
            case 2:
                setRingtone(itemIndex, 2);
                break;
            case 3:
                setRingtone(itemIndex, 4);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50; onActivityResult picks the flow up from there. Declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" +
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                                startActivityForResult(intent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Moves the playlist cursor first so the adapter can mark the row, then asks the service to
     * play that index; an index the adapter cannot resolve, or no bound service, starts nothing.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
                    index);
            startService(playIntent);
            // Clearing titleView makes updateSeekBar fetch the new now-playing text from the
            // service.
            titleView = null;
            // If the connection has dropped, the play intent is reused to bind again so the
            // controls reconnect; the seek bar is updated later from onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Refetches the seek bar, enables it only while the service holds this list, sets its range to
     * the track duration and its progress to the position, shows both as text and restarts
     * progressUpdater while playing. A missing position or duration (-1) shows "0:00".
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (titleView == null) {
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
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A user drag seeks the service only while it plays this list; the elapsed label
            // follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Applies the mode to both the activity's list and the service's list, reshuffling on SHUFFLE,
     * then updates the indicator, stores the mode under PLAYLIST_MODE and shows the optional
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reshuffling is skipped when hasSameOrder finds the service list in the order of the
                // activity's list, since that list was just shuffled above and would otherwise be
                // shuffled twice.
                boolean difference = playlist != null ? !serviceList.hasSameOrder(playlist) : true;
                if (difference) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its own setter while the local list is set directly; the
     * mode is stored under REPEAT_MODE so every reader of the shared file sees it.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Copies the item and stream metadata into the fields shown by the track info dialog
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // With stream metadata the title gets the current song after a blank line, so item
        // "Station" and song "Song" give "Station", an empty line, then "Song". The stats block
        // lists online status (any nonzero status counts as online), current and unique listeners,
        // peak, maximum and bitrate, one per line.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so onPrepareDialog hides those sections for
        // every lookup shown through here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then on the main thread replaces the progress dialog with a
     * freshly filled info dialog scrolled to the top, and remembers the uri as bad when no
     * metadata came back so the next request for it skips the lookup.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio305676.this.removeDialog(3);
                    Audio305676.this.fillTrackInfo(item, metadata);
                    Audio305676.this.trackInfoScrollY = 0;
                    Audio305676.this.showingTrackInfo = true;
                    Audio305676.this.showDialog(2);
                    if ((metadata == null || metadata == TrackMetadata.empty()) && Audio305676.this.isNewHtml(item.uri)) {
                        Audio305676.this.lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * One Toast is created and reused, so quick repeated toggles replace the shown text instead of
     * queueing several toasts.
     */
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

    /**
     * Type codes are those passed to setRingtone: 1 ringtone, 2 notification, 4 alarm; any other
     * code throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The playlist travels through a static setter on the manager rather than in the intent, which
     * carries only the action and file name.
     */
    private void requestSave() {
        Intent saveIntent = new Intent(this, Audio305676_PlaylistManager.class);
        saveIntent.setAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305676.PlaylistManager.action.SAVE");
        saveIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305676_playlist.json");
        Audio305676_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Checks, in order, that external storage is mounted, that the index names an item, that the
     * item is not a live stream and that a ringtone (type 1) is not set on a device without
     * telephony; only then does SetRingtoneService receive the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int from, int type) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = playlist.isValidIndex(from) ? playlist.getItem(from) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                    getTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasCellular() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying the id and stored modes, names the four
     * resource arrays to expand from, asks for a save afterwards and shows the spinner until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent iService = new Intent(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305676.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio305676_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305676/playlist_788346_504518_305676";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio305676_PlaylistManager.setPlaylist(expander.build());
        iService.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305676_track_files);
        iService.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305676_track_titles);
        iService.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305676_track_descriptions);
        iService.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305676_track_types);
        iService.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305676_playlist.json");
        iService.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(iService);
        showRefreshProgress();
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Brings the cache state of every playlist item in line with the player
    final class CacheStateTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list this task reads and updates.
         */
        Audio305676 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            int i = 0;
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching off, every item marked complete is reset to incomplete; with
                // caching on, only those whose cached file no longer exists are reset.
                boolean prune = CachePreferences.isCacheEnabled();
                boolean resume = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, a placeholder item is compared instead
                    // of the service's current item.
                    AudioItem currentItem = playing ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    while (i < count && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(
                                        path);
                                if (cacheItem.complete && !(prune && activity.audioCacheService != null
                                        && path != null && path.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(path))
                                                .exists())) {
                                    activity.audioCacheService.setItemComplete(path, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are cacheable and not
                                // live streams are handed to the cache service again.
                                if (resume && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri, false,
                                                false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playing || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(path,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's cache status mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playing && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        ++i;
                    }
                } else {
                    // Without a playback service only the completeness check runs.
                    int count = activity.playlist.size();
                    while (i < count && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.containsItem(path)
                                    && activity.audioCacheService.getCacheItem(path).complete
                                    && !(prune && activity.audioCacheService != null
                                    && path != null && path.length() > 0 &&
                                    new File(activity.audioCacheService.getFilePath(path))
                                            .exists())) {
                                activity.audioCacheService.setItemComplete(path, false);
                                changed = true;
                            }
                        }

                        ++i;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // Returns true when any cache record changed, so onPostExecute redraws the list only
            // then.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an activity without a list leaves the rows as they are.
            if (!isCancelled() && changed.booleanValue()
                    && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns manager broadcasts into playlist updates: a loaded or expanded list becomes the
     * activity's playlist and is passed to the service and adapter, a missing cached list triggers
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean same = true;
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // same is computed before the playlist is replaced and is false without a service
                // or when the service holds another list, so another screen's playback is not
                // replaced; a service with no list counts as same.
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    same = false;
                }

                // The stored modes are read first and applied to the loaded list, since the file
                // may hold other modes.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio305676_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    setupList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // A freshly loaded list is saved back, which refreshes the cached file's age.
                    requestSave();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service on this list keeps the elapsed label steady instead of
                    // blinking.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No usable cached list (missing or older than the age limit) falls back to a
                    // full expansion from the resource arrays.
                    expandPlaylist();
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    if (audioService == null || (audioService.getPlaylist() != null &&
                            !audioService.getPlaylist().isSameAs(playlist))) {
                        same = false;
                    }

                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                    Playlist loaded = Audio305676_PlaylistManager.getPlaylist();
                    if (loaded != null) {
                        playlist = loaded;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        attachPlaylist(playlist);
                        setupList();
                        updateShuffleIndicator(loadShuffleMode());
                        updateRepeatIndicator(loadRepeatMode());
                        // No save is requested here because the expansion was started with
                        // SAVE_AFTER_EXPANDING.
                        if (same) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                    hideRefreshProgress();
                } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305676.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String status = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                        if (status != null) {
                            // The status string names a PlaylistStatus constant; an unknown name
                            // makes valueOf throw, and only ERROR_EXPANDING stops the spinner.
                            switch (PlaylistStatus.valueOf(status)) {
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
        }
    }

    /**
     * Applies playback broadcasts to the controls, but only while the service holds this screen's
     * list, so another list's playback leaves the screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    // The state string must name an AudioService.PlaybackState constant; Stopped
                    // and Preparing reset the progress and start the blinking label, Playing
                    // restarts the progress loop through updateSeekBar and stops blinking, Paused
                    // stops blinking and shows the label.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Stopped:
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
                            // On stop, a real title is cleared, while the no_track placeholder is
                            // kept.
                            if (statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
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
                                blinker.stop();
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so the current item's state marker
                    // follows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String message = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track string; while stopped with a title still
                    // showing, the text is blanked instead.
                    if (message == null || message.length() == 0) {
                        message = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                    setTrackTitle(message);
                } else if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                        // Playback errors are shown in the title line rather than in a dialog.
                        String message = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                        if (message != null) {
                            setTrackTitle(message);
                        }
                    }
                }
            }
        }
    }
}
