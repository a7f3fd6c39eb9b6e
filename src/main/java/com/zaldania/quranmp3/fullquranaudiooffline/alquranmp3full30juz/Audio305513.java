/*
 * Runs an audio player screen that lists a playlist built from resource arrays and controls
 * playback through a bound audio service. When the track list is expandable, a playlist-manager
 * service loads, expands or saves the playlist as JSON, and its broadcast replies swap in the new
 * instance. Otherwise the playlist is built at once in onCreate. Services and receivers are bound
 * and registered in onStart and released in onStop. The playback service's broadcasts drive the
 * title, seek bar, play and pause buttons and the blinking paused time. Shuffle and repeat modes
 * live in shared preferences and are copied into the activity's playlist and the service's
 * playlist, and track context menu items dispatch track info, sharing, cache downloads and the
 * ringtone permission flow.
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
 * The activity is its own click listener for the player buttons and receives row clicks and row
 * context-menu creation from the PlaylistAdapter it builds in refreshPlaylistAdapter. Most state
 * lives in fields that the service connections, the receivers and the lifecycle callbacks all read
 * and write, so the order of onStart, onServiceConnected and the playlist broadcasts matters.
 */
public class Audio305513 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    // constants
    private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    /**
     * Context menu group ids. A row's context menu item carries its playlist position as the item
     * id and one of these as the group id, and onContextItemSelected switches on the group id, so
     * each value must stay distinct from the others.
     */
    private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ID_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_ID_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY_ALL = 15;
    private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_ID_RESTART = 18;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE_DOWNLOAD = 19;
    /**
     * Ids for the managed dialogs. showDialog builds each one through onCreateDialog the first
     * time it is shown and runs onPrepareDialog on every show until removeDialog discards it.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
    /**
     * Codes 1 to 3 serve twice: they are the permission request codes passed to
     * requestPermissions, and they pick the ringtone type in requestRingtonePermission and
     * onRequestPermissionsResult. Code 50 marks the return from the system write-settings screen
     * in onActivityResult.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_SYSTEM_SETTINGS = 50;

    private static boolean initialized = true;
    /**
     * Shared across all instances and used only by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Holds the last swatch color passed to onToolbarSwatchReady; the music controls background is
     * painted with it.
     */
    private int toolbarColor;

    /**
     * Registered in onStart for the ringtone service's set and error actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set back to null in onStop, so each is registered at most once per start
     * and stop cycle.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;


    /**
     * Receives the replies of the playlist manager service, which this activity starts with the
     * LOAD, EXPAND and SAVE intents. A loaded or expanded playlist replaces the activity's
     * playlist and is handed to the service. A failed load falls back to expandPlaylist, and an
     * expand error only stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED answers the LOAD request sent from onCreate. The loaded playlist is read from
            // the manager's static current playlist, not from the intent.
            if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305513.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // saved playlist has been loaded
                boolean musicPlaying = true;
                // Because && binds tighter than ||, this reads: no service, or the service holds a
                // playlist that differs from the current one. A service whose playlist is null
                // therefore leaves musicPlaying true. It is computed before the playlist field is
                // replaced, because the comparison must use the old instance.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    musicPlaying = false;

                // save existing shuffle and repeat modes
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // The modes come from shared preferences, not from the loaded playlist, so the
                // user's stored choice overrides whatever the saved playlist carried.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // retrieve playlist returned from playlist manager
                Playlist temp = Audio305513_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current playlist, adapter and service untouched.
                if(temp != null) {
                    playlist = temp;
                    // restore shuffle and repeat modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateServicePlaylist reads the playlist field, which has just been set to
                    // the new instance, and keeps the item the service is playing selected in it.
                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateIndicators();

                    // save loaded playlist
                    savePlaylist();

                    // When musicPlaying is true, the service receives the new instance a second
                    // time here, after the adapter, indicators and save request have been handled.
                    if(musicPlaying) {
                        // the service was playing the loaded playlist, so just hand it the new instance
                        audioService.setPlaylist(playlist);
                        // startIndex is reset to 0 every time this activity hands the service a
                        // playlist, here and in the other hand-over paths.
                        audioService.startIndex = 0;
                    }

                    // Re-reads duration and position from the service and enables the seek bar
                    // only if the service is on this playlist.
                    updateSeekBar();

                    // if we're playing a paused track of this playlist, restore its blinking position
                    if(audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A paused track keeps its time display blinking after the swap, just as
                        // onServiceConnected does when it finds the service paused.
                        startBlinking();
                    }
                }
            }
            else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // saved audio playlist was not loaded
                expandPlaylist();
            }
            else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305513.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // new playlist has been successfully expanded
                boolean musicPlaying = true;
                // Same test as in the LOADED branch, run before the playlist field is replaced.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    musicPlaying = false;

                // save existing shuffle and repeat modes
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // retrieve playlist returned from playlist manager
                Playlist temp = Audio305513_PlaylistManager.getCurrentPlaylist();
                if(temp != null) {
                    playlist = temp;
                    // restore shuffle and repeat modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateIndicators();

                    // Unlike the LOADED branch, no savePlaylist follows, because expandPlaylist
                    // asked the manager to save after expanding.
                    if(musicPlaying) {
                        // the service was playing the expanded playlist, so just hand it the new instance
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // the refresh action may have been spinning from the invocation earlier in expandPlaylist()
                collapseRefreshAction();
            }
            else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305513.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305513.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The ERROR broadcast carries the failure as an enum name in this extra; a missing
                // extra is ignored.
                String statusString = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // valueOf throws IllegalArgumentException if the string is not a
                    // PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            // the refresh action may have been spinning from the invocation earlier in expandPlaylist()
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    } // end of switch
                } // status was not null
            } // action was error
        }
    }


    /**
     * -1 means not yet resolved. onCreate resolves it once, and the share menu passes it back to
     * ColorResolver when building fallback share text.
     */
    int themeIndex = -1;
    /**
     * -1 in pendingRequestCode or pendingTrackIndex means no sound request is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Set together with pendingRequestCode before any dialog or permission request, because the
     * answers come back later through callbacks that carry no track position.
     */
    private int pendingTrackIndex = -1;
    /**
     * Last text written through setTrackTitle. It is saved and restored across recreation and
     * compared with the no_track string to decide whether a stopped player clears the title.
     */
    private String statusText;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so a new shuffle or repeat message replaces the
     * previous one instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Set from the return value of bindService in onStart and cleared in onStop or when the cache
     * service disconnects.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still refer to the
     * service after onStop unbinds. Nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested is set as soon as
     * bindService is called, which stops onStart and playTrackAt from binding twice while the
     * connection is still pending.
     */
    private boolean serviceBound = false;
    /**
     * onStop unbinds when either flag is set, then clears both so the next onStart binds again.
     */
    private boolean serviceBindRequested = false;
    /**
     * True while the track info dialog is meant to be visible. It is cleared by the dialog's OK
     * and cancel handlers, saved in the instance state, and makes onCreate request a zero max age
     * from the playlist manager.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info description. It is captured in onSaveInstanceState,
     * restored in onCreate and applied when the dialog is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is non-null from the context menu choice until
     * showTrackInfo or a cancel clears it, and it is saved as a parcelable so a recreated activity
     * can resume the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, if any. It is cancelled by the progress dialog's cancel handler
     * and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtmlUrl;	// most recently accessed URL that does not yield metadata
    private View trackInfoView;
    /**
     * These menu switches are given their values only here; the context menu builder and the
     * selection handler both read them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blink timer applies on its next tick.
     */
    private boolean blinkVisible = false;
    private CacheStatusTask cacheStatusTask;
    /**
     * Result of Playlist.isExpandable on the track type and track file arrays. It decides between
     * the playlist-manager path and building from resources, and whether onStop saves the
     * playlist.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state. Whichever of onServiceConnected and
     * refreshPlaylistAdapter first has both a playlist and a service makes the first-play decision
     * and clears it.
     */
    private boolean initialLoad;
    /**
     * Set when the activity retains a non-configuration instance and cleared in every onPause.
     */
    private boolean retainingInstance;
    /**
     * The options menu's refresh item, kept so the spinner can be expanded or collapsed later. It
     * is null before the menu is created or when refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was still null; onCreateOptionsMenu
     * starts the spinner once the item exists.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh item stays in the options menu; it is saved and restored with the
     * instance state.
     */
    private boolean refreshAvailable;
    /**
     * The playlist shown in the list. It may be replaced by the service's instance in
     * onServiceConnected or by the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private CacheLoader cacheStateHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * ARGB colors for the player controls, white with alpha 0xDF until applyToolbarColors computes
     * the theme or swatch colors.
     */
    private int accentColor = 0xDFFFFFFF, secondaryColor = 0xDFFFFFFF;
    /**
     * Built on the thread that constructs the activity and used to post dialog changes from
     * metadata callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * The connection for the playback service. On connect it reconciles the service's playlist
     * with this activity's playlist and may start the first track.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference, and the result is cast to
            // AudioService.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // The seek bar is refreshed before the playlists are compared, so its state reflects
            // the service as found.
            updateSeekBar();
            if(audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Example: the service already plays this same playlist from an earlier visit. The
                // activity then takes over the service's instance, so its current index and
                // playback state show in the list instead of the fresh copy.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // service has an existing playlist with items
                    if(playlist.isSameAs(servicePlaylist)) {
                        // use the service's instance of this playlist
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // service has no playlist or a playlist with no items, so give it this activity's playlist
                    audioService.setPlaylist(playlist);
                    // With an empty or absent service playlist, the activity's playlist becomes
                    // the service's and autoplay is turned off.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // on initial load, start playing the first track
                if(initialLoad) {
                    // Initial playback starts from whichever of onServiceConnected and
                    // refreshPlaylistAdapter first sees both a playlist and a bound service.
                    // Clearing initialLoad here keeps the other from starting track 0 a second
                    // time. As in refreshPlaylistAdapter, a service playing or paused on this same playlist is
                    // left alone.
                    if(audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }
            // The indicators are read from preferences, so they are right whichever branch ran
            // above.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the playback service, cast to AudioCacheService.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            // Points the cache service at this screen's own cache data file on every connect.
            cacheService.switchCache("Audio305513_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // All three are cleared so the context-menu handlers fall back to sending intents
            // instead of calling the service directly.
            cacheServiceBound = false;
            cacheService = null;
            cacheStateHelper = null;
        }
    };

    /**
     * Manages blinking of the current time view when audio is paused.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it. For example, a first tick with
            // blinkVisible false hides the time and sets true, so the next tick shows it again.
            if(currentTimeView != null) {
                if(blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Manages seek bar behavior during playback.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable reschedules itself every 1000 ms only while the service reports
            // playing, so pausing or stopping ends the chain and updateSeekBar starts it again.
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the time text then shows 0:00.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // post again while playing
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the controls and list, restores instance state, then either asks the playlist manager
     * for a saved playlist or builds the playlist from resources. The service bindings happen
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set activity title
        setToolbarTitle(R.string.Audio305513_activity_title);

        // The music controls layout is inflated into the stub's place only when the stub is still
        // in the content view.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null) {
            // The controls come from R.layout.music_controls regardless of what the stub declared.
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout instead of
            // receiving a new one.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedControls = viewStub.inflate();
            if(inflatedControls == null)
                viewStub.setVisibility(View.GONE);
        }

        // wire up controls
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // Each control is wired only if the inflated layout contains it, so a layout without prev
        // or next still works.
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);

        // setup recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // findViewById for R.id.recycler is used without a null check, so the content layout must
        // contain that RecyclerView.
        recyclerView.setHasFixedSize(true);
        // The layout manager is kept in a field because refreshPlaylistAdapter scrolls with it and
        // savePlaybackState reads the first fully visible row from it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // setup theme
        if(themeIndex == -1)
            themeIndex = ColorResolver.resolve(this);

        // restore state
        boolean restoringTrackInfo;
        // These keys must match the ones written in onSaveInstanceState, including the
        // LastBad7Html spelling.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restoring the last URL without metadata keeps a recreated activity from fetching
            // that stream again.
            lastBadHtmlUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track info fetch was in progress or its dialog was open; either way the
            // saved playlist is requested with a zero max age.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            // Pending and available refresh flags are restored so the spinner reappears once the
            // menu is rebuilt.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // indicate that we're in an initial load state
        initialLoad = savedInstanceState == null;

        // While the manager is still loading from an earlier instance, no new request is sent; its
        // broadcast will reach this instance's receiver after onStart registers it.
        if(!Audio305513_PlaylistManager.isLoading(this)) {
            // Recomputed on every creation that is not mid-load, replacing any restored value.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305513_track_types, R.array.Audio305513_track_files);
            if(playlistExpandable) {
                // indicate that we should turn on the refresh action
                refreshAvailable = true;
                // unless track info is being shown, a saved playlist older than one day is reloaded
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;

                // ask the playlist manager to load a saved playlist
                Intent playlistIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305513.PlaylistManager.action.LOAD",
                        null, this, Audio305513_PlaylistManager.class);
                // The manager reads and writes this JSON name; onStop, savePlaylist and
                // expandPlaylist use the same one.
                playlistIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                        "Audio305513_playlist.json");
                playlistIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                // The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
                // the not-loaded case leads to expandPlaylist.
                startService(playlistIntent);
            }
            else {
                // build the playlist from the resource arrays, using the shuffle and repeat modes stored with this activity
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same id string is used in expandPlaylist, so playlists built either way
                // carry one identity.
                builder.playlistId = "Audio305513/playlist_788346_504518_305513";
                // addTracks returns the expander that is configured and built below.
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio305513_track_files, R.array.Audio305513_track_titles,
                        R.array.Audio305513_track_descriptions, R.array.Audio305513_track_types);
                // Source, modes and owner class mirror what expandPlaylist sets on its builder.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // In this path the playlist exists as soon as onCreate returns, before any service
                // is bound.
                playlist = resourceBuilder.build();
                // playlist is available, so update adapter
                refreshPlaylistAdapter();
            }
        }
        else {
            // playlist manager is currently loading; set refresh action if we were previously refreshing
            if(savedInstanceState == null)
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Audio305513_track_types, R.array.Audio305513_track_files);
            // If a manager expansion is still running, the spinner resumes; the PLAYLIST_EXPANDED
            // or ERROR broadcast collapses it.
            if(Audio305513_PlaylistManager.isExpanding(this))
                expandRefreshAction();
        }

        // if user wishes to manipulate volume, the stream to control is the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AdManager.initialize();

        // The default display can be null, so the rotation is read only when one exists.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();

        // -1 makes applyToolbarColors take the accent color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }


    // runtime permission requests

    private boolean hasCellularPhone() {
        // A missing telephony service counts as having a phone, so the ringtone choice stays
        // available when the answer is unknown.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            // For example, a device whose phone type is PHONE_TYPE_NONE returns false, and the
            // ringtone item is neither offered nor set.
            if(phoneType == TelephonyManager.PHONE_TYPE_NONE)
                return false; // no cellular; can't set ringtone
            else
                return true;
        }
        // can't tell - return true in case there is a cellular connection
        return true;
    }

    /**
     * Second step of the sound flow, reached once write-settings access is available. It makes
     * sure storage write permission is granted, then sets the sound right away or waits for
     * onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        // Stored first because the rationale dialog and the permission result callback read these
        // fields instead of the arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // first, check if we have permission to write to the external storage
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // check whether we should explain why the permission is needed
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's Yes requests the permission with pendingRequestCode,
                // which equals requestCode unless another request has overwritten it meanwhile.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: // yes
                                // The grant or denial arrives in onRequestPermissionsResult under
                                // the same code, and that method performs the actual set.
                                ActivityCompat.requestPermissions(Audio305513.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                // set the ringtone after we get a response
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // no
                            default:
                                // clear the pending request code and ringtone type
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // clear the pending request code and ringtone type
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // Without a rationale the system prompt is shown directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // we do have the required permission so go ahead and save the tone to the specified sound type
            switch(requestCode) {
                // With permission already held, the request code picks the RingtoneManager type;
                // for example REQUEST_CODE_ALARM_SOUND becomes TYPE_ALARM.
                case REQUEST_CODE_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // clear out pending request and ringtone type
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step of the sound flow when system settings cannot be written. The user is asked to
     * confirm, then sent to the system write-settings screen, and onActivityResult resumes with
     * requestRingtonePermission if access was granted.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // Both buttons share one listener, and the which argument tells them apart.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: // yes
                        // go to system settings to enable permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                        // Request code 50 routes the return from the settings screen to
                        // onActivityResult.
                        startActivityForResult(intent, REQUEST_CODE_SYSTEM_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE: // no
                    default:
                        // clear the pending request code and ringtone type
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // clear the pending request code and ringtone type
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Decides whether onContextItemSelected can go straight to the storage step or must first send
     * the user to settings.
     */
    private boolean canWriteSettings() {
        // this permission only needs to be checked on Marshmallow or later...
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Marshmallow on, Settings.System.canWrite reports whether the user has granted
            // write-settings access to this package.
            return Settings.System.canWrite(this);
        } else {
            // ...and before that, permission is granted by default
            return true;
        }
    }

    /**
     * Completes a storage permission request by setting the pending track as the sound type that
     * matches the request code. For example, code 2 with a granted result calls setAsSound with
     * TYPE_NOTIFICATION for pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // if the request is cancelled, the result arrays are empty
        switch(requestCode) {
            case REQUEST_CODE_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes other than the three sound requests go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // clear out the pending request code and ringtone type
        pendingRequestCode = -1;
        // The pending request is cleared after every result, whatever the code or outcome.
        pendingTrackIndex = -1;
    }

    /**
     * Callback for result from activity that was launched for a result.
     *
     * @param requestCode	result request code
     * @param resultCode	success or failure of intent to get result
     * @param data			intent data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings return is handled here; every code still reaches super below.
        if(requestCode == REQUEST_CODE_SYSTEM_SETTINGS) {
            // check whether user has just returned from the system settings screen via the write settings permission
            if(canWriteSettings()) {
                // user granted permission, so continue with the storage permission
                if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
                // user did not grant permission, so clear out request code and ringtone type
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Called for every request code, after the settings case has been handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates activity-owned dialogs.
     *
     * @param id	dialog id
     * @return		created dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs. The content of the track info dialog is filled in
        // onPrepareDialog, which runs on every show.
        Dialog dialog = null;
        switch(id) {
            case DIALOG_TRACK_INFO_ID: {
                LayoutInflater infl = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = infl.inflate(R.layout.audio_track_info, null);
                // The dialog's title is a fixed string; the track title goes into the view's
                // title_text.
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Clearing the flag on OK or cancel keeps a recreated activity from
                        // treating the dialog as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                // The same dialog instance is reused until removeDialog discards it.
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO_ID: {
                // Shown while metadata is fetched; onPrepareDialog starts the fetch each time it
                // is shown.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the running task and removes the dialog, so the next request
                // builds a fresh one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Nothing is cleared when no task is running.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Prepares dialogs for display.
     *
     * @param dialogId	dialog id
     * @param dialog	dialog to prepare
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // For the track info dialog it copies the stored fields into the view. For the progress
        // dialog it starts the metadata fetch for pendingTrackInfoItem, so the fetch is tied to
        // showing that dialog.
        super.onPrepareDialog(dialogId, dialog);

        if(dialogId == DIALOG_TRACK_INFO_ID) {
            // The fields are filled only when showTrackInfo set showingTrackInfo before showing
            // the dialog, or when it was restored after recreation.
            if(showingTrackInfo && trackInfoView != null) {
                // set track info title
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    // An empty or null title shows the track_has_no_title string.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // view references used when hiding or showing Artist, Album, Year, etc.
                View heading, line;

                // set track info artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section follows one pattern: heading, divider line and text are
                // shown together only when the value is non-empty, otherwise all three are GONE so
                // no empty heading remains. applyTrackInfo sets artist, album and year to empty
                // strings, so those sections stay hidden for info gathered here.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                // set track info album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                // set track info year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                // set SHOUTcast info
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                // set description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // scroll description scroll view to previous position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll offset is applied only when the description section is shown.
                        if(scrollView != null) {
                            // Posting delays the scroll until the new text has been laid out;
                            // scrolling earlier would have no content height to move within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // trackInfoScrollY is read when the runnable runs, so a value
                                    // set by then is the one applied.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if(dialogId == DIALOG_GETTING_TRACK_INFO_ID) {
            // A local copy lets the callbacks below keep the item after the field is cleared.
            final AudioItem audioItem = pendingTrackInfoItem;
            if(audioItem != null) {
                // Live streams fetch stream metadata by URL; other items read tags from an asset
                // or a remote file.
                if(audioItem.type.isLiveStream()) {
                    // live stream
                    if(isNewTrackInfo(audioItem.uri)) {
                        // this is a new stream, so try to get its metadata
                        pendingTrackInfoItem = audioItem;
                        // The callback object receives the fetched metadata for this item.
                        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(new Audio305513TrackCallback(this, audioItem));
                        this.trackInfoTask = remoteTask;
                        // The task runs in the background; the callback later leads to
                        // showTrackInfo, which removes this progress dialog.
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                    else {
                        // this is the same stream that did not yield metadata
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                }
                else {
                    // pendingTrackInfoItem stays set during the fetch so a recreation in between
                    // can resume it.
                    pendingTrackInfoItem = audioItem;
                    TrackInfoListener callback = new Audio305513TrackInfoListener(this, audioItem);
                    // Asset items are opened from the APK through the asset manager; other
                    // non-stream items go to the remote task with their URI.
                    if(audioItem.isAsset()) {
                        // the audio item URL points to an asset in the apk, so open file descriptor on it
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        // The task is recorded before execute so cancel and onDestroy can reach
                        // it.
                        this.trackInfoTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String audioFolder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder audio and uri 001.mp3 give audio/001.mp3; a null or
                            // empty folder leaves the uri as the path.
                            String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which leads to the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch(IOException e) {
                            // unable to open the asset
                            e.printStackTrace();
                            // Clearing both fields first means a failed open leaves no fetch to
                            // cancel or resume.
                            this.trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The info dialog is still shown, built only from the
                                        // item's own title and description.
                                        showTrackInfo(audioItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Items that are neither live streams nor assets are read by URI with the
                        // remote task.
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(callback);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                });
            }
        }
    }

    /**
     * Determines whether track info is being asked for a URL other than the last one without metadata.
     *
     * @param url	audio item url
     * @return		true if url differs from the last url that did not yield metadata
     */
    private boolean isNewTrackInfo(String url) {
        // Example: with lastBadHtmlUrl equal to a stream's URL, asking for that stream again
        // returns false and the fetch is skipped. A null url also returns false.
        return url != null && !url.equals(lastBadHtmlUrl);
    }

    /**
     * Shows track info in dialog once it has been retrieved.
     *
     * @param audioItem		audio item whose info was retrieved
     * @param metadata		stream metadata, if any
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        // Called from the metadata callbacks and the fetch paths; the fields are cleared at once
        // and the dialog changes are posted to the handler's thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(handler != null) {
            // Posting runs the dialog changes on the handler's thread, after whatever is running
            // now.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    applyTrackInfo(audioItem, metadata);
                    // A fresh result always starts at the top of the description.
                    trackInfoScrollY = 0;

                    // show the dialog
                    showingTrackInfo = true;
                    // onPrepareDialog copies the fields set by applyTrackInfo into the view.
                    showDialog(DIALOG_TRACK_INFO_ID);

                    // Remembers a live stream that gave no metadata, so isNewTrackInfo skips
                    // fetching it next time. A URL that is already recorded is not written again.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && audioItem.type.isLiveStream() && isNewTrackInfo(audioItem.uri)) {
                        lastBadHtmlUrl = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Fills the track info fields from the audio item and its metadata.
     */
    private void applyTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        // Metadata counts as present only when it is non-null and not the TrackMetadata.empty()
        // instance, compared by identity.
        if(metadata != null && metadata != TrackMetadata.empty()) {
            String lineFeed = System.getProperty("line.separator");
            // Example: item title Station with song title Song gives Station, a blank line, then
            // Song. An empty song title leaves the item title alone.
            if(metadata.getSongTitle().length() > 0)
                trackInfoTitle = audioItem.title + lineFeed + lineFeed + metadata.getSongTitle();
            else
                trackInfoTitle = audioItem.title;
            // shoutcast info; first item indicates whether stream is online or not
            StringBuilder sb = new StringBuilder();
            // A non-zero status shows the online string, zero shows offline; the listener, peak,
            // max and bitrate lines follow, each on its own line.
            sb.append(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            sb.append(lineFeed).append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)));
            sb.append(lineFeed).append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)));
            sb.append(lineFeed).append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)));
            sb.append(lineFeed).append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));
            // The stream summary is shown in the shoutcast section of the dialog.
            trackInfoShoutcast = sb.toString();
        }
        else {
            // Without metadata the stream section is empty and therefore hidden.
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // These three are always blank, so their sections are always hidden; the description comes
        // from the audio item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }


    // helper methods

    /**
     * Updates shuffle indicator icon in player portion of activity.
     * @param mode	current shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // The shuffle indicator is looked up on every call instead of being cached.
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            // SEQUENTIAL and unknown modes get the plain shuffle icon tinted with the secondary
            // color.
            switch(mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps whatever drawable is set and only tints it with the accent color.
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets, updates and persists shuffle mode preference.
     * @param mode		selected shuffle mode
     * @param message	message to display in toast, if any
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // first, set the shuffle mode in the activity's playlist
        if(playlist != null) {
            // The mode is set on the activity's playlist first, and choosing shuffle reorders it
            // right away.
            playlist.shuffleMode = mode;
            // Only SHUFFLE triggers a reorder; switching back to SEQUENTIAL only changes the mode
            // field.
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // then, set the shuffle mode in the audio service's playlist
        Playlist servicePlaylist = null;
        // The service's playlist may be the activity's own instance or a separate one.
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            // The service's playlist always takes the new mode, even when it belongs to another
            // screen.
            servicePlaylist.shuffleMode = mode;

            // The guard that follows keeps a playlist already in the same order as the activity's,
            // such as the shared instance, from being shuffled a second time.
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle the service playlist too unless it matches the activity playlist
                if(playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        // update the UI for this preference
        updateShuffleIndicator(mode);

        // save selected preference
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        // Stored in the shared AudioActivity preferences under PLAYLIST_MODE as the enum name,
        // which loadShuffleMode reads back.
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a loadShuffleMode call right after returns the
                // new mode.
                editor.commit();
            }
        }

        // show message to user if necessary
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Displays toast message.
     * @param message	message text
     */
    private void showToast (String message) {
        // Null or empty messages are ignored, which lets the options menu pass null for silent
        // mode changes.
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
     * Updates repeat indicator icon in player portion of activity.
     * @param repeatMode	repeat mode to set
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Looks up the repeat indicator on every call and picks icon and tint by mode.
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            // OFF and unknown modes use the plain icon with the secondary color, ALL_TRACKS the
            // plain icon with the accent color, ONE_TRACK the repeat-one icon with the accent
            // color.
            switch(repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The later accent filter replaces the primary-color filter set just before it, so
                // the accent color is what shows.
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets, updates and persists repeat mode preference.
     * @param mode		selected repeat mode
     * @param message	message to display in toast, if any
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // first, update the repeat mode of the service
        if(audioService != null)
            audioService.setRepeatMode(mode);

        // then, update the repeat mode of the activity if necessary
        if(playlist != null)
            playlist.repeatMode = mode;

        // update the UI for this preference
        updateRepeatIndicator(mode);

        // save selected preference
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        // REPEAT_MODE in the same preferences file holds the enum name that loadRepeatMode reads
        // back.
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // Unlike shuffle, the service receives repeat through setRepeatMode instead of a
                // direct field write.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // show message to user if necessary
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a confirmation dialog with positive and negative buttons.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener and tell themselves apart by the which argument; back
        // or outside taps go to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Handles user click of player control.
     * @param view	button that was clicked
     */
    @Override
    public void onClick(View view) {
        // Dispatches the player buttons by view id. Play, pause and stop are sent to the service
        // as intents, prev and next go to the service only when it holds this playlist, and the
        // shuffle and repeat indicators cycle their stored modes.
        if(view != null) {
            switch(view.getId()) {
                // Nothing happens before the service is connected.
                case R.id.play:
                    if(audioService != null) {
                        // pass the playlist to the service in case it was using an old one
                        audioService.setPlaylist(playlist);
                        // The playlist is handed over first so the TRACK_INDEX extra refers to
                        // this playlist's items.
                        audioService.startIndex = 0;
                        // The service supplies its own play action name and class for the intent.
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Plays the playlist's current index, or 0 when there is no playlist.
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        // The analytics names are computed but not passed anywhere in this class.
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if(audioService != null) {
                        // Pause goes to the service whatever playlist it is playing.
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if(audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // isPlayingThisPlaylist is true even when the service is paused or stopped on this
                // playlist, so prev is still sent to the service then.
                case R.id.prev:
                    // controls playback of track that is playing, OR playback of selected track
                    if(isPlayingThisPlaylist()){
                        // The service moves within its own playlist, and its broadcasts update
                        // this screen.
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else {
                        // if service is not playing this playlist, then just navigate this activity's playlist
                        if(playlist != null) {
                            // Without the service on this playlist, only the selected row moves,
                            // and the list is redrawn to show it.
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else {
                            Toast.makeText(Audio305513.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    // controls playback of track that is playing, OR playback of selected track
                    if(isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else {
                        // if service is not playing this playlist, then just navigate this activity's playlist
                        if(playlist != null) {
                            // MANUAL is passed as the reason for the step.
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else {
                            Toast.makeText(Audio305513.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                {
                    // The toggle reads the stored mode, not the playlist's field, so it cycles
                    // from what the indicator shows. For example, stored SEQUENTIAL turns shuffle
                    // on; any other stored value turns it off.
                    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                    switch(shuffleMode) {
                        case SEQUENTIAL:
                            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                            break;
                        default:
                            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                            break;
                    }
                    break;
                }
                case R.id.indicator_repeat:
                {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
                    // each step.
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    switch(repeatMode) {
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
                    break;
                }
            }
        }
    }

    /**
     * Handles selection of a track context menu item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position that onCreateTrackContextMenu passed to menu.add.
        int position = item.getItemId();
        // An id of -1 does not come from a track row, so the superclass handles it.
        if(position == -1)
            return super.onContextItemSelected(item);

        switch(item.getGroupId()) {
            case CONTEXT_MENU_GROUP_ID_RINGTONE:
                // Each sound choice starts with the write-settings step when settings cannot be
                // written, and goes straight to the storage step otherwise.
                if(ringtoneMenuEnabled) {
                    if(canWriteSettings())
                        requestRingtonePermission(REQUEST_CODE_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
                }
                break;
            case CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND:
                if(notificationMenuEnabled) {
                    if(canWriteSettings())
                        requestRingtonePermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
                }
                break;
            case CONTEXT_MENU_GROUP_ID_ALARM_SOUND:
                if(alarmMenuEnabled) {
                    if(canWriteSettings())
                        requestRingtonePermission(REQUEST_CODE_ALARM_SOUND, position);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, position);
                }
                break;
            case CONTEXT_MENU_GROUP_ID_SHARE:
                // Shares the selected item's listening text as plain text through the system
                // chooser.
                if(shareMenuEnabled) {
                    Intent intent = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            // buildListeningText formats the title, any album, artist and year,
                            // and for cacheable items the URI.
                            String shareText = buildListeningText(audioItem);
                            // The fallback builds the listening string from ColorResolver's result
                            // for themeIndex.
                            if(shareText.length() == 0)
                                shareText = getString(R.string.listening_to, ColorResolver.resolve(this, themeIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                        startActivity(intent);
                }
                break;
            case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
                // A position with no item does nothing.
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Must be set before showDialog, because onPrepareDialog reads it to start
                        // the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only cacheable, non-live items can be downloaded; other positions are
                    // silently ignored.
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // With the cache service bound, the call is direct; the last argument is
                        // true here, as the AUTOPLAY extra is in the intent path below.
                        if(cacheService != null) {
                            cacheService.downloadItem(audioItem.uri, false, true);
                        }
                        else {
                            // Without a bound cache service, the same request goes as a DOWNLOAD
                            // intent, which starts the service if needed.
                            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_DOWNLOAD:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if(cacheService != null) {
                            // Same as download-and-play, with false as the last argument and in
                            // the AUTOPLAY extra.
                            cacheService.downloadItem(audioItem.uri, false, false);
                        }
                        else {
                            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_STOP_DOWNLOAD:
                // Stopping a download needs the bound cache service; there is no intent fallback.
                if(playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            case CONTEXT_MENU_GROUP_ID_PLAY:
                // Play and play-all behave the same: the service plays the whole playlist starting
                // at the chosen position.
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_GROUP_ID_PLAY_ALL:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_GROUP_ID_PAUSE:
                // Pause applies only when the chosen row is the current item of the playlist the
                // service holds.
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Autoplay is turned off before the pause intent is sent.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_GROUP_ID_STOP:
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart rewinds the chosen row when it is the one playing and resets its cache size
            // to 0 when the cache service is bound. If neither applies, nothing changes and the
            // list is not redrawn.
            case CONTEXT_MENU_GROUP_ID_RESTART:
                if(audioService != null && playlist != null) {
                    boolean changed;
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // the selected track is playing, so rewind it
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Seeking to 0 restarts the current track without reloading it.
                        audioService.seekTo(0);
                        // Setting the cached size to 0 changes the state the row shows, hence the
                        // redraw below.
                        if(cacheService != null)
                            cacheService.setItemSize(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else if(cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else {
                        changed = false;
                    }
                    // The list is redrawn only when one of the branches changed something.
                    if(changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_DELETE_DOWNLOAD:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        // With the cache service bound, the item is deleted directly; otherwise a
                        // DELETE intent goes to the service.
                        if(cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Any handled group consumes the selection.
        return true;
    }


    /**
     * Initializes contents of the Activity's standard options menu.
     * @return	true if menu is shown
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the audio options menu, then keeps or removes the share and refresh items from
        // the flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // show share item in actionbar if supported
        if(shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshAvailable, and its reference is stored for the
        // spinner.
        if(refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed, for example during a restored
            // expansion, starts now.
            if(refreshPending) {
                // a refresh was requested before the menu existed, so start it now
                expandRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument overload belongs to the base activity.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Prepares the Activity's standard options menu to be displayed.
     * @return	true if menu is shown
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, checking the shuffle and repeat submenu entries that
        // match the stored modes.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if(shuffleMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                // SEQUENTIAL checks shuffle off; any other mode checks shuffle on.
                int shuffleMenuId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(shuffleMenuId);
                if(item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if(repeatMenu != null) {
                // For example, stored ONE_TRACK checks repeat_mode_single.
                Playlist.RepeatMode mode = loadRepeatMode();
                int repeatMenuId = R.id.repeat_mode_off;
                switch(mode) {
                    case OFF: repeatMenuId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: repeatMenuId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: repeatMenuId = R.id.repeat_mode_all; break;
                    default: repeatMenuId = R.id.repeat_mode_off; break;
                }
                MenuItem item = repeatMenu.findItem(repeatMenuId);
                if(item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not consumed here fall through to the superclass.
        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one, the superclass sees the item.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Stop is reported as handled even with no service connected.
            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the new playlist replaces the adapter's.
                savePlaybackState();
                // Expansion runs in the manager service; PLAYLIST_EXPANDED or ERROR later
                // collapses the spinner.
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // This item only shows a no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // When the service has a track, the share text is its now-playing text plus the
                // item URI if cacheable.
                if(audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // A now-playing text equal to no_track is not shared.
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlaying);
                    AudioItem playingItem = audioService.getCurrentItem();
                    if(playingItem != null && playingItem.isCacheable()) {
                        if(shareText.length() > 0)
                            shareText += " ";
                        shareText += playingItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without service playback, the activity playlist's selected item is described
                    // instead.
                    shareText = buildListeningText(playlist.getCurrentItem());
                }
                // When every source is empty, the listening string for the activity title is
                // shared.
                if(shareText.length() == 0)
                    shareText = getString(R.string.listening_to, getString(R.string.Audio305513_activity_title));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }
        // Unhandled items still reach the superclass.
        return handled || super.onOptionsItemSelected(item);
    }


    /* when this screen is paused, save track and scroll position so it appears correct when we resume */
    @Override
    protected void onPause() {
        // Saves the list position and playback state on every pause so refreshPlaylistAdapter can
        // restore the position later.
        super.onPause();
        savePlaybackState();

        // Cleared here and set again only when the activity retains a non-configuration instance.
        retainingInstance = false;
    }

    /**
     * Plays the track the user selected in the list.
     *
     * @param position	selected list position
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions from the adapter are ignored.
        if(position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu, with the row position as every item's id. Invalid positions or
     * a missing playlist leave the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // create context menu
        if(playlist != null && playlist.isValidIndex(position)) {
            // An index that is valid but yields no item gets the generic header and no track info
            // entry.
            AudioItem audioItem = playlist.getItem(position);

            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item exists.
                menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // ringtone is only offered on devices with a cellular phone
            if(ringtoneMenuEnabled && hasCellularPhone())
                menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            // Notification, alarm and share entries are controlled only by their flags.
            if(notificationMenuEnabled)
                menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if(alarmMenuEnabled)
                menu.add(CONTEXT_MENU_GROUP_ID_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if(shareMenuEnabled)
                menu.add(CONTEXT_MENU_GROUP_ID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }



    // ringtone menu and playlist manager support

    /**
     * Sets the selected track as a ringtone, notification sound or alarm sound.
     *
     * @param position		playlist position of the track
     * @param ringtoneType	RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION
     *                      or RingtoneManager.TYPE_ALARM
     */
    private void setAsSound(int position, int ringtoneType) {
        // ensure there is an external storage
        String state = Environment.getExternalStorageState();
        // Requires mounted external storage; otherwise a toast names the sound type that could not
        // be set.
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            // Checks run in order: playlist, valid index and item, not a live stream, and for a
            // ringtone a cellular phone.
            if(playlist != null) {
                AudioItem audioItem = null;
                // An invalid position leaves audioItem null and ends in the could-not-get-item
                // toast.
                if(playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);
                if(audioItem != null) {
                    // Live streams cannot be set as a sound; the toast names the chosen type.
                    if(audioItem.type.isLiveStream())
                        Toast.makeText(Audio305513.this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else {
                        // user cannot set ringtone if device has no cellular phone
                        if(!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // A ringtone on a device without telephony is refused, while
                            // notification and alarm sounds are still allowed.
                            Toast.makeText(Audio305513.this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            // start the set ringtone service
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item, its playlist folder and the ringtone type go to the
                            // service; the result is broadcast back to SetRingtoneReceiver.
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
                            // The folder lets the service resolve asset paths, the same way the
                            // track info code joins folder and uri.
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(Audio305513.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio305513.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio305513.this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets name of sound type. One of Ringtone, Notification Sound or Alarm Sound.
     *
     * @param ringtoneType	a RingtoneManager.TYPE_* value
     * @return				string resource for given ringtone type
     */
    private String getSoundTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its display string for the toasts.
        String name;
        // Only the three types that setAsSound receives are mapped.
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Any other value throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }


    // audio service support

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the player panel from the playback service's broadcasts, ignoring them all while
         * the service holds another playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent filter in onStart lists the actions handled below.
            String action = intent.getAction();
            // The filter is playlist identity, not playback, so broadcasts still apply while the
            // service is paused or stopped on this playlist.
            if(isPlayingThisPlaylist()) {
                // STATE_CHANGED carries the new state as an enum name in the STATE extra.
                if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED".equals(action)) {
                    // get state from string
                    String stateString = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    // The PLAYER_TYPE extra is read and not used.
                    intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
                    // set audio panel state
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                    // A missing or unknown state name makes valueOf throw before this switch.
                    switch(playbackState) {
                        // Preparing shows the now-playing text, the pause button and 0:00, and
                        // stops any blinking.
                        case Preparing: {
                            if(audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            // true means running, so the pause button shows when the service is on
                            // this playlist.
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            // always prepare at 0:00
                            if(seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        }
                        // Stopped resets the seek bar, shows play and stops blinking.
                        case Stopped: {
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // For example, a title of no_track stays; any other title is blanked.
                            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        }
                        // Playing resumes the progress updates through updateSeekBar.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        // Paused shows the play button and blinks the current time.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }
                        default:
                            break;
                    } // end of switch

                    // refresh list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Rows are redrawn after every state change so each row shows the current
                    // state.
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    // track current position of audio relative to its beginning
                    if(seekBar != null) {
                        // The seek position is shown on the bar and as formatted time.
                        int currentPosition = intent.getIntExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                }
                else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty title falls back to no_track.
                    String title = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    if(title == null || title.length() == 0)
                        title = getString(R.string.no_track);
                    else {
                        // A non-empty title is blanked while stopped unless the current title is
                        // no_track, matching the Stopped branch above.
                        if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                                title = "";
                        }
                    }

                    setTrackTitle(title);
                }
                else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR".equals(action)) {
                    // The error text replaces the track title; a missing message changes nothing.
                    String errorMessage = intent.getStringExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            } // is playing this playlist
        } // onReceive
    } // class

    /**
     * Compares playlist identity through isSameAs, regardless of whether the service is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Updates statusText even when the title view is missing, so the text is saved anyway.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        // The title view is looked up lazily and cleared in onStop and playTrackAt, forcing a
        // fresh lookup.
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Same lazy lookup as the title view.
     */
    private void setCurrentTimeText(String currentTime) {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTotalTimeText(String totalTime) {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * The pause button shows only when the service is running and on this playlist; in every other
     * case the play button shows.
     */
    private void updatePlayPauseButtons(boolean serviceRunning) {
        // Example: with the service paused on this playlist, false is passed in, so play shows and
        // pause hides.
        boolean playingThisPlaylist = serviceRunning && isPlayingThisPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if(playingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if(playingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Starts blinking the current time view.
     */
    private void startBlinking() {
        // The timer calls the runnable that toggles the time view's visibility.
        if(blinkHelper != null)
            blinkHelper.start();
    }

    /**
     * Stops blinking the current time view and leaves it visible.
     */
    private void stopBlinking() {
        // Stopping blinking leaves the time visible; the call does nothing until the time view has
        // been looked up.
        if(blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar and current time to the start.
     */
    private void resetSeekBar() {
        // Only the current time is reset; the total time keeps its value.
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Both indicators are read from stored preferences.
     */
    private void updateIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Selects a position, then, if the adapter has an item there and the service exists, hands
     * over the playlist and sends a play intent for that index. Without a service, only the
     * selection changes.
     */
    private void playTrackAt(int position) {
        // always update playlist first; this will cause its active state to change
        if(playlist != null)
            playlist.setCurrentIndex(position);

        // activate selected item if it is selectable
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter's item, not the playlist's, decides whether the position can be played.
        AudioItem selectedTrack = adapter != null ? adapter.getItem(position) : null;
        // Positions with no adapter item stop here, after the selection was already moved.
        if(selectedTrack != null) {
            if(audioService != null) {
                // audio service should use this updated playlist
                audioService.setPlaylist(playlist);
                // Autoplay is turned off, as in every hand-over.
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // The play intent names the exact position; the service takes its action name and
                // class.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes updateSeekBar set the now-playing title,
                // since it does so only while the view is null.
                if(trackTitleView != null)
                    trackTitleView = null;

                // When the service is not bound yet, binding with the same intent makes
                // onServiceConnected update the seek bar; otherwise it is updated at once.
                if(!serviceBound){
                    serviceBindRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
                else{
                    // update seek bar members
                    updateSeekBar();
                }
            } // audio service is not null
        }
    }

    /**
     * Show playback position of current track in seek bar.
     */
    private void updateSeekBar() {
        // update seek bar if exists in layout
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // The seek bar is looked up on every call, since onStop clears the field.
        if(seekBar != null) {
            // The seek bar is enabled only while the service is on this playlist.
            if(audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Without a track, the bar stays enabled with progress 0 and the listener below is
                // still attached.
                if(audioService.hasTrack()) {
                    // The bar's range equals the duration, so later positions map onto it
                    // directly.
                    seekBar.setMax(audioService.getDuration());
                    // set currently-playing item text
                    if(trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    // As in progressUpdater, -1 means no position and shows 0:00.
                    int currentTime = audioService.getPosition();
                    if(currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                    else {
                        // set to 0 if position is nonexistent
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows a total of 0:00.
                    int duration = audioService.getDuration();
                    if(duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // keep updating progress while playing
                    if(audioService.isPlaying()) {
                        // Starts the one-second progressUpdater chain while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // listen for user seeking
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so progress set from code does not echo back to
                        // the service.
                        if(fromUser && audioService != null) {
                            // Seeking applies only while the service is on this playlist; the time
                            // text follows the drag either way.
                            if(isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The play and pause buttons follow whether the service is playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // do not allow user to click it
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the currently playing item selected.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Hands the service a newly loaded or expanded playlist. When the old and new playlists
        // differ in content but share identity, the item the service is playing stays selected in
        // the new one. Callers set the playlist field to newPlaylist before calling.
        if(audioService != null && newPlaylist != null) {
            // The service's current playlist is the reference for state and index.
            Playlist original = audioService.getPlaylist();
            if(original != null) {
                // Playlist.prepare is a static call made before the comparison.
                Playlist.prepare();
                // The comparison uses the playlist field, which callers have already set to
                // newPlaylist. Matching playlists skip the index search.
                if(!original.matches(playlist)) {
                    // A different playlist belonging to another screen leaves the service
                    // untouched.
                    if(!original.isSameAs(newPlaylist))
                        return;
                    // The old current index is kept if it still points at the item the service
                    // reports.
                    int position = original.getCurrentIndex();
                    // Example: the service plays item X while its index 3 holds another item; X is
                    // then searched in the new playlist by item and then by URI, and found at 5
                    // becomes the current index.
                    if(position == -1 || !AudioItem.areSame(original.getItem(position), audioService.getCurrentItem())) {
                        // check if new playlist has an item that matches the currently playing item
                        AudioItem audioItem = audioService.getCurrentItem();
                        // With no current item, the position becomes -1 and no index is set.
                        if(audioItem != null) {
                            // Lookup by item first, then by URI.
                            position = newPlaylist.indexOf(audioItem);
                            if(position == -1)
                                position = newPlaylist.indexOfUri(audioItem.uri);
                        }
                        else
                            position = -1;
                    }
                    // A -1 or out-of-range position leaves the new playlist's index as built.
                    if(newPlaylist.isValidIndex(position))
                        newPlaylist.setCurrentIndex(position);
                }
                // The service's playback state is copied so the list shows playing or paused
                // correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // give service new playlist with updated state
            audioService.setPlaylist(newPlaylist);
            // When the service had no playlist, the new one is handed over without any
            // reconciliation.
            audioService.startIndex = 0;
        }
    }

    /**
     * Checks whether the cached file for the given uri exists.
     */
    private boolean isCachedFileAvailable(String uri) {
        // Requires the bound cache service and a non-empty URI; the file path comes from the cache
        // service.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Updates the cache state of the playlist items and refreshes the adapter if any changed.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Reads and writes the activity's fields from the background thread, so this must be set
         * before execute.
         */
        Audio305513 activity;

        /**
         * Updates cache entries against the playlist, reports whether any changed, and never
         * touches the adapter from the background thread.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever a cache entry is changed, so onPostExecute redraws only when needed.
            boolean modified = false;
            // Without a playlist or bound cache service, nothing is checked and false is returned.
            if(activity.playlist != null && activity.cacheService != null) {
                // checkFiles false makes every complete item fail the file test; for example, with
                // caching disabled each complete entry is marked incomplete.
                boolean checkFiles = CachePreferences.isCacheEnabled();
                // With auto-download on, queued items are started below.
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                // With the service connected, states are reconciled as well as files.
                if(activity.audioService != null) {
                    // service is running
                    boolean playingThisActivity = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands for nothing selected, so no row matches when the
                    // service holds another playlist.
                    AudioItem selectedItem = playingThisActivity ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The size is read once, and the loop stops early if the task is cancelled.
                    int playlistSize = activity.playlist.size();
                    for(int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            // Each row is compared to the service's current item once and the
                            // result reused below.
                            boolean selectedItemIsCurrent = audioItem.isSameAs(selectedItem);
                            // Only items the cache service already tracks are checked for files
                            // and states.
                            if(activity.cacheService.containsItem(uri)) {
                                // The cache entry is fetched once and its complete flag and state
                                // read from it.
                                CacheItem ci = activity.cacheService.getCacheItem(uri);
                                // a downloaded item whose file is gone is marked as not downloaded
                                if(ci.complete && !(checkFiles && activity.isCachedFileAvailable(uri))) {
                                    // A complete entry whose file is absent, or whose check is
                                    // disabled, becomes incomplete.
                                    activity.cacheService.setItemComplete(uri, false);
                                    modified = true;
                                }
                                // The queued and stale-playing cases are exclusive.
                                CacheItem.CacheState state = ci.state;
                                // Queued entries download only when auto-download is on and the
                                // item is cacheable and not live.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Queued items start downloading with false for both flags,
                                    // like the download menu entry.
                                    if(audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                        activity.cacheService.downloadItem(audioItem.uri, false, false);
                                }
                                else if((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!playingThisActivity || !selectedItemIsCurrent)) {
                                    // the item is marked playing, but is not the current item of this playlist
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    // Marking the stale entry STOPPED clears a playing or
                                    // streaming state left on a row that is no longer current.
                                    modified = true;
                                }
                            }
                            // The current row of this playlist gets STREAMING, PLAYING or PAUSED
                            // from the service; a stopped service leaves its state unchanged.
                            if(playingThisActivity && selectedItemIsCurrent) {
                                // this item is currently selected
                                if(activity.audioService.isPlaying()) {
                                    // Streaming playback is recorded as STREAMING, other playback
                                    // as PLAYING.
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                }
                                else if(activity.audioService.isPaused()) {
                                    // A paused service marks the current row PAUSED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // service is null; only check whether downloaded items still have their files
                    int playlistSize = activity.playlist.size();
                    // Without the service, only the file check on complete entries runs.
                    for(int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            // The condition matches the file check in the branch above.
                            if(activity.cacheService.containsItem(uri) && activity.cacheService.getCacheItem(uri).complete
                                    && !(checkFiles && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setItemComplete(uri, false);
                                modified = true;
                            }
                        }
                    }
                }
            }
            // The Boolean is passed back to onPostExecute.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Updates adapter display if any cache state changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, where the adapter can be touched.
            Boolean modified = (Boolean)result;
            // Cancelled tasks and unchanged results skip the redraw.
            if(!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    } // end of CacheStatusTask class


    // recycler view adapter support

    protected RecyclerView recyclerView;
    /**
     * Kept in fields because onCreate sets them, and refreshPlaylistAdapter and savePlaybackState
     * use the layout manager.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Attaches or updates the adapter, restores the saved scroll position, and on the first load
     * may start playing track 0.
     */
    private void refreshPlaylistAdapter() {
        if(recyclerView != null) {
            // The adapter is created once; later calls only swap its playlist.
            if(recyclerView.getAdapter() == null) {
                // The activity serves as context, click listener and context-menu listener, with
                // this screen's row layout.
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio305513);
                recyclerView.setAdapter(playlistAdapter);
            }
            else {
                // just update adapter
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // restore the saved list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // The saved row defaults to 0 when none was stored.
            if(prefs != null) {
                // listIndex is written by savePlaybackState on every pause and refresh.
                int index = prefs.getInt("listIndex", 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            // on initial load, start playing if the service is not busy with this playlist
            if(initialLoad && playlist != null && audioService != null) {
                // Same identity test as isPlayingThisPlaylist.
                boolean playlistIsEqual = playlist.isSameAs(audioService.getPlaylist());
                // Example: a stopped service, or one paused on another playlist, starts track 0; a
                // service playing anything, or paused on this playlist, is left alone.
                if(audioService.isStopped() || (audioService.isPaused() && !playlistIsEqual)) {
                    playTrackAt(0);
                }
                // Cleared only when both the playlist and the service exist; otherwise
                // onServiceConnected makes the decision.
                initialLoad = false;
            }
        }
    }

    /**
     * Asks the manager service to build a fresh playlist from the four resource arrays and save
     * it. A skeleton playlist with this screen's id and modes is passed through the manager's
     * static slot, and the reply comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // The application context is used to address the manager service.
        Intent playlistIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305513.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio305513_PlaylistManager.class);
        // The builder gets the same id, source, modes and owner as the resource path in onCreate.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio305513/playlist_788346_504518_305513";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The skeleton must be in the manager's static slot before startService, since the intent
        // carries only resource ids.
        Audio305513_PlaylistManager.setCurrentPlaylist(builder.build());
        // Resource ids, not contents, are passed; the manager reads the arrays itself.
        playlistIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305513_track_files);
        playlistIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305513_track_titles);
        playlistIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305513_track_descriptions);
        playlistIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305513_track_types);
        playlistIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305513_playlist.json");
        // Saving after expanding is why the EXPANDED branch of the receiver does not call
        // savePlaylist.
        playlistIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The spinner is requested right after the service starts.
        startService(playlistIntent);

        // show the action bar progress loading
        expandRefreshAction();
    }

    /**
     * Save the list position and playback state.
     */
    private void savePlaybackState() {
        // Requires the layout manager, so nothing is saved before onCreate has run.
        if(layoutManager != null) {
            // The first fully visible row is stored, and -1 with no fully visible row becomes 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1)
                index = 0;
            // getPreferences is private to this activity, unlike the shared mode preferences.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if(e != null) {
                    e.putInt("listIndex", index);
                    if(playlist != null) {
                        // playerState and currentTrack are written here and not read back anywhere
                        // in this class.
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Loads shuffle mode from preferences or playlist.
     * @return	shuffle mode to set on adapter
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        // first, use preferences if it exists
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        // Stored preferences win over the playlist and the service.
        Playlist.ShuffleMode mode = null;
        // The null checks fall back to the playlist, then the service, then SEQUENTIAL.
        if(prefs != null) {
            // An absent key yields SEQUENTIAL; a stored name that is not a constant makes valueOf
            // throw.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // The fallback order is the activity's playlist, then the service, then SEQUENTIAL.
        if(mode == null) {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Loads repeat mode from preferences or playlist.
     * @return	repeat mode to set on adapter
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // first, use preferences if it exists
        SharedPreferences prefs = getSharedPreferences("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity", MODE_PRIVATE);
        // Mirrors loadShuffleMode with REPEAT_MODE and OFF as default.
        Playlist.RepeatMode mode = null;
        if(prefs != null) {
            // An absent key yields OFF; an unknown stored name makes valueOf throw.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(mode == null) {
            if(playlist != null)
                mode = playlist.repeatMode;
            else if(audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Saves the current playlist to this screen's JSON through the manager service.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305513.PlaylistManager.action.SAVE",
                null, this, Audio305513_PlaylistManager.class);
        playlistIntent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME", "Audio305513_playlist.json");
        // The playlist travels through the manager's static slot, so it must be set before the
        // intent is sent.
        Audio305513_PlaylistManager.setCurrentPlaylist(playlist);
        // The manager later broadcasts PLAYLIST_SAVED, which the receiver ignores.
        startService(playlistIntent);
    }

    /**
     * Start loading animation.
     */
    private void expandRefreshAction() {
        // With the menu item present, the spinner expands at once; otherwise the request is held
        // in refreshPending for onCreateOptionsMenu.
        if(refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the loading spinner.
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            // onCreateOptionsMenu checks this flag.
            refreshPending = true;
        }
    }

    /**
     * Stop the loading animation.
     */
    void collapseRefreshAction() {
        // Collapsing also drops any pending request, so a later menu creation will not start the
        // spinner.
        if(refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        // Cleared even when no menu item exists.
        refreshPending = false;
    }

    /**
     * Returns audio_event: the lower-cased Audio with _event appended.
     */
    private static String getAnalyticsEventName() {
        // Computed on each call.
        return "Audio".toLowerCase() + "_event";
    }


    // helper methods

    /**
     * Builds the "listening to" text used for sharing an audio item.
     *
     * @param item		audio item to describe
     * @return			computed listening string for sharing
     */
    private String buildListeningText(AudioItem item) {
        // The locals tags, genres and moods hold the item's album, artist and year. Example: title
        // T with artist R and year Y gives T (R, Y), and a cacheable item then gets a space and
        // its URI.
        String title;
        // A null item gives the listening string around an empty title.
        if(item != null) {
            title = item.title;
            if(title != null && title.length() > 0) {
                // Each of the three values is used only when non-empty.
                String tags = item.album;
                String genres = item.artist;
                String moods = item.year;
                boolean hasTags = tags != null && tags.length() > 0;
                boolean hasGenres = genres != null && genres.length() > 0;
                boolean hasMoods = moods != null && moods.length() > 0;
                // The parentheses appear only when at least one value exists, joined by comma and
                // space.
                if(hasTags || hasGenres || hasMoods) {
                    title += " (";

                    // Album first, then artist, then year, skipping empty ones.
                    if(hasTags) {
                        title += tags;
                        if(hasGenres)
                            title += ", " + genres;
                        if(hasMoods)
                            title += ", " + moods;
                    }
                    else if(hasGenres) {
                        title += genres;
                        if(hasMoods)
                            title += ", " + moods;
                    }
                    else if(hasMoods)
                        title += moods;

                    title += ")";
                }

                // Only cacheable items append their URI.
                if(item.isCacheable()) {
                    if(title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            }
            else {
                // Without a title, the URI is used, or an empty string if there is none.
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                    title = item.uri;
                else
                    title = "";
            }
        }
        else {
            title = "";
        }
        // Every path ends in the listening_to format around the built text.
        return getString(R.string.listening_to, title);
    }


    // activity support

    @Override
    protected String getActivityTitleForAnalytics() {
        // Used by the analytics calls in play, share and refresh paths.
        return getString(R.string.Audio305513_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Store reference to parent list of activities to support Up navigation.
     *
     * @return String array of fully-qualified class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent classes for Up navigation come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Specify XML layout resource for activity content.
     */
    @Override
    protected void setContentView() {
        // audio_main must contain the recycler and music_controls stub that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Checks reachability with the material key through the shared ParentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        // This screen is a list, not a detail view.
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every key that onCreate reads back; the names must stay in step with it.
        super.onSaveInstanceState(outState);
        // The pending item is saved only when a fetch is in progress.
        if(pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        // Saved under LastBad7Html, the same key onCreate reads.
        outState.putString("LastBad7Html", lastBadHtmlUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only when the dialog is showing; otherwise
        // the last stored value is saved.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                // Stored in the field too, so onPrepareDialog uses it if the dialog is shown
                // again.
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
        // The refresh flags are saved under keys whose names differ from the field names.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the playback and cache services, registers the three receivers, and refreshes the
        // seek bar. onStop undoes each of these.
        super.onStart();
        // The default play mode is read on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The bind is skipped when already bound or requested, so a pending connection is not
        // duplicated.
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action and a player type of 0 are sent with the bind intent.
            Intent intent = new Intent("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound only when not already bound.
        if (!cacheServiceBound) {
            // bindService returns false when binding fails, which leaves the flag false for the
            // next start to retry.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Registered only when not already registered; onStop unregisters and nulls it.
        if(audioServiceReceiver == null) {
            // The five playback actions that AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // The receiver was just constructed and is registered with the filter.
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        // Ringtone results arrive through this filter.
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        // All five playlist manager replies are registered together.
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305513.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305513.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305513.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
        // The seek bar is refreshed; before the service connects it is disabled.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves the playlist, cancels the cache task, unbinds both services, unregisters the
        // receivers and clears cached views.
        super.onStop();
        // Only an expandable playlist is saved, and not while the manager is still saving.
        if(playlistExpandable && !Audio305513_PlaylistManager.isSaving(this))
            savePlaylist();
        // The cache status task is cancelled and released.
        if(cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinding when only requested also drops a connection that has not completed.
        if(serviceBound || serviceBindRequested) {
            // Both flags are cleared so onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The cache reference is dropped along with the binding.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheService = null;
        }
        // Each receiver is unregistered and nulled so onStart registers it afresh.
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are cleared so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        // Stops any spinner and clears the pending request.
        collapseRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata task and stops the blink timer; the service reference is released
        // last.
        super.onDestroy();
        // Cancelling the task keeps its callback from showing a dialog after destruction.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // blinkHelper is assigned at construction, so it is stopped directly here.
        blinkHelper.stop();
        // The playback service keeps running; only this reference is dropped.
        audioService = null;
    }

    @Override
    protected void onRestart() {
        // Restarts refresh the AdManager only for expandable playlists.
        super.onRestart();
        // AdManager.refresh runs only when playlistExpandable is set.
        if(playlistExpandable)
            AdManager.refresh();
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
        // Flags that an instance is being retained across a configuration change; onPause clears
        // it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Applies the toolbar swatch colors to the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // -1 means no swatch color, and the controls background is then left as it is.
        if(swatchColor != -1) {
            // The swatch color is stored and painted behind the music controls.
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The body text color becomes the controls' accent color, unless it is -1.
        applyToolbarColors(bodyTextColor);
    }

    /**
     * Sets colors of music controls.
     *
     * @param contrastColor	color to use, or -1 to take it from the toolbar theme
     */
    private void applyToolbarColors(int contrastColor) {
        // -1 takes the accent from the toolbar theme's primary color; any other value is used as
        // the accent itself.
        if(contrastColor == -1) {
            // A theme id of 0 means the toolbar theme attribute is unset, and the accent keeps its
            // previous value.
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                // The primary color is read in a context themed with the toolbar theme.
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else
            accentColor = contrastColor;

        // The secondary color defaults to the accent, then is derived from the toolbar theme when
        // one exists.
        secondaryColor = accentColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // Without a toolbar theme, secondary equals accent.
        if(toolbarThemeId != 0) {
            // getSecondaryColor receives the accent to derive from.
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        }

        // Play, pause, prev, next and both time texts use the accent color; the shuffle and repeat
        // indicators use the secondary color, which updateShuffleIndicator and
        // updateRepeatIndicator also use for inactive modes.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(accentColor);
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(accentColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null)
            textView.setTextColor(accentColor);
    }

}
