/*
 * Shows a playlist of audio tracks in a RecyclerView above a bar of music controls, and drives
 * playback through a bound AudioService and file caching through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or, when it is expandable, loaded or
 * expanded by Audio305476_PlaylistManager, which reports back by broadcast to
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * undoes all of this, first saving an expandable playlist. AudioServiceReceiver updates the seek
 * bar, title and play/pause buttons only while the service is playing this same playlist. Shuffle
 * and repeat modes persist in a named preferences file, while the list scroll position and current
 * track go to the activity's own preferences. A track-info request shows a progress dialog that
 * starts an async fetch, and the fetch's result reaches a second dialog through showTrackInfo.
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
 * The activity is its own click listener for the transport buttons, and the adapter's listener for
 * row clicks and for building each row's context menu.
 */
public class Audio305476 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Name of the preferences file that holds PLAYLIST_MODE and REPEAT_MODE. loadShuffleMode and
     * loadRepeatMode read it, and setShuffleMode and setRepeatMode write it, so the chosen modes
     * outlive both the activity and any rebuilt playlist.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity";

    /**
     * Static, so every instance of this activity shares one checker. isParentReachable queries it
     * with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * The list of tracks. onCreate gives it a LinearLayoutManager, and updateRecycler sets or
     * updates its PlaylistAdapter.
     */
    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager playlistLayoutManager;

    /* Main views */
    private View trackInfoView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /* Current playlist */
    private Playlist playlist;
    /**
     * -1 means the color has not been resolved yet. onCreate fills it from ColorResolver the first
     * time, so a later onCreate on the same instance keeps the value it already has.
     */
    int defaultColor = -1;

    /* Track info dialog */
    static final int CURRENT_TRACK_INFO_DIALOG_ID = 2;
    /**
     * Ids of the deprecated managed dialogs. TRACK_INFO_DIALOG_ID is the indeterminate progress
     * dialog shown while metadata is fetched. CURRENT_TRACK_INFO_DIALOG_ID, which is 2, shows the
     * fetched result.
     */
    static final int TRACK_INFO_DIALOG_ID = 3;
    /**
     * True while the result dialog is open. It is saved and restored with the instance state so
     * that onPrepareDialog refills the dialog after recreation. Both the OK button and cancelling
     * the dialog clear it.
     */
    boolean showingTrackInfo;
    /**
     * These display strings are filled by applyTrackInfo and read by onPrepareDialog. They go
     * through the saved instance state one by one, so a recreated dialog shows the same text
     * without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. onSaveInstanceState captures it,
     * onPrepareDialog reapplies it after layout, and showTrackInfo resets it to 0 for each new
     * result.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. When it is non-null in the saved state, onCreate
     * counts the playlist as loading and asks the manager for a load with an age limit of zero.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream for which showTrackInfo received no metadata. isNewStatus
     * compares against it, so asking again for that same stream shows empty info at once instead
     * of starting another fetch. It is volatile, so a write from one thread is visible to reads on
     * another.
     */
    volatile String lastBadHtml;

    /* Services/receivers */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /* Service interfaces */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /* Miscellaneous */
    private CacheLoader pendingLoader;
    /**
     * Toggles the current-time label on and off. startBlinking runs it for the Stopped and
     * Preparing states, and stopBlinking halts it and leaves the label visible.
     */
    private BlinkTimer blinker;
    /**
     * Cancelled and cleared in onStop, so a sync that is still running cannot refresh the list
     * after the activity has stopped.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Overwritten in onStart from PodcastPreferences, so the STREAM value only lasts until the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast that showToast creates lazily and then reuses. Each new message sets the text
     * of that same object and shows it again.
     */
    private Toast toast = null;
    /**
     * Tint colors that applyThemeColors replaces from the theme or from the toolbar swatch.
     * shuffleColor tints the transport controls, the time labels and any mode indicator whose mode
     * is on. activeColor tints a mode indicator whose mode is off.
     */
    private int shuffleColor = -536870913;
    private int activeColor = -536870913;
    /**
     * Status bar color taken from the toolbar swatch. onToolbarSwatchReady also paints it behind
     * the music controls.
     */
    private int toolbarColor;
    /**
     * serviceBound becomes true only in onServiceConnected. audioServiceBinding is true from the
     * bindService call onward, so onStart and playTrackAt do not bind a second time while a
     * connection is still pending. onStop unbinds whenever either flag is set.
     */
    private boolean serviceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Set to true right after bindService rather than on connection, so it really means a bind was
     * requested. onStop relies on this to unbind even if the connection never completed.
     */
    private boolean cacheServiceBound;

    /**
     * Holds a sound-type request (1 ringtone, 2 notification, 3 alarm) and its track index across
     * the detour through the system write-settings screen and the permission prompt. -1 in either
     * field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * refreshMenuItem is the toolbar refresh item, or null before the menu exists or when the item
     * is removed. refreshPending asks onCreateOptionsMenu to expand its action view once the menu
     * exists. refreshVisible decides whether the menu keeps the item at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean refreshVisible;
    /**
     * True when Playlist.isExpandable reports that the resource arrays describe an expandable
     * playlist. Such a playlist is loaded, expanded and saved through Audio305476_PlaylistManager
     * instead of being built directly, and onStop saves it.
     */
    private boolean playlistExpandable;

    /**
     * These flags gate the matching context menu entries and their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private static boolean sAutoPlayEnabled = true;
    /**
     * True only for a creation without saved state. Whichever of onServiceConnected and
     * updateRecycler first sees it with both a playlist and a service may autoplay track 0, and
     * then clears it so the autoplay happens at most once.
     */
    private boolean needsInitialLoad;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The last text given to setTrackTitle. It is saved with the instance state, and the Stopped
     * and text-changed branches compare it with the no_track placeholder.
     */
    private String statusText;

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper. Fetch
     * callbacks use it to change dialogs on that thread.
     */
    private final Handler handler = new Handler();
    private boolean showShareAction = true;

    /**
     * Lowercases "Audio" and appends a suffix, so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable when the shared checker finds it for the "material" key.
        return parentChecker.isReachable(this, "material");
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio305476_activity_title);
    }

    /**
     * True only while the service is bound, this activity has a playlist, and the service's
     * playlist counts as the same by isSameAs. The seek bar, the play/pause buttons, prev/next and
     * AudioServiceReceiver all gate on it, so a service playing some other playlist never drives
     * this screen.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

/* ------------------------------------------------------------------------------------------------------------------------
 * Activity lifecycle events
*/
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets the content view through setContentView(), so the view lookups below
        // can find audio_main's children.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio305476_activity_title);

        // When the layout has a music_controls stub, it is inflated with the music_controls
        // layout. An inflation that returns null hides the stub instead.
        ViewStub stubMusicControls = (ViewStub) findViewById(R.id.music_controls);
        if (stubMusicControls != null) {
            stubMusicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stubMusicControls.setInflatedId(View.NO_ID);
            View inflated = stubMusicControls.inflate();
            if (inflated == null) {
                stubMusicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated, because their ids live in the
        // inflated controls. Each control that is missing from the layout is simply skipped.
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

        // setHasFixedSize(true) tells the RecyclerView that adapter changes do not alter its own
        // size, so notifyDataSetChanged does not force a new measure of the list.
        playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
        playlistRecycler.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(playlistLayoutManager);

        // defaultColor is only resolved when it still holds the -1 marker.
        if (defaultColor == -1) {
            defaultColor = ColorResolver.resolve(this);
        }

        boolean playlistLoading = false;
        // Restores what onSaveInstanceState wrote, so the keys here must match the keys there
        // exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A track-info fetch that was still running when the old instance died is treated as a
            // pending load, which forces the zero age limit below.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                playlistLoading = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Goes through setTrackTitle, so statusText is set again and the title view shows the
            // restored text before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh spinner state and expandability survive recreation. onCreateOptionsMenu
            // uses refreshPending and refreshVisible when it rebuilds the menu.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh creation may autoplay. A recreated activity leaves the service as it is.
        needsInitialLoad = savedInstanceState == null;

        // If the manager is already loading, for example across a rotation, no new load is
        // started. Its broadcast to PlaylistManagerReceiver will deliver the playlist.
        if (!Audio305476_PlaylistManager.isLoading(this)) {
            // Expandability is judged from the track-type and track-file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305476_track_types, R.array.Audio305476_track_files);
            if (playlistExpandable) {
                refreshVisible = true;

                long autoLoadAge;
                // The age limit is passed to the manager: 0 when a track-info dialog is being
                // restored or fetched, and otherwise 24 h, which is 24 * 60 * 60 * 1000 =
                // 86,400,000 ms.
                if (showingTrackInfo || playlistLoading) {
                    autoLoadAge = 0;
                } else {
                    autoLoadAge = 24 * 60 * 60 * 1000L;  // 24 hrs
                }

                // Load from file
                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305476.PlaylistManager.action.LOAD", null, this, Audio305476_PlaylistManager.class);
                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                // PlaylistManagerReceiver handles both, and the second starts expandPlaylist.
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305476_playlist.json");
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", autoLoadAge);
                startService(intent);
            } else {
                // Initialize from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built at once from the title, file, description and
                // type arrays. It uses the same id string that expandPlaylist uses.
                expander.playlistId = "Audio305476/playlist_788346_504518_305476";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio305476_track_files, R.array.Audio305476_track_titles, R.array.Audio305476_track_descriptions,
                        R.array.Audio305476_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from preferences, so a rebuilt playlist keeps the user's last
                // shuffle and repeat choice.
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                // Creates the adapter. In a fresh instance audioService is still null here, so
                // updateRecycler cannot autoplay yet and that decision falls to
                // onServiceConnected.
                updateRecycler();
            }
        } else {
            // The manager is busy. On a fresh start expandability is worked out here, while a
            // recreated instance keeps the values it restored.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio305476_track_types, R.array.Audio305476_track_files);
                refreshVisible = playlistExpandable;
            }

            // An expansion in progress shows the refresh action as busy. If the menu does not
            // exist yet, this only sets refreshPending.
            if (Audio305476_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Connection to the player service. Binding starts in onStart and in playTrackAt, and
        // unbinding happens in onStop.
        playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The binder carries the service through its serviceReference, and get() yields
                // the running instance.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;

                // updateSeekBar runs first. The pause check halts any blinking left from an
                // earlier Stopped or Preparing broadcast.
                updateSeekBar();
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    stopBlinking();
                }

                // There are three cases. An empty service playlist is replaced by this one without
                // autoplay. A service holding the same playlist has its instance adopted here, so
                // activity, adapter and service share one current index and state. A service on a
                // different playlist is left untouched.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // The first track is autoplayed only on a fresh start with no saved state, and
                    // only once. updateRecycler clears the same flag if it gets there first. As
                    // there, a service playing or paused on this same playlist is left alone.
                    if (needsInitialLoad) {
                        if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                            playTrackAt(0);
                        }
                        needsInitialLoad = false;
                    }
                }

                // Updates the shuffle and repeat icons from the stored modes now that the service
                // is known.
                refreshIndicators();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared. audioService keeps its old reference until onDestroy.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Switches the cache service to this activity's cache file as soon as it connects.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheServiceBound = true;
                audioCacheService.switchCache("Audio305476_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                audioCacheService = null;
                // Drops the pending loader along with the service, because it has nothing to load
                // through any more.
                pendingLoader = null;
            }
        };

        // Each tick flips currentTimeView between VISIBLE and INVISIBLE. Because visible starts
        // false, the first tick hides the label.
        blinker = new BlinkTimer(new Runnable() {
            private boolean visible = false;

            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (visible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    visible = !visible;
                }
            }
        });

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        // The current display rotation is stored in displayRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch color.
        applyThemeColors(-1);
    }

    /**
     * -1 until onCreate reads the rotation from the default display.
     */
    private int displayRotation = -1;

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // With managed dialogs, each id is created once and reused until removeDialog, and
        // onPrepareDialog runs before every showing.
        Dialog dialog;
        ProgressDialog progress;
        switch (id) {
            case CURRENT_TRACK_INFO_DIALOG_ID:
                // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach the
                // dialog's children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                    new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both the OK button and a cancel clear the flag, so the dialog is
                                // not shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case TRACK_INFO_DIALOG_ID:
                // Cancelling the progress dialog aborts the fetch and forgets the item.
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // removeDialog discards the managed instance, so the next request builds a
                        // fresh progress dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_DIALOG_ID);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills five sections. Each section after the title is shown with its heading and divider
        // only when its string is non-empty, and hidden together with them otherwise.
        if (id == CURRENT_TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView contentView;

                contentView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (contentView != null) {
                    // A missing or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        contentView.setText(trackInfoTitle);
                    } else {
                        contentView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, shoutcast and description all follow this same show-or-hide
                // pattern.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoArtist);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoAlbum);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoYear);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoShoutcast);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoDescription);
                        contentView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text has been
                            // laid out. Scrolling before layout would have no range to move
                            // within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_DIALOG_ID) {
            // Preparing the progress dialog is what starts a fetch, so each showing of it starts
            // its own task.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A live stream is only fetched when its uri differs from lastBadHtml. Otherwise
                // empty metadata is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewStatus(item.uri)) {
                        trackInfoItem = item;
                        // The callback routes the stream result back to this activity for this
                        // item.
                        StreamTrackInfoTask task = new StreamTrackInfoTask(new Audio305476TrackCallback(this, item));

                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Non-stream items get metadata from the file. Assets are read through a file
                    // descriptor and anything else by its uri.
                    trackInfoItem = item;
                    TrackInfoListener listener = new Audio305476TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetName = item.uri;

                            // A non-empty playlist folder is prefixed to the asset name. For
                            // example, folder "f" and uri "a.mp3" open "f/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            task.execute(getAssets().openFd(assetName));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared, and the
                            // dialog removal and error toast are posted so they run after the
                            // current showDialog call has finished.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_DIALOG_ID);
                                        showToast(getString(R.string.error_track_info_not_found, item.title));
                                    }
                                });
                            }
                        }
                    } else {
                        // A remote item is fetched by passing its uri to the task.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // There is no item to describe, so the progress dialog is closed and an error
                // toast is shown, both posted.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_DIALOG_ID);
                            showToast(getString(R.string.error_could_not_get_selected_item));
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettingsPermission uses for the system settings
        // screen. If writing is now allowed, the saved request continues to the storage permission
        // step, and otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The play mode is read again on every start, so a changed preference takes effect when
        // the user returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The START intent carries PLAYER_TYPE 0. audioServiceBinding is set before binding so
        // that a second start during the pending connection does not bind again.
        if (!serviceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The flag is set straight after bindService. This makes onStop unbind even if
        // onServiceConnected never ran.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheServiceBound = true;
        }

        // Each receiver is registered only while its field is null, and onStop nulls them again,
        // so every start registers each receiver once.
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
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305476.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305476.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305476.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service is not bound yet, this only disables the seek bar. onServiceConnected
        // fills it in later.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written to its file on each stop, unless a save is already
        // running.
        if (playlistExpandable && !Audio305476_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stops a running cache sync before the services it uses are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even if the connection is only pending, and clears both flags so the next
        // onStart binds anew.
        if (serviceBound || audioServiceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            audioServiceBinding = false;
        }

        // The cache service reference is dropped at once here, while the player service reference
        // lives on until onDestroy.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // With these nulled, setTrackTitle and updateSeekBar look the views up again, and
        // updateSeekBar also refreshes the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Collapses the busy refresh action and clears refreshPending.
        hideRefreshAction();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll position and the playlist's state and current track on every
        // pause.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance was handed over. onPause clears this mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A fetch that is still running is cancelled so it cannot post dialog work to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        stopBlinking();
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only when present, which matches the non-null check in onCreate.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the result dialog is open, because trackInfoView
        // exists only after that dialog has been created.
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

        // These three flags let the recreated menu restore the refresh item and its busy state.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshVisible);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

/* ------------------------------------------------------------------------------------------------------------------------
 * Toolbar and menus
*/

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int controlColor) {
        // -1 means no status bar color was supplied, and then the controls keep their background.
        // A control color of -1 makes applyThemeColors fall back to the theme.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(controlColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced onto the toolbar with its own icon. When it is disabled, it is
        // removed from the menu.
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

        // The refresh item stays only while refreshVisible is set. A spinner that was requested
        // before the menu existed is started now.
        if (refreshVisible) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the menu to the base class with the same inflater and false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                menuItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null) {
                int repeatModeItem;

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Checks the submenu entry matching the stored repeat mode. An unknown mode checks
                // "off".
                switch (repeatMode) {
                    case OFF:
                        repeatModeItem = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatModeItem = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeItem = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatModeItem = R.id.repeat_mode_off;
                        break;
                }

                menuItem = submenu.findItem(repeatModeItem);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This menu entry always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Shuffle choices return unhandled, so the base class also receives the selection
            // after the mode has been changed here.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            // A repeat choice is applied only while a playlist exists. Without one it is passed on
            // to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.share: {
                String shareText = "";
                // The share text prefers the service's current track and never shares the "no
                // track" placeholder title. A web address is appended after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                // When nothing could be described, the share text names the activity title.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, getString(R.string.Audio305476_activity_title));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);

                break;
            }

            case R.id.refresh: {
                // Saves the scroll position and state first, then rebuilds the playlist through
                // the manager, which also starts the busy refresh action.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        // Items not handled here go on to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index that onCreateTrackContextMenu put there, and the
        // group id chooses the action, so trackNum is the id itself.
        final int id = menuItem.getItemId();
        final int trackNum = id;
        boolean handled = true;

        // An id of -1 carries no track and goes straight to the base class.
        if (id != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1, 2 and 3 set a ringtone, notification or alarm sound. Each needs the
                // system write-settings right first and then the storage permission, and the group
                // number doubles as the permission request code that onRequestPermissionsResult
                // switches on.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackNum);
                        } else {
                            requestWriteSettingsPermission(1, trackNum);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackNum);
                        } else {
                            requestWriteSettingsPermission(2, trackNum);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackNum);
                        } else {
                            requestWriteSettingsPermission(3, trackNum);
                        }
                    }
                    break;
                }
                case 6: {
                    // Storing the item and then showing the progress dialog makes onPrepareDialog
                    // start the matching fetch.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackNum);
                        if (item != null) {
                            item.type.isLiveStream();
                            trackInfoItem = item;
                            showDialog(TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                }
                case 4: {
                    // Shares the chosen track's description as plain text. A missing item or
                    // playlist shows an error toast instead.
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackNum);
                            if (item != null) {
                                String shareText = describeTrack(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ColorResolver.resolve(this, defaultColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the chosen track.
                case 14: {
                    playTrackAt(trackNum);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(trackNum);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 11: {
                    // Group 11 downloads with autoplay on, group 12 with autoplay off. Live
                    // streams and non-cacheable items are skipped. Without a bound cache service,
                    // the download is requested by intent.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackNum);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", item.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackNum);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", item.uri);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service. There is no intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(trackNum);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 16: {
                    // Pause (16) and stop (17) act only when the chosen track is the current one
                    // in the service's same playlist.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: {
                    // Group 18 rewinds: the current track seeks to 0, and the cached size of the
                    // item is reset to 0. For any other track only the size is reset, and that
                    // also needs the cache service. The list is redrawn only if something changed.
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(trackNum), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackNum), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Group 19 deletes the cached file, through the bound service if there is one
                    // and otherwise by intent.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackNum);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.uri);
                            } else {
                                Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = false;
                    break;
                }
            }
        } else {
            handled = false;
        }

        // Unhandled selections go to the base class, and handled ones return true at once.
        if (!handled) {
            handled = super.onContextItemSelected(menuItem);
        } else {
            return true;
        }

        return handled;
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int menuIndex) {
        // Invalid indices get no menu at all. Every item added uses the track index as its id,
        // which onContextItemSelected reads back as trackNum.
        if (playlist != null && playlist.isValidIndex(menuIndex)) {
            AudioItem item = playlist.getItem(menuIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, menuIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, menuIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, menuIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, menuIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, menuIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean canWriteSettings() {
        // The write-settings right is checked at runtime only from API 23 (M) on. Earlier versions
        // always report true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)? Settings.System.canWrite(this) : true;
    }

/* ------------------------------------------------------------------------------------------------------------------------
 * User interface events
*/

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;

            if (id == R.id.play) {
                // Play hands this playlist to the service and starts the play action at the
                // playlist's current index, or at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go through the service.
                // Otherwise only the local selection moves and the list is redrawn, and without a
                // playlist an error toast is shown.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF and toasts
                // the new mode.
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
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types from the context menu. The track comes from
        // pendingTrackIndex, which requestStoragePermission stored before asking.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        /* flag this as handled */
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackNum) {
        // The request is kept in the pending fields, because the system settings screen returns
        // through onActivityResult with code 50 and nothing else.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackNum;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings page for this package only.
                                // Declining or cancelling clears the pending request.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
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
                }
        );
    }

    /**
     * The pending fields are set first, because the permission result arrives later in
     * onRequestPermissionsResult and is read from them there.
     */
    private void requestStoragePermission(final int requestCode, final int trackNum) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackNum;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals requestCode at this point, so
                                        // the result is routed to the same sound type.
                                        ActivityCompat.requestPermissions(Audio305476.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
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
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1: {
                    setAsSound(trackNum, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(trackNum, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(trackNum, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            /* flag this as handled */
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons, and it tells them apart by the which argument. Dismissing
     * the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onChooseListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onChooseListener)
                .setNegativeButton(android.R.string.cancel, onChooseListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the cache service's per-item state in line with the player on a background thread. It
     * reads the activity's fields directly, so activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio305476 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Nothing is done without both a playlist and a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When the cache is enabled and the item's file still exists, the complete flag is
                // kept.
                boolean ignoreUnusedFiles = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, each item is compared against an
                    // empty item instead of the service's current one.
                    AudioItem serviceItem = playingPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Sync the cache state of each playlist item with the player state
                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean isCurrentItem = item.isSameAs(serviceItem);

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A complete flag is cleared unless the cache is enabled and the
                                // file is present. For example, with the cache enabled and the
                                // file deleted, complete becomes false.
                                if (cacheItem.complete && !(ignoreUnusedFiles && activity.isCached(uri))) {
                                    activity.audioCacheService.setItemComplete(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when auto-download is on, but
                                // live streams and non-cacheable items do not.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state left on an item that is no
                                    // longer current becomes STOPPED.
                                    if (!playingPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if (playingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Clear the complete flag of cached items whose files are no longer usable
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.containsItem(uri)
                                    && activity.audioCacheService.getCacheItem(uri).complete
                                    && !(ignoreUnusedFiles && activity.isCached(uri))) {
                                activity.audioCacheService.setItemComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed for the untyped AsyncTask and unboxed again in onPostExecute.
            return new Boolean(changed);
        }


        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and some item state
            // changed.
            if (!isCancelled() && changed && activity.playlistRecycler != null) {
                RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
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

    /**
     * Handles the manager's replies. A loaded or expanded playlist replaces the current one and is
     * synced with the player service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305476.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because it compares the service's
                // playlist with the old one.
                boolean updateServicePlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(Audio305476.this.playlist));

                // The stored modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = Audio305476.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio305476.this.loadShuffleMode();

                Playlist newPlaylist = Audio305476_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio305476.this.playlist = newPlaylist;
                    Audio305476.this.playlist.repeatMode = repeatMode;
                    Audio305476.this.playlist.shuffleMode = shuffleMode;
                    // Aligns the new playlist's current index and state with the service, then
                    // hands it to the service.
                    updatePlaylistFromService(Audio305476.this.playlist);

                    Audio305476.this.updateRecycler();
                    Audio305476.this.refreshIndicators();
                    // Writes the loaded playlist straight back to its file.
                    savePlaylist();

                    // The service gets the new playlist only if it had none or was holding the old
                    // one.
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(Audio305476.this.playlist);
                        audioService.startIndex = 0;
                    }
                    Audio305476.this.updateSeekBar();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                }

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist could be loaded from the file, so it is built again from the
                // resource arrays.
                expandPlaylist();

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305476.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateServicePlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(Audio305476.this.playlist));

                Playlist.RepeatMode repeatMode = Audio305476.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio305476.this.loadShuffleMode();

                Playlist newPlaylist = Audio305476_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio305476.this.playlist = newPlaylist;
                    Audio305476.this.playlist.repeatMode = repeatMode;
                    Audio305476.this.playlist.shuffleMode = shuffleMode;
                    updatePlaylistFromService(Audio305476.this.playlist);

                    Audio305476.this.updateRecycler();
                    Audio305476.this.refreshIndicators();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(Audio305476.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The busy refresh action ends even if the manager returned no playlist.
                Audio305476.this.hideRefreshAction();

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305476.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305476.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status must be a PlaylistStatus name, since valueOf throws on any other
                    // string. Only ERROR_EXPANDING stops the refresh action.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio305476.this.hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the player service's broadcasts into the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (isPlayingPlaylist()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);

                    // The state extra must be a PlaybackState name, since valueOf rejects anything
                    // else.
                    AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
                    switch (playState) {
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            stopBlinking();
                            break;
                        }

                        case Paused: {
                            updatePlayPauseButtons(false);

                            stopBlinking();
                            break;
                        }

                        // Stopped resets the seek bar, shows play, starts blinking the time, and
                        // blanks the title unless it already shows the no_track placeholder.
                        case Stopped: {
                            resetSeekBar();

                            updatePlayPauseButtons(false);

                            startBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        // Preparing shows the service's text and the pause button, and blinks a
                        // zeroed time until playback begins.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            startBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        }

                        default:
                            break;
                    }

                    // The list is redrawn after every state change so the rows can show the new
                    // state.
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same unit as the duration that updateSeekBar uses
                        // as the seek bar's maximum.
                        int pos = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);

                        setCurrentTime(TimeFormatter.format(pos));
                    }

                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder. While the service is stopped, new
                    // text is blanked whenever the title already shows something other than that
                    // placeholder.
                    if (status == null || status.length() == 0) {
                        status = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                status = "";
                            }
                        }
                    }
                    setTrackTitle(status);

                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
                    /* Do nothing */

                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, for example RecyclerView's -1 for no position.
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are present. For example, title
     * "T", artist "A" and album "B" give "T (A, B)", and a web address is appended after a space.
     * Without a title the uri alone is used. The result always goes through the listening_to
     * format.
     */
    private String describeTrack(AudioItem item) {
        String text = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            text = item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // For example, only a year gives "T (Y)", and an artist with a year but no album gives
            // "T (A, Y)".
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

            if (item.hasUrl()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }

        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            text = item.uri;
        }

        return getString(R.string.listening_to, text);
    }

/* ------------------------------------------------------------------------------------------------------------------------
 * Miscellaneous private and/or UI methods
*/

    private void updatePlayPauseButtons(boolean playing) {
        // The playing state only counts while the service plays this playlist. Exactly one of play
        // and pause is visible when both exist.
        playing = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrackAt(int index) {
        if (playlist != null) {
            // The playlist's current index is set first, so both the adapter and the service see
            // the chosen track.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
        // The item comes from the adapter. Without an adapter or an item at that index nothing
        // plays.
        AudioItem item = adapter != null? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // Autoplay is switched off, and the PLAY intent names the index explicitly.
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", index);
                startService(intent);

                // Nulling the title view makes the next updateSeekBar refresh the title from the
                // service.
                trackTitleView = null;
                // If not yet bound, the same intent is used to bind. onServiceConnected then
                // updates the seek bar, and otherwise it is updated right away.
                if (!serviceBound) {
                    audioServiceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void updateSeekBar() {
        // Looked up on every call, because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Disabled unless the service plays this playlist, so a user drag cannot seek another
            // playlist.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);

            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The maximum is the track duration, so progress and position share one unit.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int seekPosition = audioService.getPosition();
                    // A position or duration of -1 shows "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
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

                    // While playing, progressUpdater is scheduled one second (1000 ms) later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. Only user drags seek, and only while the
                // service plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Refreshes the position every 1000 ms and reschedules itself only while the service is
     * playing. It stops when the service or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so saved state and comparisons
        // still see the latest text.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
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

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            // The stored name defaults to SEQUENTIAL. The playlist, the service and SEQUENTIAL are
            // used in that order only when no preferences object is returned.
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            // Same scheme as loadShuffleMode, with OFF as the default.
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private void refreshIndicators() {
        // Both icons are redrawn from the stored modes rather than from the playlist.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        updateShuffleIndicator(shuffleMode);

        Playlist.RepeatMode repeatMode = loadRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reshuffles the local playlist at once.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only when its order differs from the local
                // one. When both share one instance, as after onServiceConnected adopts the
                // service's playlist, the local shuffle has already reordered it and it is not
                // shuffled twice.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next loadShuffleMode reads the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The mode is applied to the service and the playlist, shown on the indicator, then
            // stored.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void startBlinking() {
        // Blinking needs the time label to have been looked up already. The label is made visible
        // as the blinking starts.
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
        // The label is left visible whichever phase the blinker had reached.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void savePlaybackState() {
        if (playlistLayoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that is stored as 0.
            int firstVisibleItem = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            // This uses the activity's own preferences, not the named modes file. updateRecycler
            // reads listIndex back.
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor edit = sp.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // The playlist's state and current index are stored only when a playlist
                        // exists.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isCached(String uri) {
        // Counts as cached only when the cache service is bound, the uri is non-empty, and a file
        // exists at the path the service gives for it.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    private boolean hasTelephony() {
        // Defaults to true, so a missing TelephonyManager still counts as telephony. Only
        // PHONE_TYPE_NONE makes it false.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    private boolean isNewStatus(String status) {
        // A null uri is never new.
        return status != null && !status.equals(lastBadHtml);
    }

    private void updateRecycler() {
        if (playlistRecycler != null) {
            // The adapter is created once, and later calls only give it the current playlist.
            if (playlistRecycler.getAdapter() == null) {
                PlaylistAdapter adapter =
                        new PlaylistAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio305476);
                playlistRecycler.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                // Scrolls back to the position savePlaybackState stored, or to 0 if none was
                // stored.
                int listIndex = sp.getInt("listIndex", 0);
                if (playlistLayoutManager != null) {
                    playlistLayoutManager.scrollToPosition(listIndex);
                }
            }

            // Autoplay needs a fresh start, a playlist and a bound service, and it is attempted
            // once.
            if (needsInitialLoad && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameAsService = playlist.isSameAs(servicePlaylist);

                // Plays track 0 if the service is stopped, or paused on a different playlist.
                // Unlike onServiceConnected, a service that is playing another playlist is not
                // interrupted here.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(0);
                }

                needsInitialLoad = false;
            }
        }
    }

    private void updatePlaylistFromService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.prepare();
                // When the service's playlist already matches, only the playback state is copied.
                if (!servicePlaylist.matches(this.playlist)) {
                    // A service on a different playlist is left as it is, and the method returns
                    // before handing it this playlist.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    int newPlaylistIndex = servicePlaylist.getCurrentIndex();

                    // The service's current index is trusted only if its item is the service's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // first by item and then by uri.
                    if (newPlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newPlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newPlaylistIndex = playlist.indexOf(serviceItem);
                            if (newPlaylistIndex == -1)
                                newPlaylistIndex = playlist.indexOfUri(serviceItem.uri);
                        } else {
                            newPlaylistIndex = -1;
                        }
                    }

                    // Only a valid index is applied, so a track missing from the new playlist
                    // leaves the current index unchanged.
                    if (playlist.isValidIndex(newPlaylistIndex)) {
                        playlist.setCurrentIndex(newPlaylistIndex);
                    }
                }

                // The new playlist takes over the service's playback state.
                playlist.playbackState = audioService.getState();
            }

            // The service receives the given instance, so later changes to the activity's playlist
            // reach it too.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305476.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305476_PlaylistManager.class);

        // Seeds the manager with a playlist built without adding tracks, carrying the id and the
        // stored modes. The manager fills it from the resource arrays passed below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305476/playlist_788346_504518_305476";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio305476_PlaylistManager.setCurrentPlaylist(expander.build());

        // The resource ids of the four track arrays go in the intent, and SAVE_AFTER_EXPANDING
        // asks for the result to be written to the playlist file.
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305476_track_files);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305476_track_titles);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305476_track_descriptions);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305476_track_types);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305476_playlist.json");
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the busy refresh action until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        showRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305476.PlaylistManager.action.SAVE", null, this, Audio305476_PlaylistManager.class);
        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305476_playlist.json");
        // The playlist itself reaches the manager through its static current playlist, while the
        // intent carries only the file name.
        Audio305476_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void applyThemeColors(int foregroundColor) {
        // -1 takes the primary color of the toolbar theme. Any other value is used as given.
        // Without a theme resource, shuffleColor keeps its previous value.
        if (foregroundColor == -1) {
            int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                shuffleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResourceId));
            }
        } else {
            shuffleColor = foregroundColor;
        }
        activeColor = shuffleColor;

        // activeColor is the theme's secondary color, with shuffleColor passed in as its fallback
        // argument.
        int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResourceId), shuffleColor);
        }

        ImageView prevButton;
        ImageView nextButton;

        // The views are looked up again here rather than through the cached fields, so they are
        // tinted even before those fields are set.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(shuffleColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(shuffleColor);
        }
        prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start out in activeColor. updateShuffleIndicator and
        // updateRepeatIndicator switch an indicator to shuffleColor when its mode is on.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(shuffleColor);
        }
    }

    private void showRefreshAction() {
        // If the menu is not built yet, refreshPending defers the expansion to
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Always clears the pending flag, so a menu created later does not start the spinner.
        refreshPending = false;
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Empty text shows no toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE keeps the current drawable and only retints it. SEQUENTIAL and any other
            // mode reset the shuffle icon in activeColor.
            switch (shuffleMode) {
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS end up in shuffleColor,
            // while OFF and any unknown mode use activeColor.
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setAsSound(int position, int permitted) {
        // External storage must be mounted, and otherwise a toast names the sound type that could
        // not be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem item =
                        playlist.isValidIndex(position)? playlist.getItem(position) : null;

                if (item != null) {
                    // Live streams cannot become sounds, and a ringtone is refused on devices
                    // without telephony.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(permitted)), Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() && permitted == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the
                        // RingtoneManager type. Its RINGTONE_SET or ERROR broadcast goes to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", permitted);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(permitted)), Toast.LENGTH_LONG).show();

        }
    }

    private String getSoundTypeName(int type) {
        String name;

        // Only the three RingtoneManager types have names. Any other value throws
        // IllegalArgumentException, and setAsSound is only ever called with these three.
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

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        // The fetch is over, so its task and item are cleared before the UI work is posted.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // The fetch callbacks call this, so dialog changes are posted to the main thread: the
            // progress dialog is removed, the strings are filled, and the result dialog opens
            // scrolled to the top.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Audio305476.TRACK_INFO_DIALOG_ID);
                    Audio305476.this.applyTrackInfo(item, trackMetadata);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Audio305476.CURRENT_TRACK_INFO_DIALOG_ID);

                    // Empty metadata is detected by identity with the shared empty instance. Its
                    // uri then becomes lastBadHtml, so asking again for that stream skips the
                    // fetch.
                    if ((trackMetadata == null || trackMetadata == TrackMetadata.empty()) && isNewStatus(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    private void applyTrackInfo(AudioItem item, TrackMetadata trackMetadata) {
        // null or the shared empty instance gets only the item's title, with the shoutcast section
        // empty.
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String sep = System.getProperty("line.separator");

            String temp = trackMetadata.getSongTitle();
            // A non-empty song title is added below the item title after a blank line.
            if (temp.length() > 0) {
                trackInfoTitle = item.title + sep + sep + temp;
            } else {
                trackInfoTitle = item.title;
            }

            // The shoutcast text has five lines: online when status is non-zero and offline
            // otherwise, then current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            trackInfoShoutcast = (trackMetadata.status != 0? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    + sep + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners)
                    + sep + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners)
                    + sep + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners)
                    + sep + getString(R.string.metadata_bitrate, trackMetadata.bitrate);

        } else {
            trackInfoTitle = item.title;

            trackInfoShoutcast = "";
        }

        // Artist, album and year are always emptied, so onPrepareDialog hides those sections, and
        // the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
}
