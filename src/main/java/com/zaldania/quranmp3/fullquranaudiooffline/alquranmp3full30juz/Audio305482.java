/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView and
 * drives a bound AudioService by sending it start-service intents for play, pause, stop, next and
 * previous. Track data comes straight from four parallel string-array resources, or, when those
 * resources are expandable, from Audio305482_PlaylistManager. That manager loads, expands and
 * saves a JSON file and answers with broadcasts, which PlaylistManagerReceiver turns into a new
 * playlist that attachPlaylist hands to the service. The service binding and the three broadcast
 * receivers are set up in onStart and released in onStop, so audioService and the receiver fields
 * can be null outside that window. Shuffle and repeat modes live in one shared preferences file
 * and are pushed to both the local and the service playlist. The track context menu leads to
 * track-info dialogs, sharing, cache actions, or setting a track as ringtone, notification or
 * alarm sound once settings and storage permissions are granted.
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
 * menus, so PlaylistAdapter is constructed with this instance passed for each of those roles.
 */
public class Audio305482 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Static, so it is shared by every instance; it is read only by isParentReachable, which
     * passes the fixed key "material".
     */
    private static ParentChecker navigationHelper = new ParentChecker();
    private static boolean initialized = true;
    private int toolbarColor;

    /**
     * The service reference is filled in by playbackConnection once the bind completes. It stays
     * null until then, and onDestroy clears it again.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onStop or a disconnect. Together with
     * serviceBindPending it stops onStart from calling bindService a second time while a bind is
     * already under way.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * Set only by cacheConnection and cleared on disconnect. The cache actions in
     * onContextItemSelected call it directly when it is present, and otherwise fall back to
     * intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * The playlist this screen shows. onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, so after that the current index and playback
     * state are shared with the service.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Toast toast = null;

    /**
     * Each receiver field is non-null only while its receiver is registered. onStart registers a
     * receiver only when its field is null, and onStop unregisters it and nulls the field, so a
     * receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // true if the list should be refreshed, but only after a service connection has been established
    private boolean pendingRefresh;

    // true while the activity instance is being retained across a configuration change
    private boolean retainingInstance;

    /**
     * Cancelled and dropped in onStop. When it is cancelled, its onPostExecute skips the list
     * redraw.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
     * comes from the playlist manager, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show the refresh progress that arrived before the menu item existed.
     * onCreateOptionsMenu replays the request, and showRefreshAction and hideRefreshAction clear
     * the flag once it is handled.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * The track whose details are being looked up. It is saved in the instance state, so a
     * recreated activity that shows DIALOG_GETTING_METADATA again restarts the lookup for the same
     * item.
     */
    AudioItem trackInfoItem;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader pendingRequest;

    /**
     * True when the track resources must go through the playlist manager rather than being built
     * in place. It decides whether onStop saves the playlist and whether onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * Mirrors the text last put in the track title view, even when the view was not found. It is
     * saved and restored, so the title survives recreation.
     */
    private String statusText;

    /**
     * A value of -1 means nothing is pending. Otherwise these hold the context-menu group (1
     * ringtone, 2 notification, 3 alarm) and the track index while a settings or storage
     * permission is being requested; every accept, refuse or cancel path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Overwritten in every onStart from PodcastPreferences, so the initial value only matters
     * before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // UI fields
    private int activeColor = 0xDFFFFFFF;
    /**
     * Both colors start with the same value. applyThemeColors replaces them: activeColor tints the
     * playback controls, and inactiveColor tints the shuffle and repeat indicators when those
     * modes are off.
     */
    private int inactiveColor = 0xDFFFFFFF;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Runs while playback is paused and makes the elapsed-time label blink. Each tick shows or
     * hides the label according to statusTextVisible and then flips that flag. Because the flag
     * starts false, the first tick hides the label. stopBlinking stops the timer and forces the
     * label back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (statusTextVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusTextVisible = !statusTextVisible;
            }
        }
    });

    /**
     * Read and flipped only by the blink runnable above.
     */
    private boolean statusTextVisible = false;
    /**
     * Gates for the row context-menu entries and the share action. onCreateTrackContextMenu checks
     * them when building the menu, and onContextItemSelected checks them again before acting.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Contents of the track-info dialog. onPrepareDialog copies these into trackInfoView, and all
     * of them are saved and restored with the instance state, so a recreated dialog shows the same
     * text and scroll position.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Keeps the seek bar and elapsed time in step during playback by rescheduling itself every
     * 1000 ms while the service reports playing. The loop ends once playback stops, once seekBar
     * becomes null (onStop nulls it) or once the service is gone. A position of -1 means unknown
     * and is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Created on the thread that builds the activity, which is the main thread, so runnables
     * posted through it can safely touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation at creation time, read from the default display.
     */
    private int lastRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305482_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Parent activity class names come from a string-array resource rather than being fixed in
     * code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {return true;}

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, wires every button to onClick and restores saved state. It then either
     * builds the playlist directly from resources or asks the playlist manager to load it. The
     * playlist must exist before refreshList is called, and pendingRefresh must be set before any
     * service connection can arrive.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio305482_activity_title);
        // With NO_ID the inflated controls keep the id from their own
        // layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Button lookups fall back to findViewById only when the fields are still null. A missing
        // button is tolerated, because each listener is attached only when its view was found.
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

        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view has no null check here; later code calls recyclerView.getAdapter()
        // without one as well.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when the previous instance was looking up or showing track info. In that case the
        // playlist load below asks for a max age of 0 instead of one day.
        boolean getTrackInfo = false;
        // A value of -1 marks the fallback title as unresolved, so ColorResolver runs once per
        // instance. The share menu later uses the result as the fallback title.
        if (fallbackTitleRes == -1) {
            fallbackTitleRes = ColorResolver.resolve(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            // A non-null item here means a track-info lookup was running when the state was saved.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if ((trackInfoItem != null) || showingTrackInfo) {
                getTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Re-applying the saved status text puts the old title back before the service
            // reconnects and sends a fresh one.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags override the field defaults only when restoring. On a fresh start, the
            // branch below sets needRefreshAction and playlistExpandable.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // True only on a fresh launch, not after recreation. This lets refreshList or
        // onServiceConnected start track 0 exactly once instead of on every rotation.
        pendingRefresh = (savedInstanceState == null);

        // When the manager is idle, it either starts a LOAD, whose answer arrives later as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, or builds the playlist in place. When
        // the manager is already busy, this instance just waits for its broadcast.
        if (!Audio305482_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305482_track_types,
                    R.array.Audio305482_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With no track info pending, the saved JSON may be up to 24 hours old: 1000 × 60
                // × 60 × 24 = 86,400,000 ms, which fits in an int before widening to long. With
                // track info pending, the value stays 0.
                long maxAge = 0;
                if (!showingTrackInfo && !getTrackInfo) {
                    maxAge = 1000 * 60 * 60 * 24;
                }
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305482.PlaylistManager.action.LOAD",
                        null, this, Audio305482_PlaylistManager.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                        "Audio305482_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(intent);
            } else {
                // The non-expandable path: the four parallel arrays (files, titles, descriptions,
                // types) become the playlist immediately. The fixed playlistId is what isSameAs
                // comparisons with the service's playlist rely on.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio305482/playlist_788346_504518_305482";
                expander = expander.addTracks(this,
                            R.array.Audio305482_track_files,
                            R.array.Audio305482_track_titles,
                            R.array.Audio305482_track_descriptions,
                            R.array.Audio305482_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from the shared preferences file, so a newly built playlist starts
                // with the user's last shuffle and repeat choice.
                expander.shuffleMode = loadPlaylistMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The manager is already loading, for example for an earlier instance. On a fresh
            // start the expandable check is redone here; after recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio305482_track_types,
                        R.array.Audio305482_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is under way, the refresh progress is shown now, or deferred through
            // startProgressWhenReady until the menu exists.
            if (Audio305482_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        // The default display can be null; lastRotation then stays -1.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColors take the active color from the toolbar theme instead
        // of a given value.
        applyThemeColors(-1);
    }

    /**
     * Reads the default play mode, starts binding to AudioService and registers the three
     * receivers. onStop undoes each step, so every visible period of the activity gets a fresh
     * binding and fresh receivers.
     */
    @Override
    protected void onStart() {
        Intent intent;
        IntentFilter intentFilter;
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only when neither a completed nor a pending bind exists. The START intent with
        // BIND_AUTO_CREATE creates the service if needed, and the connection callback arrives
        // later on the main thread.
        if (!serviceBound) {
            if (!serviceBindPending) {
                serviceBindPending = true;
                intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The audio service receiver listens for state, now-playing text, position, track and
        // error broadcasts. Each one is filtered in onReceive against the current playlist.
        if (audioServiceReceiver == null) {

            intentFilter = new IntentFilter(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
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

        // The ringtone receiver gets the success and error broadcasts that SetRingtoneService
        // sends after setTrackAs starts it.
        if (setRingtoneReceiver == null) {
            intentFilter = new IntentFilter(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // The playlist manager receiver covers loaded, not-loaded, saved, expanded and error
        // broadcasts, which drive the playlist replacement in PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            intentFilter = new IntentFilter(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305482.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305482.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305482.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Usually runs before the bind completes. The seek bar is then disabled, and
        // onServiceConnected calls updateSeekBar again once audioService is set.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Persists the list scroll position and the playback state on every pause, so refreshList can
     * scroll back to the same row next time.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * retainingInstance is true only from here until the next onPause, which resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the expandable playlist, stops background work, unbinds, unregisters the receivers and
     * drops the cached views, in that order.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving, so two saves of the same file
        // never overlap.
        if (playlistExpandable && !Audio305482_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind after a completed or still pending bind. Clearing both flags lets the next
        // onStart bind again.
        if (serviceBound || serviceBindPending) {
            this.unbindService(playbackConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }

        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            this.unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            this.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling seekBar also ends the progressUpdater loop, which stops rescheduling itself once
        // seekBar is null. Nulling trackTitleView makes updateSeekBar refresh the title on the
        // next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears startProgressWhenReady, so a stopped screen
        // does not replay a spinner later.
        hideRefreshAction();
    }

    /**
     * Cancels any running track-info lookup and stops the blink timer, so no callback works on a
     * destroyed activity. audioService is also dropped here, since onStop has already unbound.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        trackInfoItem = null;
        blinkTimer.stop();
        audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Saves everything onCreate reads back. The track-info scroll offset is taken from the live
     * ScrollView only while the dialog is showing; otherwise no offset is stored and the restore
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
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
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now held, the pending ringtone action
     * continues into the storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    saveTrackWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Once bound, reconciles the local playlist with the service's playlist. An empty service
        // gets our playlist without autoplay. A service already holding the same playlist lends us
        // its instance, so both sides share one current index. A service holding a different
        // playlist is left untouched.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // The service instance comes from the binder's serviceReference. Every later call in
            // this method depends on it being non-null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Now that audioService is set, the seek bar can be enabled and filled; updateSeekBar
            // also restarts the progress loop if playback is running.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Both a missing and an empty service playlist count as free, so handing over
                    // ours cannot interrupt other playback.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)){
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // Adopting the service's instance keeps the list highlight and the
                        // service's current track in step; the adapter is pointed at the same
                        // object.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // First launch only: once bound, request playback of track 0 and clear the
                    // flag so re-binding does not restart playback.
                    // As in refreshList, a service playing or paused on this same playlist is left alone.
                    if (pendingRefresh) {
                        if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                            playTrack(0);
                        }
                        pendingRefresh = false;
                    }
                }
            }

            // Indicators are refreshed from stored preferences, not from the service, so they
            // match the checked items in onPrepareOptionsMenu.
            updateShuffleIndicator(loadPlaylistMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the bound flag is cleared. audioService keeps its old reference until onDestroy, so
        // the next onStart binds again.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /** Defines callbacks for binding to the audio cache service */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Opens this screen's own cache file, "Audio305482_cache.dat", as soon as the cache
        // service is reachable.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            cacheService.switchCache("Audio305482_cache.dat");
        }

        // Dropping the service also drops any pending cache request, since it could no longer be
        // completed.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
            pendingRequest = null;
        }
    };

    /**
     * Runs each time the menu is about to show, and checks the shuffle and repeat radio items that
     * match the stored modes. An unrecognised repeat mode falls through to the "off" item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem action, submenuItem;
        SubMenu submenu = null;

        action = menu.findItem(R.id.shuffle_mode);
        if (action != null) {
            submenu = action.getSubMenu();
            if (submenu != null) {
                int item = (loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                submenuItem = submenu.findItem(item);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        action = menu.findItem(R.id.repeat_mode);
        if (action != null) {
            submenu = action.getSubMenu();
            if (submenu != null) {
                int item;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch(mode) {
                    case ONE_TRACK:
                        item = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        item = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        item = R.id.repeat_mode_off;
                        break;
                }
                submenuItem = submenu.findItem(item);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu. Share is kept as an always-visible action when enabled. The
     * refresh item is kept only for expandable playlists, and its reference is stored so
     * showRefreshAction can expand it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareItem;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            shareItem = menu.findItem(R.id.share);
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

        // If an expansion started before the menu existed, startProgressWhenReady is true and the
        // progress is shown now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the refresh, stop, shuffle, repeat, current-track and share items. Returns true when
     * this activity handled the item; otherwise the base class gets it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch(itemId) {
            // Saves the scroll position and playback state first, then asks the manager to rebuild
            // the playlist from resources; the answer comes back as a PLAYLIST_EXPANDED or ERROR
            // broadcast.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes need a local playlist. Without one they are ignored and the item goes
            // on to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null){
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The share text is built from the service's now-playing text and item URI when the
            // service has a track. Otherwise it comes from the local playlist's current item. For
            // now-playing text "T" and URI "u", the text is listening_to("T") + " u"; the no_track
            // placeholder text is never shared as a title.
            case R.id.share:
                AudioItem track;
                String text = "";
                if ((audioService != null) && audioService.hasTrack()){
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if ((title.length() > 0) &&
                                (!title.equals(getString(R.string.no_track)))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    track = audioService.getCurrentItem();
                    if ((track != null) && track.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    track = playlist.getCurrentItem();
                    text = getListeningText(track);
                }
                // The final fallback uses the screen title.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, getString(R.string.Audio305482_activity_title));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1, 2 and 3 are the context-menu groups that saveTrackWithPermission passes
     * through, so each maps directly to a ringtone type for pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending state is cleared after every result, including ones passed to the base class, so
        // a stale index cannot be reused.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Fills or restarts the two managed dialogs each time they are shown, including after
     * recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleText;
        TextView descriptionText;
        TextView artistText;
        TextView albumText;
        TextView yearText;
        TextView shoutcastText;
        View heading;
        View line;
        int visibility;

        switch (id) {
            case DIALOG_METADATA:
                // For each optional field (artist, album, year, stream details, description), the
                // heading, divider line and text are shown together when the value is non-empty
                // and hidden together otherwise. The title instead falls back to the
                // track_has_no_title string.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            visibility = View.VISIBLE;
                            if (heading != null) {
                                heading.setVisibility(visibility);
                            }
                            if (line != null) {
                                line.setVisibility(visibility);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(visibility);
                            }
                        } else {
                            visibility = View.GONE;
                            if (heading != null) {
                                heading.setVisibility(visibility);
                            }
                            if (line != null) {
                                line.setVisibility(visibility);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(visibility);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            visibility = View.VISIBLE;
                            if (heading != null) {
                                heading.setVisibility(visibility);
                            }
                            if (line != null) {
                                line.setVisibility(visibility);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(visibility);
                            }
                        } else {
                            visibility = View.GONE;
                            if (heading != null) {
                                heading.setVisibility(visibility);
                            }
                            if (line != null) {
                                line.setVisibility(visibility);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(visibility);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            visibility = View.VISIBLE;
                            if (heading != null) {
                                heading.setVisibility(visibility);
                            }
                            if (line != null) {
                                line.setVisibility(visibility);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(visibility);
                            }
                        } else {
                            visibility = View.GONE;
                            if (heading != null) {
                                heading.setVisibility(visibility);
                            }
                            if (line != null) {
                                line.setVisibility(visibility);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(visibility);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            visibility = View.VISIBLE;
                            if (heading != null) {
                                heading.setVisibility(visibility);
                            }
                            if (line != null) {
                                line.setVisibility(visibility);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(visibility);
                            }
                        } else {
                            visibility = View.GONE;
                            if (heading != null) {
                                heading.setVisibility(visibility);
                            }
                            if (line != null) {
                                line.setVisibility(visibility);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(visibility);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            visibility = View.VISIBLE;
                            if (heading != null) {
                                heading.setVisibility(visibility);
                            }
                            if (line != null) {
                                line.setVisibility(visibility);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(visibility);
                                // The scroll offset is applied in a posted runnable, so it runs
                                // after the dialog content has been laid out and the ScrollView
                                // has something to scroll; trackInfoScrollY comes from the saved
                                // state or is 0 for a new lookup.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                                }
                            }
                        } else {
                            visibility = View.GONE;
                            if (heading != null) {
                                heading.setVisibility(visibility);
                            }
                            if (line != null) {
                                line.setVisibility(visibility);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(visibility);
                            }
                        }
                    }
                }
                break;

            // Preparing the progress dialog is what starts the lookup, so
            // showDialog(DIALOG_GETTING_METADATA) is the only trigger. A dialog recreated after
            // rotation restarts it from the restored trackInfoItem.
            case DIALOG_GETTING_METADATA:
                final AudioItem infoItem = trackInfoItem;
                if (infoItem != null) {
                    // Live streams are queried through StreamTrackInfoTask. A URL whose earlier
                    // lookup yielded no metadata (lastFailedUrl) skips the network and goes
                    // straight to an empty-metadata dialog.
                    if (infoItem.type.isLiveStream()) {
                        if (isNewTrackUrl(infoItem.uri)) {
                            this.trackInfoItem = infoItem;
                            StreamTrackInfoTask task = new StreamTrackInfoTask(new TrackLookupCallback(this, infoItem));
                            trackInfoTask = task;
                            task.execute(infoItem.uri);
                        } else {
                            showTrackInfoDialog(infoItem, TrackMetadata.empty());
                        }
                    } else {
                        // Non-stream tracks read tags through a TrackInfoListener. Its callback
                        // clears the lookup state, closes the progress dialog and opens the
                        // metadata dialog.
                        this.trackInfoItem = infoItem;
                        TrackInfoListener receiver = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // Tags when the file was readable, else the item's own title and text.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_METADATA);
                                // For example, an empty tag title or a null info falls back to the
                                // playlist item's title; artist, album and year become empty
                                // strings when no tags were read.
                                trackInfoTitle = info != null && info.title.length() > 0 ? info.title : infoItem.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = infoItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_METADATA);
                            }
                        };
                        // Asset tracks are opened from the APK assets, with the playlist folder
                        // prefixed when it is set: folder "a" and URI "x.mp3" open "a/x.mp3".
                        if (infoItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(receiver);
                            trackInfoTask = task;
                            String filename = infoItem.uri;
                            try {
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(afd);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the dialog is still shown,
                                // posted to the handler, with empty metadata and the item's own
                                // title and description.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfoDialog(infoItem, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other non-stream track is passed to RemoteTrackInfoTask by URI.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(receiver);
                            trackInfoTask = task;
                            task.execute(infoItem.uri);
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is removed in a posted
                    // runnable, after this preparation returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_METADATA);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Creates the managed dialogs once; onPrepareDialog fills them each time they are shown. Other
     * ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_GETTING_METADATA:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup task and forgets the item, so
                // neither the callback nor a recreation brings the dialog back.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                });
                break;

            case DIALOG_METADATA:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so the state saved
                            // afterwards no longer marks the dialog as open.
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

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Handles the control bar buttons. Transport buttons go to the service as intents when it
     * holds this playlist; otherwise they act on the local playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.next:
                    // When the service holds another playlist, or none, next and previous only
                    // move the local current index and redraw the list; playback is not started.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            // Not playing this playlist: just move its current track forward
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            // Not playing this playlist: just move its current track back
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Play always hands this screen's playlist to the service and plays its current
                // index, or 0 when there is no playlist. A service playing another playlist is
                // switched over.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, based on the stored
                // mode rather than the playlist field.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = loadPlaylistMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming
                // the new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    switch(repeatMode) {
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

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-item states in line with the playlist
     * and the playback service. It returns whether anything changed, so onPostExecute redraws the
     * list only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be assigned before execute, because doInBackground reads the playlist and services
         * through it.
         */
        Audio305482 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without both a playlist and a cache service there is nothing to reconcile, and the
            // result is false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean autoDelete = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Tracks are matched against the service's current item only when the service
                    // holds this same playlist. Otherwise an empty item is used, so no track
                    // counts as current.
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = isSamePlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = activity.playlist.size();
                    changed = false;
                    loop:
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked before each item, so onStop's cancel ends the
                        // loop early.
                        if (isCancelled()) {
                            break loop;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matches = item.isSameAs(serviceItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A complete flag is cleared unless isCacheEnabled is on and the
                                // cached file exists on disk. For example, with that setting off,
                                // every complete item is marked incomplete and the list is
                                // redrawn.
                                if (cacheItem.complete) {
                                    boolean remove = (autoDelete && activity.audioCacheExists(uri));
                                    if (!remove) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading only when auto-download is on and
                                // the track is cacheable and not a live stream.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && (!item.type.isLiveStream())) {
                                        activity.cacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // If the item is playing in the cache but is not current in the
                                    // audio service, set it to STOPPED
                                    if (!isSamePlaylist || !matches) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service
                            // changes nothing here.
                            if (isSamePlaylist && matches) {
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
                    // Without a playback service, only the complete-flag check above is made; play
                    // states are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    loop:
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break loop;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    boolean remove = (autoDelete && activity.audioCacheExists(uri));
                                    if (!remove) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    if (activity.cacheService != null) {

                    }
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread; a cancelled task leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds "audio_event" from the lowercased type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * True when the service's playlist is the same playlist as ours, whatever the playback state.
     * A paused or stopped service still counts, which is why callers check isPlaying separately.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * False for a null or empty URI or when no cache service is connected; otherwise checks that
     * the cached file path exists.
     */
    private boolean audioCacheExists(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0) &&
                new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Makes index the current track and asks the service to play it. The item is looked up through
     * the adapter, so before refreshList has installed one the index is set but nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            // The service gets our playlist with autoplay off. The explicit TRACK_INDEX extra then
            // selects what to play.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar fetch the new now-playing text.
            trackTitleView = null;
            // If not yet bound, binding with the same play intent delivers the connection later,
            // and onServiceConnected then fills the seek bar; otherwise the seek bar is updated
            // right away.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it as JSON
     * afterwards. The answer comes as PLAYLIST_EXPANDED or ERROR, and both hide the refresh
     * progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305482.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio305482_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305482/playlist_788346_504518_305482";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The expander carries only identity and modes. The manager receives this empty playlist
        // through a static setter and fills in the tracks from the resource ids in the intent.
        Audio305482_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio305482_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio305482_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio305482_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio305482_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                "Audio305482_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Sends the current playlist to the manager for writing to the JSON file. The playlist passes
     * through the static setter, and the intent carries only the filename.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305482.PlaylistManager.action.SAVE", null,
                this, Audio305482_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                "Audio305482_playlist.json");

        Audio305482_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and swapping its playlist
     * afterwards. Then scrolls to the row saved by savePreferences and, on a fresh launch, starts
     * track 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio305482));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // "listIndex" is the first fully visible row stored by savePreferences; it is 0 when
            // nothing was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Plays track 0 when the service is stopped, or paused on a different playlist. A
            // service paused on this same playlist is left alone. If the service is not bound yet,
            // the flag stays set and onServiceConnected decides instead.
            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!samePlaylist))) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position starts
     * that track.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }


    /**
     * Each view setter looks up its view only while the cached field is null, and does nothing
     * when the view is missing from the layout.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Updates the controls from service broadcasts. Every broadcast is ignored while the service
     * holds a different playlist, so another screen's playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    // The state name in the extra is turned back into the enum with valueOf.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch(state) {
                        // Preparing shows the pause button, resets progress to 0 and shows the new
                        // now-playing text.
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

                        // Playing re-reads duration and position through updateSeekBar, which also
                        // restarts the progress loop.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused shows the play button and starts the elapsed-time blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // Stopped resets progress, stops the blink and blanks the title, unless
                        // the title is the no_track placeholder, which is kept.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the list, so row indicators match the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts move the bar and label directly, as when the service
                    // seeks.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // An empty or null text becomes the no_track placeholder. Text that arrives
                    // while the service is stopped blanks the title instead, unless the
                    // placeholder is already showing.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) &&
                                (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title; an error without a message changes
                    // nothing.
                    String reason = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if (reason != null) {
                        setTrackTitle(reason);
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
     * Applies results from the playlist manager: a loaded or expanded playlist replaces the local
     * one and is handed to the service, and a missing saved file triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305482.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceBusy is computed before the playlist field is replaced. It is true when
                // the service has no playlist or holds one the same as the old local list, and
                // only then is the service given the new list.
                boolean serviceBusy = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                // The manager passes the playlist through a static getter rather than the intent.
                // A null result leaves the old playlist in place.
                Playlist newPlaylist = Audio305482_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // A freshly loaded playlist is written back at once, so the file keeps the
                    // modes just applied.
                    savePlaylist();
                    if (serviceBusy) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this playlist, blinking resumes because the view
                    // state was rebuilt.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist file was found, so one is built from resources, and
                // expandPlaylist asks the manager to save it.
                expandPlaylist();

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305482.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceBusy = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                Playlist newPlaylist = Audio305482_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // No save is sent here, because the expand intent already asked the manager to
                    // save after expanding.
                    if (serviceBusy) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305482.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305482.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is turned back into PlaylistStatus with valueOf; an expansion
                // error hides the refresh progress.
                String errorString = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(errorString);
                    switch(error) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a freshly loaded list to the service while carrying over the service's current track
     * and playback state. The callers have already stored newList in the playlist field. A service
     * with no playlist simply receives the new list.
     */
    private void attachPlaylist(Playlist newList) {
        if ((audioService != null) && (newList != null)) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();

                // When the service's list does not match, it must still be the same playlist
                // before the new one can take its place; a different playlist makes the method
                // return and leaves the service untouched.
                if (!oldList.matches(playlist)) {
                    if (oldList.isSameAs(newList)) {
                        int trackIndex = oldList.getCurrentIndex();
                        boolean itemSame = false;
                        // The old current index is kept when the old list's item at that index is
                        // the one the service is on. For example, if old index 3 holds a.mp3 but
                        // the service is on b.mp3, which sits at 5 in the new list, the index
                        // becomes 5.
                        if (trackIndex != -1) {
                            AudioItem oldItem = oldList.getItem(trackIndex);
                            AudioItem newItem = audioService.getCurrentItem();
                            itemSame = AudioItem.areSame(oldItem, newItem);
                        }
                        // The service's item is looked up in the new list first by item and then
                        // by URI; -1 means not found.
                        if (!itemSame) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                trackIndex = newList.indexOf(item);
                                if (trackIndex == -1) {
                                    trackIndex = newList.indexOfUri(item.uri);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }
                        // An index of -1, or one out of range, leaves the new list's current index
                        // as it was.
                        if (newList.isValidIndex(trackIndex)) {
                            newList.setCurrentIndex(trackIndex);
                        }
                    } else {
                        return;
                    }
                }

                // The new list takes over the service's playback state, so its rows show the right
                // play or pause state.
                newList.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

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
     * Enables and fills the seek bar only while the service holds this playlist; otherwise the bar
     * is disabled. The bar is looked up again on every call, because onStop nulls the field.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration in milliseconds, the same unit as
                    // the positions passed to setProgress and seekTo.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // Position and duration of -1 mean unknown and are shown as 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(formatTime(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The progress loop starts only while playing. The Paused, Stopped and
                    // Preparing broadcasts set the bar and label themselves.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the service. Progress set from code reports fromUser false,
                // so the progress loop never triggers a seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(formatTime(progress));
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
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which is how
     * onContextItemSelected knows both. Group 6 (track info) is added only when the item exists.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        AudioItem item;

        if ((playlist != null) && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio, matching the check in
            // setTrackAs.
            if (ringtoneMenuEnabled && isCellularDevice()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches row context-menu entries by group id, with the track index in the item id. Every
     * group handled here returns true; an item id of -1 or an unknown group goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != -1) {
            switch(item.getGroupId()) {
                // Groups 1–3 first need permission to write system settings. With it they go
                // straight to the storage-permission step; without it the user is sent to the
                // system settings screen, and onActivityResult continues from there.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    return true;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    return true;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    return true;

                case 4:
                    if (shareMenuEnabled) {
                        AudioItem selectedItem;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                // The share text for the chosen row comes from getListeningText;
                                // an empty result is replaced by a text built from the resolved
                                // fallback title.
                                String text = getListeningText(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ColorResolver.resolve(this, fallbackTitleRes));
                                }

                                shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;

                // Only the item is stored here; showing DIALOG_GETTING_METADATA makes
                // onPrepareDialog start the actual lookup.
                case 6:
                    if (playlist != null) {
                        final AudioItem trackInfoItem =
                                playlist.getItem(itemId);
                        if (trackInfoItem != null) {
                            if (trackInfoItem.type.isLiveStream()) {
                            }
                            this.trackInfoItem = trackInfoItem;
                            showDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                    return true;

                // Group 11 downloads a cacheable, non-stream track and asks for autoplay. It uses
                // the connected cache service, or a DOWNLOAD intent to AudioCacheService when none
                // is connected.
                case 11:
                    if (playlist != null) {
                        final AudioItem track =
                                playlist.getItem(itemId);
                        if ((track != null) && (track.isCacheable()) &&
                                (!track.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.downloadItem(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", track.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;

                // Group 12 is the same download without autoplay.
                case 12:
                    if (playlist != null) {
                        final AudioItem track =
                                playlist.getItem(itemId);
                        if ((track != null) && (track.isCacheable()) &&
                                (!track.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.downloadItem(track.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", track.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;

                // Cancelling a download needs a connected cache service; without one the entry
                // does nothing.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        final AudioItem track =
                                playlist.getItem(itemId);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    return true;

                // Group 19 deletes the cached copy, directly or through a DELETE intent to
                // AudioCacheService.
                case 19:
                    if (playlist != null) {
                        final AudioItem track =
                                playlist.getItem(itemId);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(track.uri);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;

                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // For the service's current track, playback is rewound to 0 and the cached size is
                // reset. For any other track, only the cached size is reset, and only when the
                // cache service is connected. The list is redrawn only when something was done.
                case 18:
                    boolean refresh = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    String uri = playlist.getUri(itemId);
                                    cacheService.setItemSize(uri, 0);
                                }
                                refresh = true;
                            } else {
                                if (cacheService != null) {
                                    String uri = playlist.getUri(itemId);
                                    cacheService.setItemSize(uri, 0);
                                    refresh = true;
                                }
                            }
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return true;

                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds; any other row is ignored.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass()));
                                }
                            }
                        }
                    }
                    return true;

                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                }
                            }
                        }
                    }
                    return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Stores the first fully visible row and the playlist's playback state and current index in
     * this activity's private preferences.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name())
                                .putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The running track-info lookup. It is cleared when the lookup finishes or its dialog is
     * cancelled, and cancelled in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last live-stream URL whose lookup returned no metadata. It is saved under "LastBad7Html" and
     * volatile, so a write on one thread is seen by reads on another.
     */
    volatile String lastFailedUrl;

    /**
     * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_METADATA = 2;
    private static final int DIALOG_GETTING_METADATA = 3;

    /**
     * -1 until onCreate resolves it through ColorResolver.
     */
    int fallbackTitleRes = -1;

    /**
     * Reuses one Toast, so a quick run of messages replaces the text rather than queueing several
     * toasts. Null and empty messages are ignored.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * False for a null URL or for the URL that last failed, so neither starts a new stream lookup.
     */
    private boolean isNewTrackUrl(String trackUrl) {
        return (trackUrl != null) && (!trackUrl.equals(lastFailedUrl));
    }

    /**
     * Shows stream track info. The lookup state is cleared at once, and the dialog work is posted
     * to the main-thread handler, so this method does not depend on the thread that calls it.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_METADATA);
                    // TrackMetadata.empty() is compared by identity and means no metadata.
                    // Otherwise the song title is added below the item title after a blank line.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String eol = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder buf = new StringBuilder();
                        // The stream details are five lines: online or offline (status not 0 means
                        // online), current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        buf.append(metadata.status != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                .append(eol).append(getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners))
                                .append(eol).append(getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners))
                                .append(eol).append(getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners))
                                .append(eol).append(getString(R.string.metadata_bitrate,
                                        metadata.bitrate));

                        trackInfoShoutcast = buf.toString();

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_METADATA);

                    // A live stream that yielded no metadata has its URL recorded, so the next
                    // info request for it skips the lookup.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && item.type.isLiveStream() && isNewTrackUrl(item.uri)) {
                        lastFailedUrl = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Before API 23 there was no runtime write-settings permission, so the answer is always true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Records the pending action, then explains the need. OK opens the system write-settings
     * screen for this package with request code 50, and any other choice, or a cancel, drops the
     * pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" +
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second permission step for groups 1–3. It asks for external storage write access when
     * missing, with an explanation first when the system suggests one. The result returns to
     * onRequestPermissionsResult under the same code. When access is already held, it sets the
     * track at once.
     */
    private void saveTrackWithPermission(int requestCode, int trackIndex) {
        String message;
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation; the permission is requested again once the user agrees.
                message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still equals requestCode here, so the
                                        // result arrives as 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio305482.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes other than 1–3 do nothing, but the pending state is still cleared.
            switch(requestCode) {
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener buttonListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener);
        builder.create()
                .show();
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream, and that a ringtone target has a phone radio.
     * Each failure shows its own toast. Success starts SetRingtoneService with the item, the
     * playlist folder and the type.
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        Intent intent;
        AudioItem item = null;

        String storageState = Environment.getExternalStorageState();
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(storageState);
        if (externalStorageAvailable) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on any device; only the
                        // ringtone type needs a phone radio.
                        if (isCellularDevice() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Both callers of setTrackAs pass
     * only these three, and any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    private void blinkStatus() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The timer is stopped and the label made visible again only when the label is known, so a
     * blink never leaves the time hidden.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets activeColor and inactiveColor and tints the control bar with them. -1 means take the
     * active color from the toolbar theme; when that attribute does not resolve, the previous
     * activeColor is kept.
     */
    private void applyThemeColors(int newActiveColor) {
        if (newActiveColor == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            activeColor = newActiveColor;
        }
        // inactiveColor starts equal to activeColor and is replaced by the theme's secondary color
        // derived from it, when the toolbar theme resolves.
        inactiveColor = activeColor;

        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), activeColor);
        }

        ImageView view;

        view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView)findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
    }

    /**
     * A colorPrimary of -1 leaves the control bar background unchanged. The title text color
     * always becomes the new active color, and -1 there means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int titleTextColor) {
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout musicControlsContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsContainer != null) {
                musicControlsContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist; otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean switchPlayPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (switchPlayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (switchPlayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, a device without a phone
     * radio, returns false.
     */
    private boolean isCellularDevice() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Reads the repeat mode from the preferences file shared with the shuffle mode and the setters
     * below. An absent key gives OFF, and the stored name is parsed with valueOf.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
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
     * Same lookup for the shuffle mode; an absent key gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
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
     * Shuffle on only retints the current icon with the active color. Off, and any other value,
     * resets the shuffle icon and uses the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch(shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, reshuffling it for SHUFFLE. The same is done to the
     * service's playlist, then the indicator is updated, the mode is stored and an optional toast
     * is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist(): null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's list is reshuffled only when its order differs from the local
                    // list, so a list already in the same order is not shuffled twice.
                    if (!serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
     * color; OFF and any other value use the plain icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch(repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter replaces this one, so ALL_TRACKS ends up in the
                    // active color.
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, then updates the indicator,
     * stores the mode and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    /**
     * Builds the share text for one item: title, then artist, album and year in parentheses, then
     * the URL when there is one. Title "T" with artist "A", no album and year "Y" gives
     * listening_to("T (A, Y)"), plus " " and the URI if the item has a URL.
     */
    private String getListeningText(AudioItem item) {
        String title;
        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, and the present parts are joined with ", ".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // Without a title the text falls back to the URI, or to an empty string, which is
                // still wrapped in listening_to.
                title = (item.uri != null) && (item.uri.length() > 0) ? item.uri : "";
            }
        } else {
            title = "";
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu is not built yet, it
     * sets startProgressWhenReady, and onCreateOptionsMenu calls this again once the item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if it exists, and always clears the deferred request so a rebuilt
     * menu will not show progress.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

}
