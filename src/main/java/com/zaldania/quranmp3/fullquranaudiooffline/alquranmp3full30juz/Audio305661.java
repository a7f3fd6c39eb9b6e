/*
 * Drives a screen that lists the tracks of one playlist, plays them through a bound AudioService
 * and shows cache state kept by a bound AudioCacheService. The playlist is either built at once
 * from four resource arrays or loaded and expanded by Audio305661_PlaylistManager, which hands the
 * result back through a static accessor and announces it by broadcast to PlaylistManagerReceiver.
 * onCreate starts that loading, onStart binds both services and registers the receivers,
 * onServiceConnected reconciles the activity's playlist with the service's, and onStop saves the
 * playlist, unbinds and unregisters. Shuffle and repeat modes live in shared preferences and are
 * copied into both the local and the service playlist whenever they change. Setting a track as
 * ringtone, notification or alarm sound walks through write-settings and storage permission steps,
 * with pendingRequestCode and pendingItemIndex carrying the request across the callbacks.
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
 * The activity itself receives the clicks of the player buttons and, through PlaylistAdapter, row
 * taps and row context menu creation; onItemClick and onCreateTrackContextMenu are those adapter
 * callbacks.
 */
public class Audio305661 extends AndromoActivity
                                 implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                            PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Named preferences file holding only the shuffle and repeat modes; the list scroll position
     * and track state go instead to getPreferences, the activity's default file, so the two sets
     * of keys never share a file.
     */
    private static final String PREFERENCES_FILENAME =
            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioActivity";
    /**
     * Both keys store an enum constant's name(), which loadShuffleMode and loadRepeatMode turn
     * back with valueOf, so renaming a constant makes a stored value unreadable.
     */
    private static final String PREF_MODE_PLAYLIST = "PLAYLIST_MODE";
    private static final String PREF_MODE_REPEAT = "REPEAT_MODE";

    /**
     * Codes 1, 2 and 3 serve both as runtime permission request codes and as the
     * pendingRequestCode that later picks the sound type in requestStoragePermissionThenSave and
     * onRequestPermissionsResult.
     */
    private static final int SET_RINGTONE_PERMISSION_CODE = 1;
    private static final int SET_NOTIFICATION_SOUND_PERMISSION_CODE = SET_RINGTONE_PERMISSION_CODE + 1;
    private static final int SET_ALARM_SOUND_PERMISSION_CODE = SET_NOTIFICATION_SOUND_PERMISSION_CODE + 1;
    /**
     * Result code for the system write-settings screen; its value 50 keeps it apart from the
     * permission codes 1 to 3, and onActivityResult reacts to it alone.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * The activity's own playlist; onServiceConnected may swap it for the service's instance when
     * both describe the same list, after which changes made through one reference are seen through
     * the other.
     */
    private Playlist playlist;
    private CacheLoader playlistLoader;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so that a new message replaces the one on screen.
     */
    private Toast toast = null;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 marks "not yet resolved"; onCreate fills it from ColorResolver only in that case, and the
     * share branch of onContextItemSelected passes it to ColorResolver.resolve.
     */
    int defaultThemeColor = -1;

    /**
     * Both stay -1 while no ringtone request is in flight; they are set before any dialog,
     * settings screen or permission prompt appears and cleared once the request is carried out or
     * refused, since those callbacks arrive without the original arguments.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    
    private AudioCacheService audioCacheService;
    private AudioService audioService;

    /**
     * Tint for active controls and for inactive indicators; applyThemeColor overwrites both in
     * onCreate and again in onToolbarSwatchReady.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Set from bindService's return value in onStart and cleared on disconnect or in onStop, so a
     * bind that failed is tried again on the next start.
     */
    private boolean cacheServiceBound;
    /**
     * True only on a fresh creation with no saved state; whichever of refreshPlaylistView and
     * onServiceConnected first sees both a playlist and a bound service may play track 0 and then
     * clears it, so the automatic start happens at most once.
     */
    private boolean initialLoad;
    private boolean serviceBound = false;
    /**
     * Marks that bindService has been called; it stops onStart and playTrackAt from binding twice
     * and tells onStop that unbindService is still needed even if onServiceConnected never ran.
     */
    private boolean bindRequested = false;
    /**
     * Set when the refresh animation is wanted before the options menu exists; onCreateOptionsMenu
     * starts the animation when it sees the flag, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track arrays describe a playlist the manager service must expand; it decides
     * loading in onCreate, saving in onStop and ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;

    /**
     * State of the track info dialog, kept in fields and written to the saved-instance bundle so
     * the dialog can be rebuilt with the same text and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Track whose info is being fetched; non-null while the progress dialog is up, and saved so a
     * recreated activity knows a fetch was pending.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata came back empty; isNewTrackHtml compares against
     * it so a repeated request for that stream skips the network task.
     */
    volatile String lastBadHtml;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    
    private int toolbarColor;
    private String statusText;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static ParentChecker themeHelper = new ParentChecker();

    private static boolean isFirstStart = true;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * All start true; onCreateTrackContextMenu adds an entry only when its flag is set and
     * onContextItemSelected checks the same flag before acting, while showShareAction decides
     * whether the toolbar keeps its share item.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Visibility toggle of the current time view while it blinks (paused state).
     */
    private boolean blinkOn = false;
    /**
     * Each run flips blinkOn after showing or hiding the current time; starting from false, the
     * first run hides the text, the second shows it, and so on, which makes the paused position
     * blink.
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
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the activity; track info results and dialog removals are posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Handles lifecycle events for the {@code ServiceConnection} implementation.
     * <p>
     * <b>onServiceConnected(ComponentName, IBinder)</b> Retrieves an instance of
     * {@code AudioService} and synchronizes its playlist with the activity's playlist.
     * <p>
     * <b>onServiceDisconnected(ComponentName)</b> Updates a flag indicating that the
     * {@code AudioService} instance is no longer being used.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder or the cast throws ClassCastException; the
            // service object is read from its serviceReference.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the progress UI reflects the
            // service only if isPlayingThisPlaylist already holds for the current playlist field.
            updateProgressUi();

            // Restarts the blinking that onStop stopped when the service was left paused.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service has no tracks, so this playlist is handed to it; it
                // holds a list isSameAs this one, so the activity adopts the service's instance
                // and points the adapter at it, keeping its current index and playback state;
                // otherwise the service keeps its other playlist untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // On a fresh start track 0 is played once. As in refreshPlaylistView, a service
                // playing or paused on this same playlist is left alone.
                if (initialLoad) {
                    if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }

            // The indicators show the stored preferences rather than whatever mode the service
            // carries.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference here and is set to null
            // in onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Manages the connection to the {@code AudioCacheService} and responds to lifecycle events.
     * <p>
     * <b>onServiceConnected(ComponentName, IBinder)</b> Retrieves an instance of
     * {@code AudioCacheService} and switches it to this activity's cache file.
     * <p>
     * <b>onServiceDisconnected(ComponentName)</b> Updates a flag indicating that the
     * {@code AudioCacheService} instance is no longer being used.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Switching to this activity's own cache data file keeps its cache entries apart from
            // those of other screens using the same service.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio305661_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Both references are dropped so no later call reaches a disconnected service.
            playlistLoader = null;
            audioCacheService = null;
        }
    };
    
    /**
     * Handles broadcast messages from AudioService. This enables the UI to be kept in sync with the
     * progress of the player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service currently holds this activity's playlist,
            // so playback started elsewhere does not move this screen's controls.
            if (isPlayingThisPlaylist()) {
                if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    String stateName = intent.getStringExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.STATE");
                    intent.getIntExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);

                    // valueOf throws if the extra is missing or holds no constant name of
                    // PlaybackState.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                    switch (newState) {
                        case Preparing:
                            // Preparing counts as active: the pause button is shown, blinking
                            // stops, and the position and seek bar restart at zero before the new
                            // track reports progress.
                            if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // Looked up again because onStop sets the field to null.
                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already reads the "no track"
                            // text, so that placeholder survives a stop.
                            if (statusText != null
                                    && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;

                        case Playing:
                            // updateProgressUi also schedules progressUpdater while the service is
                            // playing, so the seek bar keeps moving.
                            updateProgressUi();
                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            
                            break;
                        case Paused:
                            // Blinking the current time marks the paused position until a Playing,
                            // Preparing or Stopped state stops it.
                            updatePlayPauseButtons(false);
                            if (blinker != null) blinker.start();
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so each row can show the new
                    // playback state; recyclerView is expected to be set, as onCreate does.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();

                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra(
                                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.SEEK_POSITION", 0);
                        // The position arrives in the same units as getDuration, which
                        // updateProgressUi set as the seek bar maximum.
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }

                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the "no track" string; otherwise the stopped check
                    // below keeps a cleared title blank instead of letting a late update refill
                    // it.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // While stopped, the title is cleared instead of updated.
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && ! statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitleText(nowPlayingText);

                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED"
                        .equals(action)) {

                } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR"
                        .equals(action)) {
                    String errorMessage = intent.getStringExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.ERROR_MESSAGE");
                    // A null error message leaves the title unchanged.
                    if (errorMessage != null) setTrackTitleText(errorMessage);
                }
            }
        }
    }
    
    /**
     * Receiver for broadcast messages from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Handles broadcast messages from {@code SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }
    
    /**
     * Handles messages broadcast by the {@code PlaylistManager} service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305661.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist field is replaced, because the comparison must use
                // the old playlist; it is also true when the service has no playlist yet.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // Read before the swap because the loaded playlist carries its own modes, which
                // are overwritten with the stored preferences, so the user's latest choice wins
                // over the saved file.
                Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();

                // The manager hands the result over through a static accessor rather than the
                // intent; null leaves the current playlist in place.
                Playlist result = Audio305661_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // The playlist field is assigned first because attachPlaylist compares the
                    // service list against that field.
                    attachPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Saving right after loading writes the playlist back to
                    // Audio305661_playlist.json with the stored modes applied.
                    requestPlaylistSave();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateProgressUi();
                    // A paused service on this playlist gets its blinking back after the swap.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The playlist could not be loaded; expand it instead.
                requestPlaylistExpand();

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305661.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as PLAYLIST_LOADED except that no save is requested, since
                // requestPlaylistExpand already asks the manager to save after expanding, and the
                // refresh animation stops whether or not a playlist came back.
                boolean playing = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();

                Playlist result = Audio305661_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    attachPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305661.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305661.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING stops the
                // refresh animation, and valueOf throws on a name that is no constant.
                String statusName = intent.getStringExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.STATUS");
                if (statusName != null) {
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

        /**
         * Attaches the specified playlist to the audio service. If the service playlist is a
         * different playlist that doesn't match aPlaylist, nothing is changed. Otherwise the
         * service's current track is located in aPlaylist (by its index, then by instance, then
         * by URI) and selected, the playback state is copied, and aPlaylist is attached to the
         * service.
         *
         * @param aPlaylist new playlist
         */
        private void attachPlaylist(Playlist aPlaylist) {
            if (audioService != null && aPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {

                    Playlist.prepare();
                    // matches is checked against the playlist field, which both callers have
                    // already set to aPlaylist; when they match, the current index is left alone
                    // and only the playback state is copied.
                    if (! servicePlaylist.matches(playlist)) {
                        // A service list that neither matches nor isSameAs aPlaylist belongs to
                        // other playback, so the method returns without attaching aPlaylist.
                        if (! servicePlaylist.isSameAs(aPlaylist)) {
                            return;
                        }
                        // The service list's own index is kept when it still points at the item
                        // the service plays; otherwise that item is searched in aPlaylist, first
                        // by instance, then by URI. For example, index 4 holding the playing item
                        // stays 4; if the item sits at 7 in aPlaylist, 7 is selected; -1 from both
                        // searches selects nothing.
                        int position = servicePlaylist.getCurrentIndex();
                        if (position == -1
                                || ! AudioItem.areSame(servicePlaylist.getItem(position),
                                        audioService.getCurrentItem())) {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (serviceItem != null) {
                                position = aPlaylist.indexOf(serviceItem);
                                if (position == -1) {
                                    position = aPlaylist.indexOfUri(serviceItem.uri);
                                }
                            } else {
                                position = -1;
                            }
                        }
                        // An index of -1 or one outside aPlaylist leaves its current index
                        // unchanged.
                        if (aPlaylist.isValidIndex(position)) {
                            aPlaylist.setCurrentIndex(position);
                        }
                    }

                    // Copying the service's playback state lets rows of the new list show the same
                    // state as the old ones.
                    aPlaylist.playbackState = audioService.getState();
                }
                // Reached whenever the service exists, also when it had no playlist, so aPlaylist
                // becomes the service's list.
                audioService.setPlaylist(aPlaylist);
                audioService.startIndex = 0;
            }
        }
    }
    
    /**
     * A {@code Runnable} task that requests progress updates while a track is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain ends when the service or the seek bar is gone; onStop sets seekBar to
            // null, which stops further posts.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means that the position is not available.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Reposts itself once a second only while playing, so pausing or stopping ends
                    // the updates until updateProgressUi posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * An {@code AsyncTask} which synchronizes the status of items in a playlist with the audio
     * cache engine.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Every access in doInBackground and onPostExecute goes through this field, which the task
         * dereferences without a null check.
         */
        Audio305661 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean changed;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change made while the task runs takes
                // effect on the next run.
                boolean shouldKeepCache = CachePreferences.isCacheEnabled();
                boolean shouldCache = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Get the track that the service is playing, or paused at.
                    boolean usePlaylist = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When the service plays another playlist, usePlaylist is false and an empty
                    // item stands in for its current item, so the current-item block below never
                    // runs for this list.
                    AudioItem currentItem = usePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.containsItem(path)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);

                                // Drop cached items unless the cache is kept and the file exists.
                                if (cacheItem.complete
                                        && !(shouldKeepCache && activity.hasCachedFile(path))) {
                                    activity.audioCacheService.setItemComplete(path, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // If caching is enabled, start downloading queued items.
                                if (shouldCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (! usePlaylist || ! isCurrentItem)) {
                                    // Items that are not current are no longer playing or streaming.
                                    activity.audioCacheService.setItemStatus(path,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mark the current item with the service's playback state.
                            if (usePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the completeness check runs; play states are
                    // left as they are.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.containsItem(path)
                                    && activity.audioCacheService.getCacheItem(path).complete
                                    && !(shouldKeepCache && activity.hasCachedFile(path))) {
                                activity.audioCacheService.setItemComplete(path, false);
                                changed = true;
                            }
                        }
                    }
                }

            } else {
                changed = false;
            }

            // Boxed for the raw AsyncTask signature; onPostExecute unboxes it again.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean resultObj = (Boolean) result;
            // The list is redrawn only when the run changed something and was not cancelled.
            if (! isCancelled() && resultObj && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns <code>true</code> if the cache file for the specified path exists.
     *
     * @param path track path (may be null)
     */
    private boolean hasCachedFile(String path) {
        // A null or empty path counts as not cached without asking the service; otherwise the
        // service maps the path to a local file whose existence decides.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Formats the text describing the track currently being listened to.
     * 
     * @param anAudioItem audio item (may be null)
     * @return text describing the track the user is listening to
     */
    private String formatListeningText(AudioItem anAudioItem) {
        // The text is the title followed by whichever of artist, album and year are non-empty,
        // comma-joined inside parentheses; title "T", artist "A" and year "Y" give "T (A, Y)", a
        // title alone gives "T", and cacheable items get their URI appended after a space.
        String result = "";
        if (anAudioItem != null) {
            String title = anAudioItem.title;
            if (title != null && title.length() > 0) {
                result = title;
                String artist = anAudioItem.artist;
                String album = anAudioItem.album;
                String year = anAudioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    result += " (";
                    if (haveArtist) {
                        result += artist;
                        if (haveAlbum) result += ", " + album;
                        if (haveYear) result += ", " + year;
                    } else if (haveAlbum) {
                        result += album;
                        if (haveYear) result += ", " + year;
                    } else if (haveYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (anAudioItem.isCacheable()) {
                    if (result.length() > 0) result += " ";
                    result += anAudioItem.uri;
                }
            } else {
                // The title is empty; use the URI instead.
                String uri = anAudioItem.uri;
                // A null or empty URI leaves the text empty, and listening_to is then formatted
                // with the empty string.
                if (uri != null && uri.length() > 0) {
                    result = anAudioItem.uri;
                }
            }
        }
        // Every path ends here, so the result is always the listening_to string, even for a null
        // item.
        return getString(R.string.listening_to, result);
    }

    /**
     * Request permission to write to external storage, if we don't already have that permission,
     * otherwise continue.
     *
     * @param aRequestCode type of information being saved (ringtone, notification sound, and so on)
     * @param anItemIndex index of item to be saved
     */
    private void requestStoragePermissionThenSave(int aRequestCode, int anItemIndex) {
        // Stored first because the dialog listeners and onRequestPermissionsResult see only these
        // fields, not the arguments.
        pendingRequestCode = aRequestCode;
        pendingItemIndex = anItemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the explanation dialog comes first and
            // the system prompt follows only on OK; otherwise the prompt appears at once, and
            // either way the answer arrives in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio305661.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, aRequestCode);
            }
        } else {
            // With permission already held, the request code picks the sound type directly and the
            // pending fields are cleared, since no callback follows; an unknown code does nothing.
            switch (aRequestCode) {
                case SET_RINGTONE_PERMISSION_CODE:
                    setAsRingtoneOrSound(anItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_PERMISSION_CODE:
                    setAsRingtoneOrSound(anItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND_PERMISSION_CODE:
                    setAsRingtoneOrSound(anItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Shows the track info dialog for the specified item and metadata. (This method is intended
     * to be called after a background task has read the metadata.)
     *
     * @param anItem audio item to be shown
     * @param aMetadata metadata (may be null)
     */
    void showTrackInfoDialog(final AudioItem anItem, final TrackMetadata aMetadata) {
        // Cleared at once so a later cancel of the progress dialog finds no task to cancel.
        trackInfoTask = null;
        pendingTrackItem = null;
        // The dialog fields are set and the dialogs switched inside the posted runnable, on the
        // handler's thread, whatever thread the listener called from.
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // Metadata is compared by reference with what TrackMetadata.empty() returns, so
                // only that object or null counts as missing.
                if (aMetadata != null && aMetadata != TrackMetadata.empty()) {
                    String sep = System.getProperty("line.separator");
                    // With a stream song title, the track title and the song title are separated
                    // by an empty line, giving "Title", a blank line, then "Song".
                    if (aMetadata.getSongTitle().length() > 0) {
                        trackInfoTitle = anItem.title + sep + sep + aMetadata.getSongTitle();
                    } else {
                        trackInfoTitle = anItem.title;
                    }
                    // The stream block holds, one per line, the online or offline status, current
                    // and unique listeners, peak listeners, maximum listeners and bitrate, each
                    // formatted from a string resource.
                    trackInfoShoutcast = (aMetadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)) + sep
                            + getString(R.string.metadata_current_listeners,
                            aMetadata.currentListeners, aMetadata.uniqueListeners) + sep
                            + getString(R.string.metadata_peak_listeners, aMetadata.peakListeners) + sep
                            + getString(R.string.metadata_max_listeners, aMetadata.maxListeners) + sep
                            + getString(R.string.metadata_bitrate, aMetadata.bitrate);
                } else {
                    trackInfoTitle = anItem.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are always left empty here, so onPrepareDialog hides
                // their rows.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = anItem.description;
                // A dialog opened this way starts at the top; only a recreated dialog uses a saved
                // scroll offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                // A live stream that gave no metadata is remembered, so opening its info again
                // goes straight to the dialog without another fetch.
                if ((aMetadata == null || aMetadata == TrackMetadata.empty()) && anItem.type.isLiveStream() && isNewTrackHtml(anItem.uri)) {
                    lastBadHtml = anItem.uri;
                }
            }
        });
    }

    /**
     * Sets the specified new mode for the current playlist (may be {@code null}) and the current
     * service playlist, and persists the mode to shared preferences. The mode indicator on the
     * in-app UI is then updated accordingly. If the specified message is available then a toast
     * is shown with the message.
     *
     * @param mode the new shuffle mode
     * @param toastMessage temporary message for the current mode, or {@code null}
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String toastMessage) {
        // The local list is reshuffled on each switch to SHUFFLE; a null playlist is skipped.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only if its order differs from the local one; when
                // the service holds the same instance, the shuffle above already reordered it and
                // a second shuffle is avoided.
                if (playlist == null || ! serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously, so the next loadShuffleMode call already reads the new
        // value.
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_MODE_PLAYLIST, mode.name());
                editor.commit();
            }
        }

        // Show the status if a message was provided.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the shuffle state indicator on the default UI skin.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE only tints the current drawable with the accent color; every other mode sets
            // the plain shuffle icon with the inactive tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat state indicator on the default UI skin.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // Only ONE_TRACK switches to the repeat-one icon; OFF and unknown modes get the
            // inactive tint, ONE_TRACK and ALL_TRACKS the accent color.
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    
    /**
     * Sets the specified new mode for the current playlist, and persists the mode to shared
     * preferences. The repeat mode indicator on the in-app UI is then updated accordingly. If the
     * specified message is available then a toast is shown with the message.
     *
     * @param mode the new repeat mode
     * @param message temporary message for the current mode, or {@code null}
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the local playlist, the indicator and the preferences in
        // that order; a null service or playlist is skipped, but the preference is written in any
        // case.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_MODE_REPEAT, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Shows a "click OK to allow ..." dialog.
     *
     * @param aMessage message to display
     * @param aNoListener listener for both dialog buttons
     * @param anExitListener exit (BACK button) listener
     */
    private void showPermissionDialog(final String aMessage,
            final DialogInterface.OnClickListener aNoListener,
            final DialogInterface.OnCancelListener anExitListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        // Both buttons share one listener, which tells them apart by its which argument; BACK or a
        // touch outside goes to the cancel listener.
        builder.setMessage(aMessage)
                .setPositiveButton(android.R.string.ok, aNoListener)
                .setNegativeButton(android.R.string.cancel, aNoListener)
                .setOnCancelListener(anExitListener).create().show();
    }

    /**
     * Shows the pause button while this playlist is playing, otherwise the play button.
     *
     * @param pauseState whether the player is playing
     */
    private void updatePlayPauseButtons(boolean pauseState) {
        // The pause button shows only when pauseState is true and the service holds this playlist;
        // whenever both buttons exist, exactly one of them is visible afterwards.
        boolean show = pauseState && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns <code>true</code> if the HTML does not match the last bad HTML string.
     *
     * @param html HTML data to examine (may be null)
     */
    private boolean isNewTrackHtml(String html) {
        // Null never counts as new; any other string is new unless it equals lastBadHtml.
        return html != null && ! html.equals(lastBadHtml);
    }

    /**
     * Shows or replaces the displayed string in an existing Toast.
     *
     * @param message toast message to show
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // makeText runs once with an empty text and the toast is then reused, so rapid mode
            // changes replace the message instead of queuing several toasts.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Asks the user to allow writing Android system settings; on agreement the system settings
     * screen is opened.
     *
     * @param aRequestCode type of information being saved (ringtone, notification sound, and so on)
     * @param anItemIndex index of item to be saved
     */
    private void requestWriteSettingsThenSave(int aRequestCode, int anItemIndex) {

        // Stored before the dialog because the outcome comes back later through onActivityResult
        // with WRITE_SETTINGS_REQUEST_CODE.
        pendingRequestCode = aRequestCode;
        pendingItemIndex = anItemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for this package's write-settings
                                // permission; on return, onActivityResult checks canWriteSettings
                                // again and continues to the storage permission step.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Returns <code>true</code> if the user's device can have telephony enabled.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // none, which hides the ringtone menu entry and blocks setting a ringtone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * statusText mirrors the shown title; it is saved and restored across recreation and compared
     * with the "no track" text by AudioServiceReceiver.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }
    /**
     * The view lookups are cached in fields so later calls skip findViewById; onStop nulls
     * trackTitleView and seekBar, which forces a new lookup.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }
    private void applyThemeColor(int themeColor) {
        // -1 means derive the accent from the toolbar theme's primary color; if the theme
        // attribute is missing, the previous accent stays.
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = themeColor;
        }
        // The inactive tint falls back to the accent and is replaced by the toolbar theme's
        // secondary color when that theme exists.
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    accentColor);
        }
        // Play, pause, previous, next, the title and both time texts get the accent color; the
        // shuffle and repeat indicators get the inactive color, which the update indicator methods
        // later change per mode.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) txt.setTextColor(accentColor);
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) txt.setTextColor(accentColor);
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.next);
        if (img != null) img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) txt.setTextColor(accentColor);
    }

    /**
     * Sets the file at the specified position in the track list as a ringtone, notification
     * sound or alarm sound by sending it to {@code SetRingtoneService}.
     * 
     * @param anIndex index of currently selected file
     * @param aType type of sound file to set
     */
    private void setAsRingtoneOrSound(int anIndex, int aType) {

        // Verify that we have external storage.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Without mounted external storage the request ends with a toast naming the sound
            // type.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(aType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An invalid index is treated like a missing item and reported with a toast rather
            // than an exception.
            AudioItem item = playlist.isValidIndex(anIndex) ? playlist.getItem(anIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(aType)), Toast.LENGTH_LONG).show();
                } else if (! hasTelephony() && aType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // Set the ringtone or alarm sound.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item, the playlist folder and the RingtoneManager type go to
                    // SetRingtoneService; SetRingtoneReceiver listens for its RINGTONE_SET and
                    // ERROR broadcasts.
                    intent.putExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_TYPE",
                            aType);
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
     * Tells the service to ask the specified index of the playlist to play.
     * 
     * @param aTrackIndex track to play
     */
    private void playTrackAt(int aTrackIndex) {
        // The local index moves even when no service is bound, so the selection changes without
        // playback.
        if (playlist != null) playlist.setCurrentIndex(aTrackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, which refreshPlaylistView and onServiceConnected point
        // at the current playlist; without an adapter, an item or a service nothing is started.
        AudioItem item = adapter != null ? adapter.getItem(aTrackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The index travels in the intent, and the service is started rather than only bound,
            // so playback does not depend on this binding.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
                    aTrackIndex);
            startService(playIntent);

            // Nulling the cached title view makes updateProgressUi rewrite the title from the
            // service, since it does so only while that field is null.
            trackTitleView = null;

            // Without a binding the same intent is used to bind, and onServiceConnected updates
            // the UI once connected.
            if (! serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    /**
     * Updates the seek bar, the time texts and the play/pause buttons from the audio service.
     */
    private void updateProgressUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only while the service holds this playlist; otherwise it is
            // disabled and its progress left as it was.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the service's duration, so progress values and seek positions
                    // share the duration's units.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progress updates while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call; only moves made by the user seek, and only
                // while the service holds this playlist, but the time text follows the thumb in
                // either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public final void onItemClick(int aPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (aPosition >= 0) {
            playTrackAt(aPosition);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu aMenu, int aTrackIndex) {
        // Each entry uses the track index as its item id and a group id naming the action, 1
        // ringtone, 2 notification, 3 alarm, 4 share and 6 track info, which onContextItemSelected
        // dispatches on; an invalid index adds no entries.
        if (playlist != null && playlist.isValidIndex(aTrackIndex)) {
            AudioItem item = playlist.getItem(aTrackIndex);
            if (item != null) {
                aMenu.setHeaderTitle(item.title);
                // The track info entry is added only when the item exists.
                aMenu.add(6, aTrackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                aMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsRingtoneOrSound.
            if (showRingtoneMenu && hasTelephony()) {
                aMenu.add(1, aTrackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                aMenu.add(2, aTrackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                aMenu.add(3, aTrackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                aMenu.add(4, aTrackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns the analytics event name of this activity type.
     */
    private static String getAnalyticsEventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gets a text indicator of the sound type.
     * 
     * @param aType audio source type
     * @return sound type text
     */
    private String getSoundTypeName(int aType) {
        String result;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (aType) {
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
                throw new IllegalArgumentException("Invalid type: " + aType);
        }
        return result;
    }

    /**
     * Asks the {@code PlaylistManager} service to expand the playlist from its resources, save it
     * afterwards, and starts the refresh animation.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305661.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio305661_PlaylistManager.class);
        // No tracks are added here: the expander builds an empty playlist carrying the id, the
        // stored modes and the owner class, and the four resource array ids go to the manager in
        // the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio305661/playlist_788346_504518_305661";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The playlist is handed to the manager through its static setter before the intent is
        // sent.
        Audio305661_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio305661_track_files);
        intent.putExtra(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio305661_track_titles);
        intent.putExtra(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio305661_track_descriptions);
        intent.putExtra(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio305661_track_types);
        intent.putExtra(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                "Audio305661_playlist.json");
        // The manager is asked to save to Audio305661_playlist.json after expanding; the receiver
        // stops the animation started below on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        intent.putExtra(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Refreshes the playlist view after loading a new playlist, or from an existing playlist.
     * On the initial load, playback of the first track starts if the service is stopped, or
     * paused on another playlist.
     */
    private void refreshPlaylistView() {

        if (recyclerView != null) {
            // The adapter is created once and afterwards only given the new playlist, so its
            // listeners and row layout stay in place.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio305661));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // Scrolls to the first fully visible row stored by saveListPosition, or row 0 when
                // nothing is stored.
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(index);
            }
            // If the service is not bound yet, initialLoad stays set and onServiceConnected makes
            // the decision instead.
            if (initialLoad && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Track 0 starts when the service is stopped or paused on another playlist; a
                // service playing another playlist, or playing or paused on this one, is left
                // alone.
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
                    playTrackAt(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Returns the repeat mode previously stored with {@link #setRepeatMode}.
     *
     * @return last saved repeat mode
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            // An absent key yields OFF; a stored name that is no constant makes valueOf throw.
            String modeName = preferences.getString(PREF_MODE_REPEAT,
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
        }

        // The fallbacks run only when getSharedPreferences returns null, since valueOf never
        // returns null.
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Returns the playlist mode previously stored with {@link #setPlaylistMode}.
     *
     * @return last saved playlist mode
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            // Same rules as loadRepeatMode, with SEQUENTIAL as the default when nothing is stored.
            String modeName = preferences.getString(
                    PREF_MODE_PLAYLIST, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the current list position.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, for example in an empty list, and 0 is stored
            // then. These values go to this activity's own preferences from getPreferences, not to
            // PREFERENCES_FILENAME.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Also store the player's track and play/stop state.
                    if (playlist != null) {
                        // The playback state's name and the current index, which may be -1, are
                        // stored under playerState and currentTrack in the same commit as the list
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Sends a message to the {@code PlaylistManager} service to save the current
     * {@code Playlist}.
     */
    private void requestPlaylistSave() {
        Intent intent = new Intent(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305661.PlaylistManager.action.SAVE",
                null, this, Audio305661_PlaylistManager.class);
        intent.putExtra(
                "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                "Audio305661_playlist.json");
        // As in requestPlaylistExpand, the playlist is handed over through the manager's static
        // setter before the intent is sent.
        Audio305661_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Returns <code>true</code> if the service is playing from the current playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds this list, whether it plays, pauses or is stopped; false
        // when either side is missing.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * @return whether the permission to write system settings was granted.
     */
    private boolean canWriteSettings() {
        // Before API 23 there is no such permission, so writing counts as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * Begins the refresh button's animation, or remembers to begin it once the menu is ready.
     */
    private void startRefreshAnimation() {
        // Before onCreateOptionsMenu has run there is no menu item, so the request is remembered
        // and replayed there.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the refresh button's animation.
     */
    void stopRefreshAnimation() {
        // The pending flag is cleared as well, so a menu created later does not restart the
        // animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackContextMenu, and -1 goes to the superclass.
        // Groups 11 to 19 are handled here too, though onCreateTrackContextMenu adds only groups 1, 2, 3,
        // 4 and 6.
        final int trackIndex = item.getItemId();
        boolean result = true;
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (showRingtoneMenu) {
                        // Write-settings permission is checked first: if granted, the storage
                        // permission step follows; if not, the user is sent to the settings screen
                        // and onActivityResult resumes with the stored request. Groups 2 and 3
                        // follow the same path.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSave(SET_RINGTONE_PERMISSION_CODE,
                                    trackIndex);
                        } else {
                            requestWriteSettingsThenSave(SET_RINGTONE_PERMISSION_CODE,
                                    trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSave(SET_NOTIFICATION_SOUND_PERMISSION_CODE,
                                    trackIndex);
                        } else {
                            requestWriteSettingsThenSave(SET_NOTIFICATION_SOUND_PERMISSION_CODE,
                                    trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSave(SET_ALARM_SOUND_PERMISSION_CODE,
                                    trackIndex);
                        } else {
                            requestWriteSettingsThenSave(SET_ALARM_SOUND_PERMISSION_CODE,
                                    trackIndex);
                        }
                    }
                    break;

                // Share audio file
                case 4:
                    if (showShareMenu) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                // The share text describes the chosen row, not the track being
                                // played, unlike the toolbar share action.
                                String shareText = formatListeningText(trackItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ColorResolver.resolve(this, defaultThemeColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;

                // Track information
                case 6: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // The fetch itself starts in onPrepareDialog, which reads
                            // pendingTrackItem when the progress dialog is shown.
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Download and play
                case 11: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        // Downloads apply only to cacheable, non-live tracks; a bound cache
                        // service is called directly, otherwise a DOWNLOAD intent goes to
                        // AudioCacheService, with AUTOPLAY true here and false in group 12.
                        if (trackItem != null && trackItem.isCacheable()
                                && ! trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(trackItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                        trackItem.uri);
                                intent.putExtra(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                // Download
                case 12: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isCacheable()
                                && ! trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(trackItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                        trackItem.uri);
                                intent.putExtra(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                }

                // Play
                case 14: {
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause, only for the currently playing track
                case 16: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the chosen row is the current track of the
                        // list the service holds; for any other row nothing is sent.
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
                                ? playlist.isCurrentIndex(trackIndex) : false;
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // Stop, only for the currently playing track
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
                                ? playlist.isCurrentIndex(trackIndex) : false;
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // Reset position
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
                                ? playlist.isCurrentIndex(trackIndex) : false;
                        boolean update = false;
                        // The current track also seeks to 0; for any track the bound cache service
                        // gets size 0 for its URI, and the rows are redrawn whenever either was
                        // done.
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            update = true;
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                                update = true;
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Delete from cache
                case 19: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            // Deleting works with or without a bound cache service, through a
                            // DELETE intent in the latter case.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(trackItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.FROM_URI",
                                        trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {

                // Play the current track of the playlist.
                if (audioService != null) {
                    // The service is given this playlist even if it held another one, and plays
                    // from the playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.TRACK_INDEX",
                            index);
                    playIntent.putExtra(
                            "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE",
                            0);

                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {

                // Pause the current track.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (viewId == R.id.stop) {

                // Stop the current track.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }

            } else if (viewId == R.id.prev) {

                // Play the previous track.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        // Without the service on this playlist only the local selection moves back
                        // and the rows are redrawn; nothing plays until play is pressed.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.next) {

                // Play the next track.
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        // Same local-only move forward, marked as a manual advance.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.indicator_shuffle) {

                // Toggle between shuffle and sequential playback.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // The toggle reads the stored mode rather than the playlist's, so it stays in
                    // step with the indicator.
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {

                // Cycle between repeat one, repeat all, and no-repeat.
                Playlist.RepeatMode mode = loadRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step showing its
                // toast.
                switch (mode) {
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
            }
        }
    }

    /**
     * Sets up the player controls, the track list and the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set the activity's toolbar title.
        setToolbarTitle(R.string.Audio305661_activity_title);

        // If the music controls were not inflated, replace the ViewStub tag with the view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID as inflated id, the inflated root keeps the id from its own layout; a failed
        // inflation hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedContent = stub.inflate();
            if (inflatedContent == null) stub.setVisibility(View.GONE);
        }

        // Add the click listeners of the player controls.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton anImageButton = (ImageButton) findViewById(R.id.prev);
        if (anImageButton != null) anImageButton.setOnClickListener(this);

        anImageButton = (ImageButton) findViewById(R.id.next);
        if (anImageButton != null) anImageButton.setOnClickListener(this);

        anImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (anImageButton != null) anImageButton.setOnClickListener(this);

        anImageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (anImageButton != null) anImageButton.setOnClickListener(this);

        // Initialize resources.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler view, since setHasFixedSize dereferences it without
        // a check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultThemeColor == -1) {
            defaultThemeColor = ColorResolver.resolve(this);
        }

        boolean noInitialization = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or an open dialog marks that the screen is being restored to show
            // track info.
            noInitialization = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start may start playback automatically.
        initialLoad = savedInstanceState == null;

        // When the manager is already loading for this screen no second request is sent; the
        // running one answers through the receiver registered in onStart.
        if (! Audio305661_PlaylistManager.isLoading(this)) {

            // isExpandable decides from the track types and files arrays whether the manager must
            // build the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio305661_track_types,
                    R.array.Audio305661_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // A track info dialog to be shown again needs the saved playlist regardless of
                // its age; otherwise it may be up to one day old.
                long loadAgeMillis = ! showingTrackInfo && ! noInitialization
                        ? DateUtils.DAY_IN_MILLIS : 0L;

                // Load the saved playlist.
                Intent intent = new Intent(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305661.PlaylistManager.action.LOAD",
                        null, this, Audio305661_PlaylistManager.class);
                intent.putExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.FILENAME",
                        "Audio305661_playlist.json");
                intent.putExtra(
                        "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        loadAgeMillis);
                // Results reach the receiver: PLAYLIST_LOADED installs the list and
                // PLAYLIST_NOT_LOADED requests an expansion.
                startService(intent);

            } else {

                // Load the initial playlist from local resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);
                expander.playlistId = "Audio305661/playlist_788346_504518_305661";
                // Non-expandable tracks are built synchronously from the four resource arrays with
                // the stored modes, and the list is shown at once.
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio305661_track_files,
                        R.array.Audio305661_track_titles,
                        R.array.Audio305661_track_descriptions,
                        R.array.Audio305661_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }

        } else {
            // The flags are derived only on a fresh start; after recreation they already came from
            // the saved bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio305661_track_types,
                        R.array.Audio305661_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio305661_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads.
        findViewById(R.id.contentAdLayout);
        AdManager.initialize();

        // Store the rotation.
        Display aDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (aDisplay != null) lastRotation = aDisplay.getRotation();

        // Initial tint from the toolbar theme; onToolbarSwatchReady may tint again later.
        applyThemeColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                            this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing the flag stops onSaveInstanceState and onCreate from
                                // treating the dialog as open.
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
            }
            case DIALOG_GETTING_TRACK_INFO: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface aDialog) {
                        // Cancelling the progress dialog cancels a running fetch, forgets the
                        // pending item so a recreated activity does not restart it, and removes
                        // the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section's heading, divider and text are shown together when its text is
            // non-empty and hidden together otherwise; an empty title shows the track_has_no_title
            // text instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView txt = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (txt != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        txt.setText(trackInfoTitle);
                    } else {
                        txt.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                txt = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (txt != null) {
                        txt.setText(trackInfoArtist);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (txt != null) txt.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                txt = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (txt != null) {
                        txt.setText(trackInfoAlbum);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (txt != null) txt.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                txt = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (txt != null) {
                        txt.setText(trackInfoYear);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (txt != null) txt.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (txt != null) {
                        txt.setText(trackInfoShoutcast);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (txt != null) txt.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                txt = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (txt != null) {
                        txt.setText(trackInfoDescription);
                        txt.setVisibility(View.VISIBLE);

                        // Restore the scroll position.
                        final ScrollView scrollview = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // Posted so the scroll runs after the dialog's layout, once the scroll
                            // view has its content height.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (txt != null) txt.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // A live stream whose URI is not the remembered one gets a stream metadata task;
                // the remembered one goes straight to the dialog with empty metadata.
                if (trackItem.type.isLiveStream()) {
                    if (isNewTrackHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        RemoteTrackInfoTask.Listener listener = new Audio305661TrackCallback(this, trackItem);
                        StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    } else {
                        showTrackInfoDialog(trackItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    TrackInfoListener listener = new Audio305661TrackInfoListener(this, trackItem);

                    // Bundled assets are read through a file descriptor from the asset manager;
                    // other tracks go by URI to RemoteTrackInfoTask.
                    if (trackItem.isAsset()) {
                        // Asset track info task
                        AssetTrackInfoTask trackInfoTask2 = new AssetTrackInfoTask(listener);
                        trackInfoTask = trackInfoTask2;
                        try {
                            String path = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A set playlist folder prefixes the asset path: folder "audio" and
                            // path "a.mp3" open "audio/a.mp3", while a null or empty folder uses
                            // the path alone.
                            String filename = folder == null || "".equals(folder)
                                    ? path : folder + "/" + path;
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            trackInfoTask2.execute(afd);
                        } catch (IOException e) {
                            // An unreadable asset still shows the dialog, with empty metadata,
                            // posted so it runs after onPrepareDialog returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(trackItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // File track info task
                        RemoteTrackInfoTask trackInfoTask2 = new RemoteTrackInfoTask(listener);
                        trackInfoTask = trackInfoTask2;
                        trackInfoTask2.execute(trackItem.uri);
                    }
                }
            } else if (handler != null) {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed, posted so it happens after preparation finishes.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int aBackgroundColor, int aLightTextColor) {
        // -1 leaves the controls background as it is; any other color is kept and painted behind
        // the music controls.
        if (aBackgroundColor != -1) {
            toolbarColor = aBackgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }

        // The light text color becomes the accent; -1 makes applyThemeColor fall back to the
        // toolbar theme.
        applyThemeColor(aLightTextColor);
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
    protected String getActivityTitleForAnalytics() {
        return "" + getString(R.string.Audio305661_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared themeHelper with the "material" argument.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings result is handled here: if permission is now granted and a
        // request is pending, the chain continues to the storage permission; otherwise the pending
        // request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionThenSave(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon when showShareAction is set, or
        // removed otherwise.
        if (showShareAction) {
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
        // The refresh item stays only when needRefreshAction is set; its reference is kept for the
        // animation, and an animation requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running track info fetch is cancelled with interruption allowed, and the pending item
        // and service references are dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Release the reference to the service.
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem anItem) {

        boolean result = false;
        int id = anItem.getItemId();
        // The item always answers with the "no current track" toast.
        if (id == R.id.goto_current_track) {

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;

        } else if (id == R.id.refresh) {

            // Expand the playlist again.
            saveListPosition();
            // The position is saved first so refreshPlaylistView can scroll back once the expanded
            // playlist arrives.
            requestPlaylistExpand();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            result = true;

        } else if (id == R.id.repeat_mode_off) {

            // Turn repeat off.
            if (playlist != null) {
                // Repeat choices need a playlist; without one result stays false and the
                // superclass gets the item.
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }

        } else if (id == R.id.repeat_mode_single) {

            // Repeat the current track.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }

        } else if (id == R.id.repeat_mode_all) {

            // Repeat all songs.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }

        } else if (id == R.id.shuffle_mode_off) {

            // Turn shuffling off.
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

        } else if (id == R.id.shuffle_mode_on) {

            // Turn shuffling on.
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

        } else if (id == R.id.share) {

            // Share what is being listened to.
            String listeningText = "";
            // The share text prefers the service's now-playing text, unless it is empty or the "no
            // track" text, plus the item's URI when cacheable; without a service track it uses the
            // playlist's current item, and with neither it names the activity title.
            if (audioService != null && audioService.hasTrack()) {
                String text = audioService.getNowPlayingText();
                if (text != null && text.length() > 0
                        && ! text.equals(getString(R.string.no_track))) {
                    listeningText = getString(R.string.listening_to, text);
                }
                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.isCacheable()) {
                    if (listeningText.length() > 0) listeningText += " ";
                    listeningText += item.uri;
                }
            } else if (playlist != null) {
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    listeningText = formatListeningText(playlist.getCurrentItem());
                }
            }

            if (listeningText.length() == 0) {
                listeningText = getString(R.string.listening_to,
                        getString(R.string.Audio305661_activity_title));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);

            startActivity(intent);
            result = true;

        } else if (id == R.id.stop) {

            // Stop the current track.
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
            // Stop counts as handled even without a service.
            result = true;
        }

        // Items not handled above, including the shuffle choices, go on to the superclass.
        return result || super.onOptionsItemSelected(anItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the current shuffle mode.
        MenuItem temp = menu.findItem(R.id.shuffle_mode);
        if (temp != null) {
            SubMenu subMenu = temp.getSubMenu();
            if (subMenu != null) {
                // The checked entries follow the stored preferences, so the menu matches the
                // indicators.
                MenuItem item = subMenu.findItem(loadShuffleMode()
                        == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }

        temp = menu.findItem(R.id.repeat_mode);
        if (temp != null) {
            SubMenu subMenu = temp.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the next refreshPlaylistView restores the scroll position.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_CODE:
                // The sound type comes from the request code and the track from pendingItemIndex
                // stored before the prompt; a denial or an empty result does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_SOUND_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_SOUND_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared in every case, including codes handled by the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads refresh only for expandable playlists.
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared again in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending fetch is saved; onCreate treats its presence as a reason to restore the
        // track info state.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The keys must match those read in onCreate, including LastBad7Html.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The scroll offset is read from the live view, so the recreated dialog reopens at
                // the same place.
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
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind the audio service (unless bindService has already been called).
        if (! serviceBound && ! bindRequested) {
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
            // travel in the binding intent, and the connection reports in onServiceConnected.
            bindRequested = true;
            Intent startIntent = new Intent(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // The cache service is bound with a plain intent, and the bound flag takes the value
            // returned by bindService.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to the receiver for updates from AudioService.
        if (audioServiceReceiver == null) {
            // Receivers are registered on every start because onStop unregisters them and sets the
            // fields to null; the null checks prevent registering twice.
            IntentFilter intentFilter = new IntentFilter(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Connect to the receiver for updates from PlaylistManager.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305661.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305661.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz.Audio305661.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the seek bar up to date when the service connection already exists.
        updateProgressUi();
    }

    /**
     * Saves the playlist, unbinds from the audio service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saved only for expandable playlists and only when no save is already running.
        if (playlistExpandable && ! Audio305661_PlaylistManager.isSaving(this)) {
            requestPlaylistSave();
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbind from the audio service.
        if (serviceBound || bindRequested) {
            // Unbinding also when the bind was only requested, so a connection still pending is
            // released.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        
        // Clean up receiver registrations.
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

        // Release UI resources.
        trackTitleView = null;
        // The views are dropped so the next start looks them up again.
        seekBar = null;
        // onServiceConnected starts the blinking again after the restart when playback is paused.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Also clears startProgressWhenReady, so a menu rebuilt later does not resume the
        // animation.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
