/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, shuffle, repeat
 * and seek controls, and drives playback through a bound AudioService and a bound
 * AudioCacheService. onCreate builds the views and the playlist, either straight from the
 * Audio305636 resource arrays or by asking Audio305636_PlaylistManager to load or expand a saved
 * JSON playlist. onStart binds both services and registers broadcast receivers; from then on the
 * receivers and the connection callbacks keep the activity's playlist, the service's playlist and
 * the controls in step. Shuffle and repeat modes live in a shared preferences file that the
 * getters read back. onStop unbinds, unregisters and saves an expandable playlist.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own listener for the control buttons, for row clicks and for row context
 * menus, which is why refreshList passes this three times to the PlaylistAdapter constructor.
 */
public class Audio305636 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /* Context menu groups */
    private static final int MENU_GROUP_ID_SET_AS_RINGTONE = 1;
    /**
     * A context menu item carries the action in its group id and the track index in its item id.
     * onCreateTrackContextMenu adds the items and onContextItemSelected switches on getGroupId()
     * and reads the index back from getItemId().
     */
    private static final int MENU_GROUP_ID_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ID_SET_AS_ALARM_SOUND = 3;
    private static final int MENU_GROUP_ID_SHARE = 4;
    private static final int MENU_GROUP_ID_TRACK_INFO = 6;
    private static final int MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_ID_DOWNLOAD = 12;
    private static final int MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_ID_PLAY = 14;
    private static final int MENU_GROUP_ID_RESUME = 15;
    private static final int MENU_GROUP_ID_PAUSE = 16;
    private static final int MENU_GROUP_ID_STOP = 17;
    private static final int MENU_GROUP_ID_REWIND = 18;
    private static final int MENU_GROUP_ID_DELETE_DOWNLOAD = 19;

    private static boolean enabled = true;

    /**
     * Static, so every instance of the activity shares it; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * The pair remembers which ringtone action (1 ringtone, 2 notification, 3 alarm) and which
     * track were requested while a permission prompt or the system settings screen is open. -1
     * means nothing is pending, and the pair is reset to -1 after the result is handled or the
     * prompt is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set by playlistConnection once the service binds and cleared in onDestroy; most methods test
     * it for null because clicks and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is kept and reused by showToast, so a quick second message replaces the text
     * of the first instead of queueing behind it.
     */
    private android.widget.Toast toast = null;
    /**
     * The activity's copy of the playlist. onServiceConnected swaps in the service's own instance
     * when both describe the same playlist, so that current index and playback state are then
     * shared.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * applyToolbarTheme recomputes both colours; activeColor tints the main controls and an
     * indicator that is switched on, inactiveColor tints an indicator that is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Last text given to setTrackTitle; it is saved across recreation and compared with the
     * no_track string when playback stops.
     */
    private String statusText;

    /**
     * serviceBinding is set as soon as bindService is called, so onStart and playTrack do not bind
     * a second time while the connection is pending. onStop unbinds when either flag is set and
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Non-null only while AudioCacheService is bound; download, delete and rewind use it directly
     * when present and fall back to sending intents to the service when it is not.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop; the task itself stops its loop once it sees isCancelled().
     */
    private CacheSyncTask cacheSyncTask;
    private CacheLoader cacheHelper;

    /**
     * When true the share item is pinned to the toolbar with a share icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareAsAction = true;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Phase of the blinking current-time label while playback is paused; the blinker runnable
     * flips it on each run.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed; track-info results and errors are posted through
     * it so that dialog and toast work happens on its thread.
     */
    private final Handler handler = new Handler();

    /**
     * The refresh menu item whose action view shows progress while the playlist expands; null
     * until the options menu exists, or when refreshNeeded is false.
     */
    private MenuItem refreshItem;

    /**
     * True only for a fresh creation; the first connection to the service or the first refreshList
     * with a connected service uses it to start track 0, then clears it.
     */
    private boolean initialLoad;
    /**
     * Remembers a refresh indicator requested before the menu item existed, so onCreateOptionsMenu
     * can show it once it does.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * Whether the playlist comes from the playlist manager (loaded or expanded) instead of being
     * built directly; it also decides whether onStop saves the playlist and onRestart refreshes
     * ads.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity is being kept for a configuration change and cleared again in onPause.
     */
    private boolean retainInstance;

    /**
     * URI of the last live stream whose metadata came back empty; isNewHtml compares against it so
     * the same stream is not queried again. Saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * -1 means no theme colour has been resolved yet; onCreate fills it from ColorResolver.
     */
    int themeColor = -1;
    /**
     * Rotation of the default display as read in onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;
    private int toolbarColor;

    /**
     * The track info fields hold what the info dialog shows, so onSaveInstanceState can save them
     * and onCreate can restore them; onPrepareDialog then rebuilds the dialog from them after
     * recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; onPrepareDialog for the progress dialog reads it to start
     * the fetch, and it is saved as a Parcelable so a pending request survives recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;

    /**
     * Connection to AudioService. On connect it records the service, prepares the seek bar, and
     * reconciles the service's playlist with the one this screen shows before it refreshes the
     * shuffle and repeat indicators.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is read from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // setupSeekBar reads audioService, so it has to come after the field is set.
            setupSeekBar();
            // A paused service is shown by a blinking current-time label.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service has no tracks it is given this playlist without autoplay. If it
            // already holds the same playlist, the activity adopts the service's instance and
            // points the adapter at it, so list rows show the service's current track and state.
            if (playlist != null && audioService != null) {
                Playlist t = audioService.getPlaylist();
                if (t == null || t.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(t)) {
                    playlist = t;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(t);
                    }
                }
                // initialLoad is true only for a fresh onCreate, with no saved state, and is
                // cleared right after the first play. A rotation or a later reconnect therefore
                // never restarts track 0. refreshList applies the same one-shot flag when the
                // playlist arrives after the service does.
                // A service playing or paused on this same playlist is left alone.
                if (initialLoad) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
            // Indicators are drawn from the stored preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };



    /**
     * Connection to AudioCacheService; once bound, the service is switched to the cache file that
     * belongs to this screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.switchCache("Audio305636_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping cacheService makes the download and delete actions fall back to starting
            // the cache service with intents.
            cacheHelper = null;
            cacheService = null;
        }
    };

    /**
     * Picks the control colours and tints the music controls. With -1 the active colour comes from
     * the primary colour of the toolbar theme; any other value is used as is. The inactive colour
     * is the theme's secondary colour derived from the active one, or the active colour itself
     * when no toolbar theme attribute resolves. onCreate calls it with -1 and onToolbarSwatchReady
     * with the popup colour.
     */
    private void applyToolbarTheme(int newThemeColor) {

        if (newThemeColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
                activeColor = ThemeUtils.getPrimaryColor(toolbarContext);
            }
        } else {
            activeColor = newThemeColor;
        }

        // Default used when R.attr.toolbar_theme does not resolve, so the inactive colour is never
        // left from an earlier call.
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
            int buttonColor = ThemeUtils.getSecondaryColor(toolbarContext, activeColor);
            inactiveColor = buttonColor;
        }

        ImageView b = (ImageView) findViewById(R.id.play);
        if (b != null) {
            b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        b = (ImageView) findViewById(R.id.pause);
        if (b != null) {
            b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(activeColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(activeColor);
        }

        b = (ImageView) findViewById(R.id.prev);
        if (b != null) {
            b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        b = (ImageView) findViewById(R.id.next);
        if (b != null) {
            b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive colour here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active colour when their mode is on.
        b = (ImageView) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        b = (ImageView) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(activeColor);
        }

    }

    @Override
    protected void setContentView() {
        // Supplies the layout that AndromoActivity inflates.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio305636_activity_title);

        // The music controls are inflated from a ViewStub; with View.NO_ID the inflated view keeps
        // the id from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not already cached, and null checks let the same code
        // run with layouts that leave out a control.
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
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that item changes do not resize the list itself, so
        // notifyDataSetChanged does not trigger a relayout of the view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ColorResolver.resolve(this);
        }

        // A non-null bundle means recreation, so the initial auto-play must not run again.
        initialLoad = (savedInstanceState == null);

        // Set when the saved state shows an info dialog open or a fetch in progress; it makes the
        // playlist load below ask for a maximum age of 0.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Every key read here must match the key written in onSaveInstanceState, including
            // "LastBad7Html" and "StartProgressWhenActionReady".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text without waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When the manager is not already loading, start a load. An expandable playlist is
        // requested from the manager and arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast; otherwise the playlist is built here from the resource arrays.
        if (!Audio305636_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305636_track_types,
                    R.array.Audio305636_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; the value 0 is sent instead while
                // track info is shown or pending.
                long maxAge = 1000 * 60 * 60 * 24;
                if (showingTrackInfo) {
                    maxAge = 0;
                } else if (trackInfoPending) {
                    maxAge = 0;
                }

                // The manager reads the playlist from Audio305636_playlist.json; the
                // PlaylistManagerReceiver registered in onStart receives its result.
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305636.PlaylistManager.action.LOAD", null,
                        this, Audio305636_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305636_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // Built from four parallel arrays: files, titles, descriptions and types. The
                // modes come from preferences, and refreshList puts the result on screen at once.
                Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
                e.playlistId = "Audio305636/playlist_788346_504518_305636";
                e = e.addTracks(this, R.array.Audio305636_track_files,
                        R.array.Audio305636_track_titles, R.array.Audio305636_track_descriptions, R.array.Audio305636_track_types);
                e.source = Playlist.PlaylistSource.AUTOMATIC;
                e.shuffleMode = getShuffleMode();
                e.repeatMode = getRepeatMode();
                e.ownerClassName = getClass().getName();
                playlist = e.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio305636_track_types,
                        R.array.Audio305636_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio305636_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        // Reads the current rotation of the default display into displayRotation.
        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 makes applyToolbarTheme take the colour from the toolbar theme; onToolbarSwatchReady
        // may apply a new colour later.
        applyToolbarTheme(-1);
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF when it is absent.
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name. The
     * fallback chain (playlist, then service, then OFF) applies only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same scheme as getRepeatMode, using the key PLAYLIST_MODE and the default SEQUENTIAL;
     * setShuffleMode writes the same key in the same file.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Shows the repeat mode: OFF and unknown values get the plain repeat icon in inactiveColor,
     * ONE_TRACK the repeat-one icon in activeColor, and ALL_TRACKS the plain icon in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView indicatorRepeat;
        indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (newMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    // The next setColorFilter call replaces this filter, so the icon ends up
                    // tinted with activeColor.
                    indicatorRepeat.setColorFilter(primaryColor);
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * SHUFFLE only recolours the button and keeps whatever drawable it has; SEQUENTIAL and unknown
     * values reset the shuffle icon in inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton indicatorShuffle;
        indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request in refreshPending, and onCreateOptionsMenu replays it.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the refresh view and clears any pending request, so a menu built later does not
     * show it again.
     */
    void hideRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * True when the service holds the same playlist as this screen. Seek changes, play and pause
     * button state, previous and next, and AudioServiceReceiver all depend on it, so another
     * screen's playback does not drive these controls.
     */
    private boolean isServicePlaylistCurrent() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Caches the text in statusText for saving, and looks the view up lazily, because onStop and
     * playTrack null titleView.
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

    /**
     * Leaves the label visible after blinking, since the blinker may have stopped it in its
     * invisible phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The view is looked up on first use and the reference is kept.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Puts the bar and the current-time label back to zero when playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Re-finds the seek bar on each call, because onStop nulls it. When the service plays this
     * playlist the bar is enabled, sized to the track duration and set to the current position;
     * otherwise it is disabled. A position or duration of -1 is shown as 0:00.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlaylistCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when titleView is null, which
                    // happens after playTrack or onStop; otherwise the broadcast text already
                    // shown stays.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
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
                        // Starts the once-a-second position updates; seekUpdater reposts itself
                        // while the service keeps playing.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call. Only user drags are acted
                // on, and the seek goes to the service only when it still holds this playlist; the
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlaylistCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                // Makes the play and pause buttons match the service's state after the bar has
                // been set up.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts; any other value throws
     * IllegalArgumentException.
     */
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

    /**
     * Pause is shown only while playing this screen's playlist; in every other case play is shown,
     * so tapping it takes playback over to this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean b = playing && isServicePlaylistCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (b) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (b) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the first fully visible row under listIndex in this activity's private preferences,
     * using 0 when no row is fully visible (NO_POSITION). refreshList scrolls back to it. The
     * current track and playback state are stored as well, and commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
     * intent is sent; the manager writes it to the JSON file and reports PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305636.PlaylistManager.action.SAVE", null, this, Audio305636_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305636_playlist.json");
        Audio305636_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Called when a loaded or expanded playlist replaces the old one, so the service continues on
     * the new instance without losing its place. The new playlist takes the service's playback
     * state. When the service was on the same playlist under an older instance, the new playlist
     * also gets its current index. For example, if the service plays its index 4 and that item is
     * now at 6, the index or URI lookup finds 6.
     */
    private void restorePlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist t = audioService.getPlaylist();
            if (t != null) {


                int curPosition = -1;

                Playlist.prepare();

                if (!t.matches(playlist)) {
                    // The service is using another playlist; leave it untouched.
                    if (!t.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track position over to the new playlist.
                    curPosition = t.getCurrentIndex();

                    // If the index points to a different track, look the track up in the
                    // new playlist instead.
                    if (curPosition == -1 ||
                            !AudioItem.areSame(t.getItem(curPosition), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        curPosition = -1;
                        if (currentTrack != null) {
                            curPosition = newPlaylist.indexOf(currentTrack);
                            if (curPosition == -1) {
                                curPosition = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                    }

                    if (newPlaylist.isValidIndex(curPosition)) {
                        newPlaylist.setCurrentIndex(curPosition);
                    }
                }
                // Copies Playing, Paused or Stopped so the list rows show the state of the
                // service.
                newPlaylist.playbackState = audioService.getState();
            }

            // The service takes the new instance, from index 0, even when it held no playlist
            // before.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }

    }

    /**
     * Asks the manager to rebuild the playlist from the track arrays. The expander is built
     * without addTracks, so it gives the manager only the id, the source, the modes and the owner;
     * the tracks come from the resource ids in the extras. SAVE_AFTER_EXPANDING makes the manager
     * write the JSON file afterwards, and the refresh spinner runs until PLAYLIST_EXPANDED or
     * ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305636.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305636_PlaylistManager.class);
        Playlist.PlaylistExpander newPlaylistExpander = new Playlist.PlaylistExpander(this);
        newPlaylistExpander.playlistId = "Audio305636/playlist_788346_504518_305636";
        newPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        newPlaylistExpander.shuffleMode = getShuffleMode();
        newPlaylistExpander.repeatMode = getRepeatMode();
        newPlaylistExpander.ownerClassName = getClass().getName();
        Audio305636_PlaylistManager.setCurrentPlaylist(newPlaylistExpander.build());
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305636_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305636_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305636_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305636_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305636_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    /**
     * Shows the current playlist in the list, creating the adapter the first time and swapping its
     * playlist afterwards, then scrolls to the saved listIndex (0 when none). With a connected
     * service it also runs the one-time initial play.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio305636));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            if (initialLoad && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Start the first track when the service is stopped, or paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Checks the submenu items that match the stored modes before the menu is shown; unknown
     * repeat values check the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                int menuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleSubMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }

        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                int menuItemId;
                switch (getRepeatMode()) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatSubMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu, pins or removes the share item, and keeps the refresh item only for
     * expandable playlists. A refresh requested earlier is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The track index becomes the item id of every entry, and out-of-range indexes get no menu.
     * Track info needs a real item; the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int contextItemId) {
        if (playlist == null || !playlist.isValidIndex(contextItemId)) {
            return;
        }
        AudioItem item = playlist.getItem(contextItemId);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_ID_TRACK_INFO, contextItemId, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_ID_SET_AS_RINGTONE, contextItemId, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_ID_SET_AS_NOTIFICATION_SOUND, contextItemId, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_ID_SET_AS_ALARM_SOUND, contextItemId, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_ID_SHARE, contextItemId, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Cancels a running track-info fetch and drops the service reference; the service was already
     * unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Passes this activity and "material" to the shared ParentChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305636_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text from an item. A title with no artist, album or year stays bare; otherwise
     * the present ones follow in brackets, for example title T, artist A, year Y gives "T (A, Y)".
     * Items with a URL get the URI appended after a space. With no title the URI alone is used.
     * The result is put into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                String streamUri = item.uri;
                if (streamUri != null && streamUri.length() > 0) {
                    nowPlayingText = item.uri;
                } else {
                    nowPlayingText = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                if (item.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist. The service's list
     * is shuffled only when its order differs from the activity's, so a shared instance that was
     * just shuffled is not shuffled again. SEQUENTIAL only changes the mode here. The mode is
     * stored under PLAYLIST_MODE and the toast is shown when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist savedPlaylist = null;
        if (audioService != null) {
            savedPlaylist = audioService.getPlaylist();
        }
        if (savedPlaylist != null) {
            savedPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !savedPlaylist.hasSameOrder(playlist);
                }
                if (shuffle) {
                    savedPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences preferences = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        newMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Updates the service, the playlist, the indicator and the REPEAT_MODE preference, so
     * getRepeatMode returns the new mode from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences preferences = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        newMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Ignores null or empty text and reuses the single Toast created on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same listener receives both buttons and tells them apart by the which argument; back or
     * an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True for a non-null URI that is not the one recorded as returning no metadata last time.
     */
    private boolean isNewHtml(String htmlData) {
        return (htmlData != null && !htmlData.equals(lastBadHtml));
    }

    /**
     * Fills the dialog fields. Without metadata only the item title is used and the stream section
     * is blank. With metadata the song title follows the item title after two line separators, and
     * the stream section lists status (0 means offline), current and unique listeners, peak,
     * maximum and bitrate, one per line. Artist, album and year are cleared, and the description
     * comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String newLine = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = ((metadata.status == 0) ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online)) + newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completion point for the track-info tasks. The task references are cleared at once, and the
     * dialog swap is posted to the handler: the progress dialog is removed, the fields are filled,
     * scrolling is reset and the info dialog is shown. An empty result for a new URI records that
     * URI in lastBadHtml.
     */
    void onTrackInfoReady(AudioItem pendingItem, TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                setTrackInfo(pendingItem, metadata);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                if ((metadata == null || metadata == TrackMetadata.empty()) && isNewHtml(pendingItem.uri)) {
                    lastBadHtml = pendingItem.uri;
                }
            }
        });
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int newPosition) {
        if (newPosition >= 0) {
            playTrack(newPosition);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Makes trackIndex current on the playlist, gives the playlist to the service without
     * autoplay, and sends the play action with TRACK_INDEX. Nothing is sent if the service is not
     * connected or the adapter has no item at that index. titleView is nulled so the next
     * setupSeekBar takes the new title from the service. If the service is not bound the same
     * intent is used to bind; otherwise the bar is refreshed at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    /**
     * The list position is saved on every pause, so refreshList can scroll back after recreation
     * or reload.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept for a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes what onCreate reads back. The scroll offset of an open info dialog is taken from its
     * scroll view, so the restored dialog reopens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action, and the cache service. bindService's return
     * value is used as cacheBound, so a failed bind is retried on the next start. Each receiver is
     * registered only if it is not already registered.
     */
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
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
            IntentFilter intentFilter = new IntentFilter(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305636.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305636.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305636.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // On a fresh start the service is not yet connected, so this leaves the bar disabled until
        // onServiceConnected calls it again.
        setupSeekBar();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving, cancels
     * cache sync, unbinds both services and unregisters the three receivers. The cached views are
     * dropped so the next start finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio305636_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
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
        titleView = null;
        seekBar = null;
        // onServiceConnected starts the blinking again after the restart when playback is paused.
        stopBlinking();
        hideRefresh();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Routes the control buttons. Play gives the service this playlist starting at its current
     * index, or 0 without a playlist. Previous and next go to the service when it plays this
     * playlist; otherwise they move this playlist's own index and redraw the rows. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startingIndex = 0;
                if (playlist != null) {
                    startingIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", startingIndex);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isServicePlaylistCurrent()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlaylistCurrent()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Second step of setting a ringtone, after write-settings access is granted. It makes sure
     * external storage can be written. With permission it acts at once for codes 1 to 3; otherwise
     * it asks, first through an explanation dialog if the system advises one, and
     * onRequestPermissionsResult finishes the job using the stored track.
     */
    private void setAsRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is passed as the request code, so the
                                        // result arrives under 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio305636.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1, 2 and 3 match those used by onContextItemSelected. The track comes from
     * pendingTrackIndex, because the result carries only the code. The pending pair is cleared
     * afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Refuses with a toast when external storage is not mounted, there is no playlist or item, the
     * track is a live stream, or a ringtone is requested on a device without telephony. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type, and reports back through
     * RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio305636.this, getString(
                                R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio305636.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio305636.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio305636.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so it returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step when write-settings access is missing. Once confirmed, the system screen for this
     * package opens with request code 50, and onActivityResult rechecks the access and then
     * continues.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                 Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                 intent.setData(Uri.parse(
                                        "package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                                 startActivityForResult(intent, 50);
                                 break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * On return from the write-settings screen with access granted, the stored action resumes
     * through setAsRingtoneWithPermission, which may still ask for storage permission; if access
     * was not granted the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The item id is the track index set in onCreateTrackContextMenu, and the group picks the
     * action. Each known group reports handled even when its feature flag is off, so the
     * superclass is asked only for other groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_ID_SET_AS_RINGTONE:
                    if (ringtoneEnabled) {
                        // Sound changes need write-settings access first and storage permission
                        // second; codes 1, 2 and 3 stand for ringtone, notification and alarm all
                        // through that flow.
                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_ID_SET_AS_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_ID_SET_AS_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_ID_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                // Fallback text built from the theme colour when the share text
                                // comes back empty.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            ColorResolver.resolve(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
                // Only records the track and opens the progress dialog; onPrepareDialog starts the
                // matching fetch task.
                case MENU_GROUP_ID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                // Only cacheable, non-live items are downloaded. It differs from the plain
                // download case only in passing true as the last argument to downloadItem and in
                // the AUTOPLAY extra of the fallback intent.
                case MENU_GROUP_ID_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_ID_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case MENU_GROUP_ID_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Play and resume both restart through playTrack with the chosen index.
                case MENU_GROUP_ID_PLAY:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case MENU_GROUP_ID_RESUME:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                case MENU_GROUP_ID_PAUSE:
                    if (audioService != null) {
                        if (playlist != null && (playlist.isSameAs(audioService.getPlaylist()))) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass()));
                            }
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_ID_STOP:
                    if (audioService != null) {
                        if (playlist != null && (playlist.isSameAs(audioService.getPlaylist()))) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass()));
                            }
                        }
                    }
                    handled = true;
                    break;
                // For the current track of the service's playlist this seeks to 0 and resets the
                // cached size. For any other row only the cached size is reset, and only with the
                // cache service bound. The list is redrawn when something changed.
                case MENU_GROUP_ID_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean cmp = false;
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            cmp = playlist.isCurrentIndex(trackIndex);
                            if (cmp) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    String uri = playlist.getUri(trackIndex);
                                    cacheService.setItemSize(uri, 0);
                                }
                                changed = true;
                            }
                        }
                        if (!cmp && cacheService != null) {
                            String uri = playlist.getUri(trackIndex);
                            cacheService.setItemSize(uri, 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter;
                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes through the bound cache service or, when unbound, by starting it with
                // the DELETE action.
                case MENU_GROUP_ID_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Share prefers the service's now-playing text (ignoring the no_track placeholder) plus the
     * current URL. It then tries the playlist's current item, then falls back to the screen title.
     * The shuffle items do not set handled, so the superclass also sees them. Refresh saves the
     * list position before expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String message;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    message = audioService.getNowPlayingText();
                    if (message != null && message.length() > 0
                            && !message.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, message);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            getString(R.string.Audio305636_activity_title));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                message = getString(R.string.no_current_track);
                Toast.makeText(this, message,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * After a restart the ads are refreshed only for expandable playlists.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Brings the cache entries in line with the files on disk and with the playback state, off the
     * main thread, reading the activity's fields directly. onPostExecute redraws the list when it
     * reports a change and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio305636 activity;

        CacheSyncTask(Audio305636 activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays a different playlist, AudioItem.empty() stands for
                    // the current item, so no row is treated as current.
                    boolean processingCurrentFile = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = processingCurrentFile ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentFile = item.isSameAs(currentAudioItem);
                            if (activity.cacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                                // An entry marked complete is reset to incomplete when caching is
                                // off, the URI is empty or the cached file no longer exists.
                                if (cacheItem.complete && !(cacheEnabled && activity.cacheService != null
                                        && itemUri != null && itemUri.length() > 0
                                        && new File(activity.cacheService.getFilePath(itemUri)).exists())) {
                                    activity.cacheService.setItemComplete(itemUri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when auto-download is on; a
                                // PLAYING or STREAMING mark left on a row that is no longer the
                                // current track becomes STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!processingCurrentFile || !isCurrentFile) {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // depending on isStreaming, and PAUSED while it is paused.
                            if (processingCurrentFile && isCurrentFile) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the completeness check runs.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.cacheService.containsItem(itemUri)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                                if (cacheItem.complete && !(cacheEnabled && activity.cacheService != null
                                        && itemUri != null && itemUri.length() > 0
                                        && new File(activity.cacheService.getFilePath(itemUri)).exists())) {
                                    activity.cacheService.setItemComplete(itemUri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Runs once a second while playing: it copies the service position into the bar and the label,
     * and reposts itself only while isPlaying() holds, so pausing or stopping ends the loop. A
     * position of -1 shows 0:00.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };



    /**
     * Each run flips the current-time label between visible and invisible; startBlinking and
     * stopBlinking start and stop the timer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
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

    /**
     * Builds the two track-info dialogs. Cancelling the progress dialog cancels the fetch and
     * removes the dialog. The info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Both OK and cancel clear showingTrackInfo, so a
     * closed dialog is not restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                d = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                                null);
                d = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    /**
     * For the info dialog, each section (artist, album, year, stream and description) has a
     * heading, a line and a text, shown only when its field is non-empty. For the progress dialog
     * it starts the fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View trackArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView trackArtistText = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackArtistHeading != null) {
                        trackArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackArtistLine != null) {
                        trackArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackArtistText != null) {
                        trackArtistText.setText(trackInfoArtist);
                        trackArtistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackArtistHeading != null) {
                        trackArtistHeading.setVisibility(View.GONE);
                    }
                    if (trackArtistLine != null) {
                        trackArtistLine.setVisibility(View.GONE);
                    }
                    if (trackArtistText != null) {
                        trackArtistText.setVisibility(View.GONE);
                    }
                }

                View trackAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);
                TextView trackAlbumText = (TextView) trackInfoView.findViewById(
                        R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackAlbumHeading != null) {
                        trackAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackAlbumLine != null) {
                        trackAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (trackAlbumText != null) {
                        trackAlbumText.setText(trackInfoAlbum);
                        trackAlbumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackAlbumHeading != null) {
                        trackAlbumHeading.setVisibility(View.GONE);
                    }
                    if (trackAlbumLine != null) {
                        trackAlbumLine.setVisibility(View.GONE);
                    }
                    if (trackAlbumText != null) {
                        trackAlbumText.setVisibility(View.GONE);
                    }
                }
                View trackYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View trackYearLine = trackInfoView.findViewById(R.id.year_line);
                TextView trackYearText = (TextView) trackInfoView.findViewById(
                        R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackYearHeading != null) {
                        trackYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackYearLine != null) {
                        trackYearLine.setVisibility(View.VISIBLE);
                    }
                    if (trackYearText != null) {
                        trackYearText.setText(trackInfoYear);
                        trackYearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackYearHeading != null) {
                        trackYearHeading.setVisibility(View.GONE);
                    }
                    if (trackYearLine != null) {
                        trackYearLine.setVisibility(View.GONE);
                    }
                    if (trackYearText != null) {
                        trackYearText.setVisibility(View.GONE);
                    }
                }
                View trackShoutcastHeading = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                View trackShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackShoutcastText = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackShoutcastHeading != null) {
                        trackShoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackShoutcastLine != null) {
                        trackShoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (trackShoutcastText != null) {
                        trackShoutcastText.setText(trackInfoShoutcast);
                        trackShoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackShoutcastHeading != null) {
                        trackShoutcastHeading.setVisibility(View.GONE);
                    }
                    if (trackShoutcastLine != null) {
                        trackShoutcastLine.setVisibility(View.GONE);
                    }
                    if (trackShoutcastText != null) {
                        trackShoutcastText.setVisibility(View.GONE);
                    }
                }
                View trackDescriptionHeading = trackInfoView.findViewById(
                        R.id.description_heading);
                View trackDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView trackDescriptionText = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackDescriptionHeading != null) {
                        trackDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackDescriptionLine != null) {
                        trackDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (trackDescriptionText != null) {
                        trackDescriptionText.setText(trackInfoDescription);
                        trackDescriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling at once would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (trackDescriptionHeading != null) {
                        trackDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (trackDescriptionLine != null) {
                        trackDescriptionLine.setVisibility(View.GONE);
                    }
                    if (trackDescriptionText != null) {
                        trackDescriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams are queried with StreamTrackInfoTask unless their URI last returned
                // nothing, in which case an empty result is reported at once.
                if (item.type.isLiveStream()) {
                    boolean getTrackInfo = isNewHtml(item.uri);
                    if (getTrackInfo) {
                        pendingTrackItem = item;
                        RemoteTrackInfoTask.Listener listener = new Audio305636TrackCallback(Audio305636.this, item);
                        StreamTrackInfoTask trackInfoTask = new StreamTrackInfoTask(listener);
                        Audio305636.this.trackInfoTask = trackInfoTask;
                        trackInfoTask.execute(new String[]{item.uri});
                    } else {
                        onTrackInfoReady(item, TrackMetadata.empty());
                    }

                } else {
                    pendingTrackItem = item;
                    TrackInfoListener listener = new Audio305636TrackInfoListener(Audio305636.this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask trackInfoTask = new AssetTrackInfoTask(listener);
                        Audio305636.this.trackInfoTask = trackInfoTask;
                        try {
                            AssetFileDescriptor descriptor = null;

                            String uri = item.uri;

                            String playlistFolder = (playlist != null) ? playlist.folder : null;
                            String assetPath = uri;
                            // Asset paths are relative to the playlist folder; for example folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3".
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                assetPath = playlistFolder + "/" + assetPath;
                            }
                            descriptor = getAssets().openFd(assetPath);
                            trackInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException iox) {
                            iox.printStackTrace();
                            Audio305636.this.trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onTrackInfoReady(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {

                        RemoteTrackInfoTask taskWithListener = new RemoteTrackInfoTask(listener);
                        trackInfoTask = taskWithListener;
                        taskWithListener.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item, for example after it was cleared, the progress dialog is
                // removed and an error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio305636.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; it only reads the
     * action and changes nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED replace the playlist with the
     * manager's, apply the stored modes, move the service over and redraw. LOADED also saves and
     * resyncs the seek bar, and EXPANDED also hides the spinner. NOT_LOADED starts an expansion.
     * An ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // held the one shown until now, in which case it is handed the new one.
                boolean matchedPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio305636_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylistState(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Written back at once so the file matches the modes and state just applied.
                    savePlaylistToFile();
                    if (matchedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    setupSeekBar();
                    if (audioService != null && isServicePlaylistCurrent()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchedPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio305636_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylistState(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // No explicit save here; the expand request set SAVE_AFTER_EXPANDING.
                    if (matchedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefresh();
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305636.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCodeValue = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (statusCodeValue != null) {
                    // valueOf throws IllegalArgumentException for a status name PlaylistStatus
                    // does not define.
                    status = PlaylistStatus.valueOf(statusCodeValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefresh();

                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Mirrors AudioService broadcasts on the controls, ignoring all of them while the service
     * plays another playlist. After any state change the list is redrawn so row states match.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlaylistCurrent()) {
                return;
            }

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                // Playing resyncs the bar and stops blinking, Paused starts blinking, and
                // Preparing shows the new title with the bar at zero.
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    case Playing:
                        setupSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared, unless it already shows the no_track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; real text is blanked while the service is stopped,
                // unless the title already shows no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                // Errors from the service replace the title; a missing message leaves it
                // unchanged.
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

    /**
     * Ids passed to showDialog and removeDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * A status bar colour of -1 leaves the music controls background alone; the popup colour goes
     * to applyToolbarTheme, which treats -1 as a request for the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int popupColor) {
        int newToolbarColor = statusBarColor;
        if (newToolbarColor != -1) {
            toolbarColor = newToolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(popupColor);
    }


}
